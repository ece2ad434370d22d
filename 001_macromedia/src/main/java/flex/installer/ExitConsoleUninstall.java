package flex.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Exits the JVM by calling <code>System.exit(0)</code> when the uninstaller runs this action.
 * <p>
 * Uninstall Status message may be changed by editing the variable <code>UNINSTALL_MESSAGE</code>.
 */
public class ExitConsoleUninstall extends CustomCodeAction
{
    /**
     * The install status message.
     */
    private static final String INSTALL_MESSAGE = "";
    private static final String UNINSTALL_MESSAGE = "Exiting Uninstall";
    private boolean isLoaded = false;

    /**
     * Marks the action as loaded; does nothing else.
     *
     * @param ip  An <code>InstallerProxy</code> instance.
     * @exception com.zerog.ia.api.pub.InstallException If there is a serious error.
     */
    public void install(InstallerProxy ip)
    throws InstallException
    {
        // Later calls return at once, so only the first call changes isLoaded.
        if (isLoaded)
            return;

        // This flag is the only effect of install; nothing reads it in this class.
        isLoaded = true;
    }

    /**
     * Calls the Java <code>System.exit()</code> method with <code>0</code>
     * as an argument.
     *
     * @param up An <code>UninstallerProxy</code> instance.
     * @exception com.zerog.ia.api.pub.InstallException If there is a serious error.
     */
    public void uninstall(UninstallerProxy up)
    throws InstallException
    {
        // System.exit does not return when it succeeds, so the catch can only see a failure such
        // as a SecurityException thrown by an installed security manager.
        try
        {
            System.exit(0);
        }
        catch(Exception e)
        {
            // On failure the uninstaller keeps running and only this message and the trace are
            // printed.
            System.err.println("Uninstall could not be exited: ");
            e.printStackTrace();
        }
    }

    /**
     * Returns the install status message (<code>INSTALL_MESSAGE</code>).
     *
     * @return The install status message (<code>INSTALL_MESSAGE</code>).
     */
    public String getInstallStatusMessage()
    {
        return INSTALL_MESSAGE;
    }

    /**
     * Returns the uninstall status message (<code>UNINSTALL_MESSAGE</code>).
     *
     * @return The uninstall status message (<code>UNINSTALL_MESSAGE</code>).
     */
    public String getUninstallStatusMessage()
    {
        // The message is a constant; change it here to alter the uninstall status text.
        return UNINSTALL_MESSAGE;
    }
}
