package flex.services.license;

/**
 * The license a serial number grants, as FlexDecoder.getLicenseObject reads it.
 */
public class LicenseObject
{
    /**
     * Set from the constructor. The other fields keep their defaults until assigned within the
     * package.
     */
    String key;
    boolean valid;
    boolean trial;
    boolean extension;
    boolean nfr;
    boolean oem;
    boolean cf;
    /**
     * Compared with the product numbers in LicenseServiceImpl to pick the edition.
     */
    int productNum;

    /**
     * @param key the serial number, or "0" for none
     */
    public LicenseObject(String key)
    {
        this.key = key;
    }
}
