package flex.services.license;

import flex.services.ServiceFactory;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;

/**
 * The license service. The edition comes from the serial number stored in license.properties,
 * decoded by FlexDecoder. With no serial number, or one that does not decode, the product runs
 * as the Developer edition: it compiles, but compiled applications expire and only clients on
 * this machine (loopback addresses) may connect. A trial (extension) serial number has the same
 * limits; the other editions have none.
 */
public class LicenseServiceImpl implements LicenseService
{
    private static final String SERIAL_NUMBER = "serial.number";

    // the edition names of the SWF product information, which FlexProductInfo looks up
    private static final String DEVELOPER_EDITION = "Developer Edition";
    private static final String TRIAL_EDITION = "Trial Edition";
    private static final String NFR_EDITION = "Not For Resale (NFR) Edition";
    private static final String EDUCATIONAL_EDITION = "Educational Edition";
    private static final String NON_COMMERCIAL_EDITION = "Non Commercial Edition";
    private static final String COMMERCIAL_EDITION = "Full Commercial Edition";

    /**
     * Product numbers of the Educational and Non Commercial editions. Any other valid key that is
     * not trial and not NFR is Full Commercial.
     */
    private static final int EDUCATIONAL_PRODUCT = 451;
    private static final int NON_COMMERCIAL_PRODUCT = 818;

    /**
     * Expiration time of a beta build; 0 for a release build, which does not expire.
     */
    private static final long BETA_EXPIRATION = 0;

    private LicenseLoader loader;
    private boolean runtime;
    private LicenseObject license;
    private String edition;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * @param loader reads and writes the license properties
     * @param runtime true in the server, which logs the edition once when it starts; false in
     * tools, which log it each time they ask for it
     */
    public LicenseServiceImpl(LicenseLoader loader, boolean runtime)
    {
        this.loader = loader;
        this.runtime = runtime;
    }

    //--------------------------------------------------------------------------
    //
    // Public Functions
    //
    //--------------------------------------------------------------------------

    /**
     * Reads the serial number from the license properties; a missing file means none.
     */
    public void init()
    {
        // Stays null when the file is missing or unreadable, and is then decoded as an empty
        // string.
        String key = null;
        try
        {
            key = loader.loadProperties().getProperty(SERIAL_NUMBER);
        }
        catch (FileNotFoundException e)
        {
            ServiceFactory.getLogger().logDebug("License: no license file, " + e.getMessage());
        }
        catch (Exception e)
        {
            ServiceFactory.getLogger().logError("License: cannot read the license file", e);
        }

        // Trimmed so that spaces around the value in the file do not reach the decoder.
        license = FlexDecoder.getLicenseObject(key == null ? "" : key.trim());
        // The order matters: trial wins over NFR, and NFR over the product number. A trial key
        // with product 451 therefore reads as Trial.
        if (!license.valid)
            edition = DEVELOPER_EDITION;
        else if (license.trial)
            edition = TRIAL_EDITION;
        else if (license.nfr)
            edition = NFR_EDITION;
        else if (license.productNum == EDUCATIONAL_PRODUCT)
            edition = EDUCATIONAL_EDITION;
        else if (license.productNum == NON_COMMERCIAL_PRODUCT)
            edition = NON_COMMERCIAL_EDITION;
        else
            edition = COMMERCIAL_EDITION;

        // The server logs the edition once, here. Tools log it in getEdition instead.
        if (runtime)
            logEdition();
    }

    public String getEdition()
    {
        if (!runtime)
            logEdition();
        return edition;
    }

    /**
     * Stores a serial number in the license properties, keeping their other entries. A serial
     * number that does not decode to a known product is refused and nothing is written.
     */
    public boolean installLicense(String key)
    {
        // Checked before any file access, so a refused key writes nothing. Here the key is decoded
        // as given, without trimming.
        if (key == null || !FlexDecoder.getLicenseObject(key).valid)
        {
            ServiceFactory.getLogger().logError("License: the serial number is not valid.");
            return false;
        }

        try
        {
            Properties props;
            try
            {
                // The file is read first so that its other entries survive; only serial.number is
                // replaced.
                props = loader.loadProperties();
            }
            catch (FileNotFoundException e)
            {
                props = new Properties();
            }
            // This does not change license or edition; init has to run again before the new key
            // takes effect.
            props.setProperty(SERIAL_NUMBER, key);
            loader.storeProperties(props);
            return true;
        }
        catch (Exception e)
        {
            ServiceFactory.getLogger().logError("License: cannot write the license file", e);
            return false;
        }
    }

    public boolean isBetaExpired()
    {
        // With BETA_EXPIRATION at 0 this is always false.
        return BETA_EXPIRATION != 0 && System.currentTimeMillis() > BETA_EXPIRATION;
    }

    public String expiredMessage()
    {
        // Intended for use after isBetaExpired has returned true.
        return "This beta build expired on " + new Date(BETA_EXPIRATION) + ".";
    }

    /**
     * Every edition compiles MXML.
     */
    public boolean isMxmlCompileEnabled()
    {
        return true;
    }

    public boolean isTimeoutRestricted()
    {
        return isLimited();
    }

    public boolean isIPRestricted()
    {
        return isLimited();
    }

    /**
     * Only loopback addresses are allowed. The address is a literal IP address, so nothing is
     * looked up.
     */
    public boolean checkRestrictedIPs(String remoteAddr)
    {
        // getByName gives the loopback address for an empty name
        if (remoteAddr == null || remoteAddr.length() == 0)
            return false;
        try
        {
            return InetAddress.getByName(remoteAddr).isLoopbackAddress();
        }
        catch (Exception e)
        {
            // An address that does not parse is refused.
            return false;
        }
    }

    public String getAllowedIPs()
    {
        return "127.0.0.0/8, ::1";
    }

    //--------------------------------------------------------------------------
    //
    // Private Functions
    //
    //--------------------------------------------------------------------------

    /**
     * The Developer and Trial editions are limited.
     */
    private boolean isLimited()
    {
        // A missing key counts as invalid too. Both the IP limit and the timeout limit rest on
        // this one test.
        return !license.valid || license.trial;
    }

    private void logEdition()
    {
        ServiceFactory.getLogger().logInfo("License: " + edition);
        // The extra line is logged only for the limited editions.
        if (isLimited())
        {
            ServiceFactory.getLogger().logInfo("License: only clients at " + getAllowedIPs()
                                               + " may connect, and compiled applications expire 1 day after creation.");
        }
    }
}
