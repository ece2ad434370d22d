package flex.services.license;

import java.util.Date;

/**
 *  Interface for license servicing.
 */

public interface License 
{
    // Is license valid?
    public boolean isValid();
    
    /**
     * This method has no comment, and its meaning is defined by the implementations.
     */
    public int getMajorVersion();
    
    // Return expiration of non-trial license.
    public Date getExpirationDate();

    // Return standard trial period.
    public int getEvalDays();
    
    // Return evaluation time left.
    public long getEvalDaysLeft();

    // Is license expired
    public boolean isExpired();

    // Get License Edition.
    public String getEdition();

    // Is the install a trial.
    public boolean isTrial();

    // Get the last warning message, or null if there hasn't been one. 
    public String getLastWarningMessage();

    // Is MXML Compile Mode enabled?
    public boolean isMxmlCompileEnabled();

    // Is IP Restricted?
    public boolean isIPRestricted();
    
    // Is timeout restricted?
    public boolean isTimeoutRestricted(); 
}
