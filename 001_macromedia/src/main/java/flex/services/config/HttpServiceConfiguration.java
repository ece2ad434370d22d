/*
 * Configures a named HTTP service that is reached through the proxy at one configured url. setUrl
 * only stores the raw text. parseURLs then replaces the context root in it and sets url. isUrlOK
 * and setupUnnamedExcludes both read url, so parseURLs must run before either of them.
 */
package flex.services.config;

import flex.services.ServiceFactory;

public class HttpServiceConfiguration extends ServiceConfiguration
{
    String url;
    String unparsedURL;
    
    public HttpServiceConfiguration( String name, ProxyConfiguration proxyConfig )
    {
    	super( name, false, proxyConfig );
    }

    public boolean isUrlOK( String urlStr )
    {
        // remove any query string
        int questionIdx = urlStr.indexOf( "?" );
        
        if ( questionIdx > -1 )
        {
        	urlStr = urlStr.substring( 0, questionIdx );
        }
        
        urlStr = urlStr.trim().toLowerCase();

        // an exact match with the configured url is always allowed
        if ( urlStr.equalsIgnoreCase( url.trim() ) )
        {
        	return true;
        }

        // Any other URL falls through to the inherited check.
        return super.isUrlOK( urlStr, true );
    }
    
    public String getUrl()
    {
    	return url;
    }
    
    public void setUrl( String url )
    {
    	this.unparsedURL = url;
    }
    
    public void parseURLs( String contextRoot, String server )
    {
        super.parseURLs( contextRoot, server );
        
        url = ReplaceUtil.replaceContextRoot( unparsedURL, contextRoot );
        
        // The token is left in url unchanged; only a warning is logged.
        if ( url.indexOf( "{localserver}" ) != -1 )
        { 
        	// warn user that this is a no-no.
        	ServiceFactory.getLogger().logWarning( "{localserver} is not parsed in the url for a named service.  Please use a relative URL instead of " + url + "." );
        }
    }
    
    public void setupUnnamedExcludes()
    {
        // A service that refuses unnamed access and is not the default puts its url on the proxy's
        // exclude list, so the unnamed whitelist cannot reach it.
        if ( !allowUnnamedAccess && !isDefaultService() )
        {
            proxyConfig.addUnnamedExclude( url );
        }
        
        super.setupUnnamedExcludes();
    }
}
