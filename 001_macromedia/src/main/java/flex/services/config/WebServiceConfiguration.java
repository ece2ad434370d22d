package flex.services.config;

import flex.services.ServiceFactory;

import macromedia.util.StringUtils;

/**
 * Configuration object for WebService service.
 */
public class WebServiceConfiguration extends ServiceConfiguration 
{
    /**
     * WSDL URL as specified by the user.  This may contain the
     * context root token.
     */
    String unparsedWsdlURL;
    
    /**
     * The URL of the WSDL file for this endpoint.
     */
    String wsdlURL;
    
    /**
     * The lowercased URL of the WSDL file for this endpoint, as chars.
     */
    char[] wsdlURLChars;
    
    public WebServiceConfiguration(String name, ProxyConfiguration proxyConfig)
    {
        super(name, false, proxyConfig);
    }
    
    /**
     * Checks if  URL is OK.
     */
    public boolean isUrlOK(String url)
    {
        boolean ok = false;
        // A null url throws here.
        url = url.toLowerCase();

        // The WSDL URL is checked first, then the service's own valid URLs; the url is already
        // lowercase, so the second check skips lowercasing.
        ok = StringUtils.findMatchWithWildcard(
            url.toCharArray(), wsdlURLChars);
        
        if (!ok)
        {
            ok = isUrlOK(url, true /* strings already lowercase */);
        }
        
        return ok;
    }

    public String getWSDLURL()
    {
        return wsdlURL;
    }

    public void setWSDLURL(String wsdlURL)
    {
        // Only the raw value is stored; wsdlURL stays null until parseURLs.
        this.unparsedWsdlURL = wsdlURL;
    }

    public void parseURLs(String contextRoot, String server)
    {
        super.parseURLs(contextRoot, server);

        wsdlURL = unparsedWsdlURL == null ? null : ReplaceUtil.replaceContextRoot(unparsedWsdlURL, contextRoot);
        // A null WSDL URL skips the warning and leaves wsdlURLChars null.
        if (wsdlURL != null && wsdlURL.indexOf("{localserver}") != -1)
            ServiceFactory.getLogger().logWarning("{localserver} is not parsed in the wsdl for a named service.  Please use a relative URL instead of " + wsdlURL + ".");

        wsdlURLChars = wsdlURL == null ? null : wsdlURL.toLowerCase().toCharArray(); 
    }

    public void setupUnnamedExcludes()
    {
        // The WSDL URL gets the same exclude rule as the other URLs before the superclass adds
        // those.
        if (!allowUnnamedAccess && !isDefaultService() && wsdlURL != null)
        {
            // Add an unnamed exclude for the WSDL URL.
            proxyConfig.addUnnamedExclude(wsdlURL);
        }
        
        super.setupUnnamedExcludes();
    }
}
