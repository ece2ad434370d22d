/*
 * Declares loading and storing of license properties, plus a separate hidden-properties pair whose
 * store takes a long time-left value.
 */
package flex.services.license;

import java.util.Properties;

/**
 *  Load and store properties.
 */
public interface LicenseLoader 
{
	public void storeHiddenProperties(long timeLeft) throws Exception;
	public Properties loadHiddenProperties();
    public Properties loadProperties() throws Exception;
	public void storeProperties(Properties props) throws Exception;
}
