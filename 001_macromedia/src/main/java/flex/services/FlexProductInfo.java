/*
 * Builds a ProductInfo carrying the Flex version, build number and current time, then sets its
 * edition from the license service's edition string.
 */
package flex.services;

import macromedia.swf.tags.ProductInfo;

/**
 * Utility class for creating product info with flex edition in it.
 * 
 * 
 */
public class FlexProductInfo
{
    /**
     * 0 if flex.platform.CLR is set when the class loads, else 1.
     */
    static int product = System.getProperty("flex.platform.CLR") != null?0:1;
    
    public static ProductInfo createFlexProductInfo()
    {
    	ProductInfo info = new ProductInfo(product, VersionInfo.FLEX_MAJOR_VERSION, 
                                           VersionInfo.FLEX_MINOR_VERSION, 
                                           VersionInfo.getBuildAsLong(), System.currentTimeMillis());
    	String edString = ServiceFactory.getLicenseService().getEdition();
    	int edition = 0;
    	for (int i = 0; i < ProductInfo.editions.length; i++)
        {
            // The first listed edition name found as a substring wins; if none is found, the
            // edition stays 0.
            if (edString.indexOf(ProductInfo.editions[i]) != -1)
            {
                edition = i;
                break;
            }
        }
        info.setEdition(edition);
        return info;
    }
}
