package flex.services.license;

/**
 * Handles decoding of Flex serial numbers.
 */
public class FlexDecoder extends Decoder
{
    public FlexDecoder()
    {

        initProductTable();
    }

    /**
     * Initializes the product table. This method is called by the constructor.
     */
    private void initProductTable()
    {
        // product number, edition, platform, upgrade, educational, required
        addItemExt(103,0,    6, false, false, new ProductInfo( false ));  
        addItemExt(451,0,    6, false, true, new ProductInfo( false ));  
        addItemExt(818,0,    6, false, false, new ProductInfo( false ));
    }

    /**
     * Tests the validity of a serial number.
     * @param strKey Serial number to validate.
     * @return true if the serial number is valid otherwise returns
     * false.
     */
    public boolean parse(String strKey)
    {
        ProductInfo p = decode(strKey);
        return p.isValid();
    }

    /**
     * Decodes a serial number.
     * @param strKey Serial number to decode.
     * @return A ProductInfo object describing the license.
     */
    public ProductInfo decode(String strKey)
    {
        ProductInfo p = decodeSerialNumber(strKey);
        if (!p.isValid()) return p;

        int edition = 0;

        // The prefix must start with "FE" ignoring case, but the switch below only accepts an
        // uppercase 'E'.
        if (!p.getPrefix().substring(0,2).equalsIgnoreCase("FE")) return new ProductInfo(false);

        char ed = p.getPrefix().charAt(1);    // edition character 
        switch( ed )
        {
            case 'E':		// Flex possibilities.
                edition = 0 ;
                p.setEdition( edition );

                char os = p.getPrefix().charAt(2);
                switch( os )
                {
                    case 'W': 
                        p.setPlatform(1);
                        break;
                    case 'L': 
                        p.setPlatform(2);
                        break;
                    case 'S': 
                        p.setPlatform(3);
                        break;
                    case 'H': 
                        p.setPlatform(4);
                        break;
                    case 'M': 
                        p.setPlatform(5);
                        break;
                    case 'D': 
                        p.setPlatform(6);
                        break;
                    default:
                        return new ProductInfo( false );
                }
                
                // license code determines the CPU count and license type.
                int typ  = p.getLicCode();
                // License codes not listed here leave CPUs, extension, NFR and OEM at their
                // defaults.
                switch (typ) {
                    case 0:
                        p.setCPUs(1);
                        break;
                    case 1:
                        p.setCPUs(2);
                        break;
                    case 2:
                        p.setCPUs(4);
                        break;
                    case 6:
                        p.setCPUs(1);
                        p.setExtension( true );
                        break;
                    case 7:
                        p.setCPUs(1);
                        p.setNFR( true );
                        break;
                    case 9:
                        p.setCPUs(1);
                        p.setOEM( true );
                        break;
                }
                
                if (p.getProductNum() == 818)
                    p.setNonCommercial(true);

                // If there is a matching entry in the internal table for
                // this license, use its upgrade, educational, and required information.
                ProductInfo pti = this.getItem(p.getProductNum());
                if (pti != null)
                {
                    // Table data is copied only when both edition and platform match the decoded
                    // values.
                    if (pti.getEdition() == p.getEdition() && pti.getPlatform() == p.getPlatform())
                    {
                        p.setUpgrade( pti.isUpgrade() );
                        p.setEducational( pti.isEducational() );
                        p.setRequired( pti.getRequired() );
                    }
                }

                return p;

            default:
                return new ProductInfo( false );
        }
    }

    /**
     * Returns a license object from a given serial number.  This
     * is a convenience method that uses the FlexDecoder to
     * extract the LicenseObject information.
     * @param key Serial number used to create license object.
     * @return A LicenseObject that provides information about the serial
     * number specified.
     */
    public static LicenseObject getLicenseObject(String key)
    {
        LicenseObject licenseObject;
        FlexDecoder validator = new FlexDecoder();
        ProductInfo pi = validator.decode(key);
        
        if (!pi.isValid())
        {
            /**
             * This is not a valid serial number, so return a trial license.
             */
            licenseObject = new LicenseObject("0");
            // An invalid key still yields a license object, as a trial with key "0".
            licenseObject.trial = true;
        }
        else
        {
            ProductInfo p = validator.getItem( pi.getProductNum() );

            if (p == null)
            {
                /**
                 * The product is not in the product table, so return a trial license.
                 */
                licenseObject = new LicenseObject("0");
                licenseObject.trial = true;
            }
            else
            {
                licenseObject = new LicenseObject(key);
                licenseObject.valid = pi.isValid();
                // The trial flag equals the extension flag for decoded keys.
                licenseObject.trial = pi.isExtension();
                licenseObject.extension = pi.isExtension();
                licenseObject.nfr = pi.isNFR();
                licenseObject.productNum = pi.getProductNum();
                licenseObject.oem = pi.isOEM();
          
                // The cf flag is set only by an exact, case-sensitive match with this key.
                if (key.equals("FED150-99517-57203-49336"))
                {
                   licenseObject.cf = true; // this serial number sets the cf flag
                }
            }
        }        

        return licenseObject;
    }
}
