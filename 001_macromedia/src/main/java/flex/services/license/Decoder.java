package flex.services.license;

import java.util.HashMap;

/**
 * Base class for serial number decoder classes.
 * Derived classes are responsible for adding items to
 * the product list.
 */
public class Decoder 
{
    //
    // constructors and members
    //
    private HashMap productCodes = null;      // map of product codes to product items

    /**
     * Constructor.
     */    
    protected Decoder()
    {
        if (productCodes == null)
        {
            productCodes = new HashMap();        
        }
    }

    //
    // protected methods for adding items to product code list.
    //

    /**
     * Add a product item to product code list
     * @param pc the product code ( 3-digit product number of the serial number )
     * @param ed the edition number
     * @param pf the platform number
     * @param upg whether the product is an upgrade
     * @param edu whether the product is educational
     * @param req the required product information
     */
    protected void addItemExt(int pc, int ed, int pf, boolean upg, boolean edu, ProductInfo req)
    {
        // Items are keyed by product code alone, so adding the same code again replaces the
        // earlier item.
        productCodes.put( new Integer(pc), new ProductInfo(pc, ed, pf, upg, edu, req ));
    }


    /**
     * Get information about a product by its product code
     * @param i product code of the product to return
     * @return the product item, or null if there is none
     */
    public ProductInfo getItem( int i )
    {
        Integer ikey = new Integer(i);

        Object obj = productCodes.get( ikey );

        ProductInfo pi = null;
        if ( obj != null)
        {
            pi = (ProductInfo) obj;
        } 

        return pi;
    }

    /**
     * Decodes a serial number into product information.
     * @param strKey Serial number used to decode licensing
     * information. 
     * @return a ProductInfo object if the serial number was
     * successfully decoded; otherwise an invalid ProductInfo.
     */
    public ProductInfo decodeSerialNumber( String strKey )
    {

        int serialNum = 0;        // serial number
        int prodNum = 0;          // product number
        int checkNum = 0;         // checksum number
        int version = 0;          // version level
        int liccode = 0;          // license code
        long cs;                  // calculated checksum

        
        // Any key that is not exactly 24 characters is rejected; a null key throws.
        if ( strKey.length() != 24 )
        {
            return new ProductInfo( false ); // not a known license number.
        }
        
        //
        // Verify formatting of serial number.
        //
        for (int i = 6; i < 19; i+= 6 )
        {
            // The loop checks positions 6, 12 and 18 (0-based), which must all be dashes.
            String dash = strKey.substring(i, i + 1);
            if (!dash.equalsIgnoreCase("-"))
            {
                return new ProductInfo(false); 
            }
        }

        // serial number portion (1-based positions, first entry unused):
        int[] MSNLocMapping = new int[] {7,16,15,22,21,24,20,23};

        // product number portion (1-based positions, first entry unused):
        int[] MPNLocMapping = new int[] {3,11,18,17};

        // checksum portion (1-based positions, first entry unused):
        int[] CNLocMapping = new int[] {4,9,10,12,14};

        // extract the characters of the serial number
        char[] MSN = new char[7];   
        char[] MPN = new char[3];   
        char[] CN = new char[4];    

        for (int i = 1; i <= 7; i++)
        {
            // Index 0 of each mapping table is skipped, and the rest are 1-based positions, hence
            // the minus one.
            MSN[i - 1] = strKey.charAt(MSNLocMapping[i] - 1);
        }

        for (int i = 1; i <= 3; i++)
        {
            MPN[i - 1] = strKey.charAt(MPNLocMapping[i] - 1);
        }

        for (int i = 1; i <= 4; i++)
        {
            CN[i - 1] = strKey.charAt(CNLocMapping[i] - 1);
        }
            
        //
        // read necessary numeric pieces from serial number
        //
        try 
        {
            // Any non-digit in the selected characters makes the parse fail and the key invalid.
            serialNum = Integer.parseInt(new String(MSN));
            prodNum = Integer.parseInt(new String(MPN));
            checkNum = Integer.parseInt(new String(CN));
            version = Integer.parseInt(strKey.substring( 3, 6 ));
            liccode = Integer.parseInt(strKey.substring(7, 8)); 
        }
        catch (Exception e)
        {
            return new ProductInfo(false); // not a known license number.
        }

        // The checksum is computed from the raw values before the offsets below are subtracted, so
        // this order must stay.
        cs = checkSum(serialNum, liccode, prodNum, version);
        serialNum -= 739612;       // subtract the serial number offset
        prodNum -= 27;     // subtract the product id factor

        //
        // Do more sanity checks on all the values
        //
        if  ( liccode < 0 ) { return new ProductInfo(false);}
        // These range checks happen after parsing, so a negative value can only come from the
        // subtraction or from a sign in the text.
        if  ( liccode > 9 ) { return new ProductInfo(false);}
        if  ( version < 0 ) { return new ProductInfo(false);}
        if ( version > 999 ) { return new ProductInfo(false);}
        if (serialNum < 0 ) { return new ProductInfo(false);}
        if (serialNum > 9000000 ) { return new ProductInfo(false);}
        if (prodNum < 0 ) { return new ProductInfo(false);}
        if (prodNum > 900 ) { return new ProductInfo(false);}
        if (cs !=  checkNum ) { return new ProductInfo(false);}

        // The first three characters become the prefix, which FlexDecoder reads for edition and
        // platform.
        ProductInfo pi =  new ProductInfo( strKey, strKey.substring( 0, 3 )
                                            ,version, liccode, serialNum, prodNum );

        return pi;
    }

    /**
     * Each check digit is one decimal digit from 0 to 9, and they are joined as d1 d2 d3 d4, for
     * example 1,2,3,4 gives 1234.
     */
    private long checkSum( long serialNum, long licCode, 
            long prodNum, long version)
    {
        //
        // Each check digit is a weighted sum of the truncated serial number,
        // license code, product id and version, taken modulo 10.
        //
        long calc1 = ( serialNum/1000000 + serialNum/100000*9 +
                serialNum/10000 + serialNum/1000*7 + serialNum/100*3 +
                serialNum/10*3 + serialNum/1 + licCode/1*9 +      // license code
                (prodNum/100 + prodNum/10*9 + prodNum/1*7) +   // product id
                (version/100 + version/10                ) );

        long d1 = calc1 % 10;

        long calc2 = ( serialNum/1000000*3 + serialNum/100000 +
                serialNum/10000 + serialNum/1000*3 + serialNum/100 +
                serialNum/10*7 + serialNum/1 + licCode/1 +
                (prodNum/100 + prodNum/10*3 + prodNum/1*9) +
                (version/100 + version/10                ) );

        long d2 = calc2 % 10;

        long calc3 = ( serialNum/1000000*7 + serialNum/100000 +
                    serialNum/10000 + serialNum/1000*7 + serialNum/100*3 +
                    serialNum/10 + serialNum/1 + licCode/1 +
                    ( prodNum/100*3 + prodNum/10*9 + prodNum/1 ) +
                    ( version/100 + version/10*3 ) );

        long d3 = calc3 % 10;

        long calc4 = ( serialNum/1000000*3 + serialNum/100000 +
                serialNum/10000*3 + serialNum/1000 + serialNum/100*7 +
                serialNum/10*3 + serialNum/1*9 + licCode/1 +
                ( prodNum/100 + prodNum/10*7 + prodNum/1 ) +
                ( version/100*7 + version/10*9   ) );

        long d4 = calc4 % 10;

        long checkSum = d1 * 1000 + d2 * 100 + d3 * 10 + d4 * 1;

        return checkSum;
    }

}
