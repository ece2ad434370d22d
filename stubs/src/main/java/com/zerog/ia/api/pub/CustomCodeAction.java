// Stand-in for the installer's custom-action API (not served by Maven Central): only the members
// that flex.installer uses.
package com.zerog.ia.api.pub;

/**
 * An action the installer runs during install and uninstall.
 */
public abstract class CustomCodeAction
{
    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
