package flex.services.license;

/**
 * What a serial number says about the licensed product, or an entry of the decoder's product
 * table.
 */
public class ProductInfo
{
    private boolean valid;
    private String prefix;
    private int licCode;
    private int productNum;
    private int edition;
    private int platform;
    private int cpus;
    private boolean extension;
    private boolean nfr;
    private boolean oem;
    private boolean nonCommercial;
    private boolean upgrade;
    private boolean educational;
    private ProductInfo required;

    /**
     * Creates an empty product information, valid or not.
     */
    public ProductInfo(boolean valid)
    {
        // All other fields keep their defaults: null prefix and required, zero numbers and false
        // flags.
        this.valid = valid;
    }

    /**
     * Creates an entry of the product table.
     * @param productCode the product code
     * @param edition the edition number
     * @param platform the platform number
     * @param upgrade whether the product is an upgrade
     * @param educational whether the product is educational
     * @param required the product an upgrade requires
     */
    public ProductInfo(int productCode, int edition, int platform, boolean upgrade, boolean educational,
                       ProductInfo required)
    {
        this.valid = true;
        // The product code is stored as the product number, so getProductNum returns it.
        this.productNum = productCode;
        this.edition = edition;
        this.platform = platform;
        this.upgrade = upgrade;
        this.educational = educational;
        this.required = required;
    }

    /**
     * Creates the valid product information of a decoded serial number. Its version and serial
     * parts are checked by the decoder and not kept.
     * @param key the serial number
     * @param prefix its first three characters
     * @param version the version part
     * @param licCode the license code
     * @param serialNum the serial part
     * @param prodNum the product number
     */
    public ProductInfo(String key, String prefix, int version, int licCode, int serialNum, int prodNum)
    {
        // Edition, platform, CPUs and the flags stay at their defaults until the setters assign
        // them.
        this.valid = true;
        this.prefix = prefix;
        this.licCode = licCode;
        // key, version and serialNum are accepted but not stored.
        this.productNum = prodNum;
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getPrefix()
    {
        return prefix;
    }

    /**
     * Zero for the table-entry and empty forms, which do not set it.
     */
    public int getLicCode()
    {
        return licCode;
    }

    public int getProductNum()
    {
        return productNum;
    }

    public int getEdition()
    {
        return edition;
    }

    public void setEdition(int edition)
    {
        this.edition = edition;
    }

    public int getPlatform()
    {
        return platform;
    }

    public void setPlatform(int platform)
    {
        this.platform = platform;
    }

    /**
     * Zero until setCPUs is called; no constructor sets it.
     */
    public int getCPUs()
    {
        return cpus;
    }

    public void setCPUs(int cpus)
    {
        this.cpus = cpus;
    }

    public boolean isExtension()
    {
        return extension;
    }

    public void setExtension(boolean extension)
    {
        this.extension = extension;
    }

    public boolean isNFR()
    {
        return nfr;
    }

    public void setNFR(boolean nfr)
    {
        this.nfr = nfr;
    }

    public boolean isOEM()
    {
        return oem;
    }

    public void setOEM(boolean oem)
    {
        this.oem = oem;
    }

    public boolean isNonCommercial()
    {
        return nonCommercial;
    }

    public void setNonCommercial(boolean nonCommercial)
    {
        this.nonCommercial = nonCommercial;
    }

    public boolean isUpgrade()
    {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade)
    {
        this.upgrade = upgrade;
    }

    public boolean isEducational()
    {
        return educational;
    }

    public void setEducational(boolean educational)
    {
        this.educational = educational;
    }

    /**
     * Set only by the table-entry constructor or by setRequired, and null otherwise.
     */
    public ProductInfo getRequired()
    {
        return required;
    }

    public void setRequired(ProductInfo required)
    {
        this.required = required;
    }
}
