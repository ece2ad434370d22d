package flex.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * This class reads the $INSTALL_PATH$ variable and sets the $DRIVE_LETTER$ variable
 */
public class UpdateDriveLetter extends CustomCodeAction
{

    /**
     * The installer resolves this variable; it is not a path by itself.
     */
    private static final String installPath = "$INSTALL_PATH$";

    /**
     * Install method.
     *
     * @param ip an <code>InstallerProxy</code> instance.
     * @exception com.zerog.ia.api.pub.InstallException If there is a serious error.
     */
    public void install(InstallerProxy ip) throws InstallException
    {
        // The resolved path is assumed to start with the drive letter, as with "C:\Program Files".
        String path = ip.substitute(installPath);
        // Only the first character is kept, so "D:\apps" gives "D". An empty path makes charAt
        // throw.
        String driveLetter = "" + path.charAt(0);
        ip.setVariable("DRIVE_LETTER", driveLetter);
    }



    /**
     * Uninstall method.
     *
     * @param up An <code>UninstallerProxy</code> instance.
     * @exception com.zerog.ia.api.pub.InstallException If there is a serious error.
     */
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    }


    /**
     * Returns an empty string.
     *
     * @return an empty string.
     */
    public String getInstallStatusMessage()
    {
        // No status text is shown for this action.
        return("");
    }


    /**
     * Returns an empty string.
     *
     * @return an empty string.
     */
    public String getUninstallStatusMessage()
    {
        return("");
    }
}
