package flex.services.license;

/**
 *  Tells what the installed license allows, and installs a serial number.
 */
public interface LicenseService
{
    // Reads the installed license; must be called before any other method.
    public void init();

    // Name of the licensed edition.
    public String getEdition();

    // Installs a serial number; returns whether it was installed.
    public boolean installLicense(String key);

    // Has this beta build passed its expiration date?
    public boolean isBetaExpired();

    /**
     * The text to show once isBetaExpired returns true.
     */
    public String expiredMessage();

    /**
     * Tells whether this installation may compile MXML.
     */
    public boolean isMxmlCompileEnabled();

    // Do compiled applications stop running some time after they were built?
    public boolean isTimeoutRestricted();

    // Is access limited to some client addresses?
    public boolean isIPRestricted();

    // Is the client address allowed?
    public boolean checkRestrictedIPs(String remoteAddr);

    // The allowed client addresses, for messages.
    public String getAllowedIPs();
}
