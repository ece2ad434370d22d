package flex.services.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import macromedia.util.StringUtils;

/**
 * Configuration object for RemoteObjects service.
 */
public class RemoteObjectsConfiguration 
{
    /**
     * URL which points to HTTP endpoint of messagebroker servlet.
     */
    private String url;
    
    /**
     * URL which points to HTTPS endpoint of messagebroker servlet.
     */
    private String httpsUrl;

    /**
     * URL which points to AMF gateway servlet (not SSL)
     */
    private String gatewayUrl;

    /**
     * URL which points to secure AMF gateway servlet
     */ 
    private String gatewayHttpsUrl;

    /**
     * Indicates whether an override of the URL specification is allowed.
     */
    private boolean allowUrlOverride = false;

    /**
     * Sources (as char arrays) which are allowed in a request.
     */
    private List whitelistSourceList = new ArrayList();

    /**
     * Object configurations keyed by object name.
     */
    private Map objects = new HashMap();

    /**
     * Sources of objects which use basic or custom authentication or
     * do not allow unnamed access.
     */
    private Set unnamedExcludes = new HashSet();


    public RemoteObjectsConfiguration()
    {
    }

    /**
     * Returns the url for this AMF configuration.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the url for this AMF configuration.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Returns the https url for this AMF configuration.
     */
    public String getHttpsUrl()
    {
        return httpsUrl;
    }

    /**
     * Sets the https url for this AMF configuration.
     */
    public void setHttpsUrl(String httpsUrl)
    {
        this.httpsUrl = httpsUrl;
    }

    /**
     * Returns the gateway url for this AMF configuration.
     */
    public String getGatewayUrl() 
    {
        return gatewayUrl;   
    }

    /**
     * Gets the gateway url for this AMF configuration, using the context
     * root to construct a correct URL if applicable.
     */
    public String getGatewayUrl(String contextRoot) 
    {
        return parseURL(gatewayUrl, contextRoot);
    }

    /**
     * Sets the gateway url for this AMF configuration.
     */
    public void setGatewayUrl(String url) 
    {
        gatewayUrl = url;
    }

    /**
     * Gets the gateway https url for this AMF configuration.
     */
    public String getGatewayHttpsUrl() 
    {
        return gatewayHttpsUrl;
    }

    /**
     * Gets the gateway https url for this AMF configuration, using the
     * context root to construct a correct URL if applicable.
     */
    public String getGatewayHttpsUrl(String contextRoot)
    {
        return parseURL(gatewayHttpsUrl, contextRoot);
    }

    /**
     * Sets the gateway https url for this AMF configuration.
     */
    public void setGatewayHttpsUrl(String gatewayHttpsUrl) 
    {
        this.gatewayHttpsUrl = gatewayHttpsUrl;
    }

    /**
     * Returns whether a URL override is allowed or not.
     */
    public boolean isAllowUrlOverride()
    {
        return allowUrlOverride;
    }

    /**
     * Sets whether a URL override is allowed or not.
     */
    public void setAllowUrlOverride(boolean allowUrlOverride)
    {
        this.allowUrlOverride = allowUrlOverride;
    }

    /**
     * Adds an object to the RemoteObjects configuration.
     */
    public void addObject(ObjectConfiguration oc)
    {
        // Sources are stored as char arrays so isSourceInWhitelist can match them with wildcards;
        // an entry with a null source throws here before anything is registered.
        whitelistSourceList.add(oc.source.toCharArray());
        // A second object with the same name replaces the first in the map, but its source stays
        // in the whitelist, so whitelist entries are never removed.
        objects.put(oc.name, oc);
        
        // setup unnamed excludes
        if (oc.useBasicAuthentication || oc.useCustomAuthentication || 
            !oc.allowUnnamedAccess)
        {
            // Excludes are keyed by source, not by name, so any one restrictive object excludes
            // its source for every object that shares it.
            unnamedExcludes.add(oc.source);
        }
    }

    /**
     * Returns an ObjectConfiguration based on an input name.
     * @return null if no object exists; otherwise, the ObjectConfiguration
     */
    public ObjectConfiguration getObject(String name)
    {
        return (ObjectConfiguration)objects.get(name);
    }
    
    /**
     * Checks if a source is in the whitelist.
     */
    public boolean isSourceInWhitelist(char[] sourceChars)
    {
        // A null source or an empty whitelist both yield false.
        boolean matches = false;
        if (sourceChars != null)
        {
            for(int i = 0, size = whitelistSourceList.size(); i < size; i++)
            {
                char[] match = (char[])whitelistSourceList.get(i);
                // The first wildcard match wins, so the order of entries only affects how long the
                // scan takes.
                if (StringUtils.findMatchWithWildcard(sourceChars, match))
                {
                    matches = true;
                    break;
                }
            }
        }
        
        return matches;
    }
    
    /**
     * Checks if a source is part of the unnamed excludes list.
     */
    public boolean isUnnamedExclude(String source)
    {
        // This is an exact, case-sensitive match; wildcards are not applied here.
        return unnamedExcludes.contains(source);
    }

    /**
     * Returns the whitelistSourceList.
     */
    public List getWhitelistSourceList()
    {
        // Returns the live list, so changes made by the caller affect later whitelist checks.
        return whitelistSourceList;
    }
    
    /******************** Private helper methods **************************/

    /**
     * Construct the URL based on the path that was originally set, and
     * the input context path.
     */
    private String parseURL(String url, String contextRoot)
    {
        // null url means relative to the app's context path
        if (url == null)
        {
            // With no configured gateway URL the default path is appended to the context root, for
            // example "/app" gives "/app/amfgateway".
            url = contextRoot + "/amfgateway" ;
        } 
        else
        {
            // A configured URL keeps its own path and only has its context root token replaced.
            url = ReplaceUtil.replaceContextRoot(url, contextRoot);
        }
    
        return url;
    }
}
