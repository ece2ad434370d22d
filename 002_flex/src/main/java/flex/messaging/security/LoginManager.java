package flex.messaging.security;

import flex.messaging.config.SecurityConstraint;

/**
 * Authenticates users for the broker. No login command is configured in this broker, so no
 * user can log in and every security constraint refuses access.
 */
public class LoginManager
{
    public void login(String username, String password)
    {
        SecurityException se = new SecurityException();
        se.setMessage(10050);
        throw se;
    }

    public void checkConstraint(SecurityConstraint constraint)
    {
        SecurityException se = new SecurityException();
        se.setMessage(10051);
        throw se;
    }
}
