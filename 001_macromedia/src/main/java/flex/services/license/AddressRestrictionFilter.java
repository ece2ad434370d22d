package flex.services.license;

import flex.services.ServiceFactory;
import flex.services.logging.Logger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * This filter checks requests against the IP addresses the license
 * is restricted to.
 */
public final class AddressRestrictionFilter
{
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Performs the license address restriction logic.
     * @param req Http servlet request being checked
     * @throws IOException if the request address is not allowed by the license
     */
    public void invoke(HttpServletRequest req) throws IOException
    {
        LicenseService license = ServiceFactory.getLicenseService();
        // Only IP-restricted licenses check the caller's address; all others always pass.
        if (license.isIPRestricted())
        {
            if( !license.checkRestrictedIPs( req.getRemoteAddr() ))
            {
            	Logger logger = ServiceFactory.getLogger();
                logger.logError("Proxy Servlet: Licensing restrictions prevent access from "+req.getRemoteAddr());
                logger.logError("Proxy Servlet: Allows addresses: "+license.getAllowedIPs());

            	// Rejection is signalled by throwing an IOException rather than by a return value,
            	// so callers must not swallow it.
            	throw new IOException("Licensing restrictions prevent access from this address.");
            }
        }
    }
}
