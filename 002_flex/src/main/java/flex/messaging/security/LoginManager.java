package flex.messaging.security;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.config.SecurityConstraint;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Authenticates users for the broker through JAAS, under the login configuration entry the
 * services configuration names (the login configuration file is given to the JVM as usual,
 * with -Djava.security.auth.login.config). The authenticated Subject is kept with the session
 * of the current thread, so later messages of that session are that user's.
 */
public class LoginManager
{
    private String loginConfigEntry;

    public void setLoginConfigEntry(String loginConfigEntry)
    {
        this.loginConfigEntry = loginConfigEntry;
    }

    /**
     * Logs the user in and keeps the Subject with the current session; wrong credentials, or no
     * login entry, are reported with code 10050.
     */
    public void login(final String username, final String password)
    {
        try
        {
            LoginContext context = new LoginContext(loginConfigEntry, new CallbackHandler()
            {
                public void handle(Callback[] callbacks) throws UnsupportedCallbackException
                {
                    // Each callback a login module asks for gets the name or the password; any
                    // other type is refused.
                    for (int i = 0; i < callbacks.length; i++)
                    {
                        if (callbacks[i] instanceof NameCallback)
                            ((NameCallback)callbacks[i]).setName(username);
                        else if (callbacks[i] instanceof PasswordCallback)
                            ((PasswordCallback)callbacks[i]).setPassword(password.toCharArray());
                        else
                            throw new UnsupportedCallbackException(callbacks[i]);
                    }
                }
            });
            // Throws LoginException on refused credentials, so the Subject is set only after a
            // successful login.
            context.login();
            // The Subject goes to the session of the current thread's context.
            FlexContext.getFlexSession().setSubject(context.getSubject());
        }
        catch (LoginException e)
        {
            SecurityException se = new SecurityException();
            se.setMessage(10050, new Object[] {username, e.getMessage()});
            // The LoginException stays attached as root cause; its message is the second argument
            // of the report.
            se.setRootCause(e);
            throw se;
        }
    }

    /**
     * Passes when the user of the current session has one of the constraint's roles; refuses
     * anyone else with code 10051.
     */
    public void checkConstraint(SecurityConstraint constraint)
    {
        FlexSession session = FlexContext.getFlexSession();
        // A missing session is refused just like a subject without a permitted role.
        if (session != null && constraint.allows(session.getSubject()))
            return;
        SecurityException se = new SecurityException();
        se.setMessage(10051);
        throw se;
    }
}
