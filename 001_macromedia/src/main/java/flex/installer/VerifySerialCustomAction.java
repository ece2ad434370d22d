package flex.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import flex.services.license.FlexDecoder;
import flex.services.license.ProductInfo;
import flex.util.RB;

import java.io.DataOutput;

public class VerifySerialCustomAction extends CustomCodeAction
{	
	/**
	 * Install method.
	 *
	 * @param ip An <code>InstallerProxy</code> instance.
	 * @exception com.zerog.ia.api.pub.InstallException If there is a serious error.
	 */
	public void install(InstallerProxy ip)
	throws InstallException
	{
        // This stays false unless every step of the valid branch is reached, and it alone chooses
        // the log message below.
        boolean isValid = false;
        String sn = ip.substitute("$SERIAL_NUMBER$");
        // A missing value is treated as an empty serial, so it fails decoding rather than throwing
        // here.
        String serialNumber = (sn == null) ? "" : sn.trim();
        
        // strip surrounding double quotes, if any
        serialNumber = cleanUpSerial(serialNumber);

        FlexDecoder decoder = new FlexDecoder();

        try
        {
            // A serial counts as valid only if it decodes, reports itself valid and names a
            // product the decoder knows.
            ProductInfo pinfo = decoder.decode(serialNumber.trim());
            if (pinfo.isValid() && (decoder.getItem(pinfo.getProductNum())) != null)
            {
                isValid = true;               
                // These variables are set before the edition checks, so later installer steps can
                // use them even if building the message below fails.
                ip.setVariable("SERIAL_NUMBER_IS_VALID", Boolean.TRUE);
                ip.setVariable("SERIAL_NUMBER", serialNumber);
                // The CPU count is stored as an Integer because installer variables hold objects.
                Integer cpus = new Integer(pinfo.getCPUs());
				ip.setVariable("SERIAL_NUMBER_CPUS", cpus);
                // The checks run in this order and the first match wins, so a key flagged as more
                // than one kind gets the earliest edition's message.
                if (pinfo.isNFR()) {
                    String prod = ip.getVariable("PRODUCT_NAME").toString();
                    // The product name is passed twice and the CPU count once, filling the
                    // placeholders of the resource string.
                    String msg = RB.getString(this, "LICENSE_NFR_STRING", prod, prod, cpus);
                    ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
                    ip.setVariable("IS_TRIAL_KEY", Boolean.FALSE);
                }
                else if (pinfo.isExtension()) {
                    String prod = ip.getVariable("PRODUCT_NAME").toString();
                    String msg = RB.getString(this, "LICENSE_EXTRIAL_STRING", prod, prod, cpus);
                    ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
                    // Only extension keys are marked as trial keys.
                    ip.setVariable("IS_TRIAL_KEY", Boolean.TRUE);
                }
                else if (pinfo.isEducational()) {
                    String prod = ip.getVariable("PRODUCT_NAME").toString();
                    String msg = RB.getString(this, "LICENSE_EDU_STRING", prod, prod, cpus);
                    ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
                    ip.setVariable("IS_TRIAL_KEY", Boolean.FALSE);
                }
                else if (pinfo.isNonCommercial()) {
                    String prod = ip.getVariable("PRODUCT_NAME").toString();
                    String msg = RB.getString(this, "LICENSE_NONCOMM_STRING", prod, prod, cpus);
                    ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
                    ip.setVariable("IS_TRIAL_KEY", Boolean.FALSE);
                }
				else if (pinfo.isOEM()) {
					String prod = ip.getVariable("PRODUCT_NAME").toString();
					String msg = RB.getString(this, "LICENSE_OEM_STRING", prod, prod, cpus);
					ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
					ip.setVariable("IS_TRIAL_KEY", Boolean.FALSE);
				}
                else {
                    // Any valid key that matches none of the flags is treated as commercial.
                    String prod = ip.getVariable("PRODUCT_NAME").toString();
                    String msg = RB.getString(this, "LICENSE_COMM_STRING", prod, prod, cpus);
                    ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
                    ip.setVariable("IS_TRIAL_KEY", Boolean.FALSE);
                }
            }
            else
            {
		        // Set explicitly so a serial that was valid on an earlier pass is not left marked
		        // valid.
		        ip.setVariable("SERIAL_NUMBER_IS_VALID", Boolean.FALSE);
            }
        }
        catch (Exception ex)
        {
            // do nothing.  we will fall through this code and output an
            // invalid serial number message from below.
        }
        
        
        // Write the valid or invalid serial key message to the log.
        
        DataOutput myDataOutput = ip.getLogOutput();
        
        if (isValid) {
            try
            {
                // A missing message is logged as an empty quoted string.
                String wasValidMessage = ip.getValue("SERIAL_KEY_VALID");
		        myDataOutput.writeUTF("\n\n\"" + (wasValidMessage == null ? "" : wasValidMessage) + "\"");
            }
            catch (Exception ex)
            {
                // drop if we cannot write to log file
                // non-critical
            }
        } else {
            try 
            {
                String wasValidMessage = ip.getValue("SERIAL_KEY_INVALID");
                myDataOutput.writeUTF("\n\n\"" + (wasValidMessage == null ? "" : wasValidMessage) + "\"");
            }
            catch (Exception ex)
            {
                // drop if we cannot write to log file
                // non-critical if we cannot write to log file
            }
        }
	}

    /**
     * Trims the key, drops text up to the first double quote, and returns it in upper case.
     */
    private String cleanUpSerial(String strKey)
    {
        strKey = strKey.trim();
        
        int openQuote   = strKey.indexOf("\"");
        int closeQuote  = strKey.lastIndexOf("\"");
        
        if(openQuote != -1)
            strKey = strKey.substring(openQuote + 1);

        // The closing quote is only cut when it lies past index 23; shorter keys keep their tail.
        if(closeQuote > 23)
            strKey = strKey.substring(0, closeQuote - 1);

        // final cleanup
    	return (strKey.trim().toUpperCase());
    } // End cleanUpSerial
    
   
   
    /**
     * Uninstall method.
     *
     * @param up An <code>UninstallerProxy</code> instance.
     * @exception com.zerog.ia.api.pub.InstallException If there is a serious error.
     */
    public void uninstall(UninstallerProxy up)
    throws InstallException
    {
    }
    /**
     * Returns an empty string.
     *
     * @return an empty string.
     */
    public String getInstallStatusMessage()
    {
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
