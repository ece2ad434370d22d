package flex.services.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import macromedia.util.Assert;
import macromedia.util.StringUtils;
import macromedia.util.Trace;

/**
 * Configuration object for services.
 */
public class ServiceConfiguration 
{
    /**
     * Name of this service configuration.
     */
    String name;
    
    /**
     * List of the URLs which we will allow as URLs for this
     * service, before {localserver} and {context.root} are replaced.
     */
    private Set unconfiguredURLs = new HashSet();

    /**
     * Lowercased valid URLs as char arrays, after we've replaced
     * {localserver} and {context.root}.
     */
    ArrayList validURLChars = new ArrayList();

    /**
     * Lowercased valid URLs after we've replaced {localserver} and
     * {context.root}.
     */
    private Set validURLs = new HashSet();

    /**
     * Username for remote server.    
     */
    String remoteUserName;

    /**
     * Password for remote server.
     */
    String remotePassword;
    
    boolean defaultService;
    
    ProxyConfiguration proxyConfig;

    /**
     * Whether to use custom authentication for this destination.
     */
    boolean customAuthentication = false;
    
    /**
     * Whether unnamed access is allowed or not for this URL.
     * Defaults to true.
     */
    boolean allowUnnamedAccess = true;
    
    /**
     * Constructs a ServiceConfiguration.
     */
    public ServiceConfiguration(String name, boolean defaultService,
            ProxyConfiguration proxyConfig)
    {
        this.name = name;
        this.defaultService = defaultService;
        this.proxyConfig = proxyConfig;
    }
    
    /**
     * Checks if a URL matches one of the valid URLs.
     */
    public boolean isUrlOK(String url)
    {
        return isUrlOK(url, false /* alreadyLower */);
    }

    public boolean isUrlOK(String url, boolean alreadyLower)
    {
        // Matching is case-insensitive only because both sides are lowercased; validURLChars is
        // lowercased in parseURLs.
        if (!alreadyLower) // the caller may have lowercased
            url = url.toLowerCase();  // the url already

        // This is empty until parseURLs runs, so every URL is rejected before then; a null url
        // throws.
        for (int i = 0; i < validURLChars.size(); i++)
        {
            boolean ok = StringUtils.findMatchWithWildcard(
                url.toCharArray(), (char[]) validURLChars.get(i));
            if (ok)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if this service is the default destination.
     */
    public boolean isDefaultService()
    {
        return defaultService;
    }

    /**
     * Return the user name for the remote service.
     */
    public String getRemoteUserName()
    {
        return remoteUserName;
    }

    /**
     * Set the user name for the remote service.
     */
    public void setRemoteUserName(String remoteUserName)
    {
        this.remoteUserName = remoteUserName;
    }

    /**
     * Return the password for the remote service.
     */
    public String getRemotePassword()
    {
        return remotePassword;
    }

    /**
     * Set the password for the remote service.
     */
    public void setRemotePassword(String remotePassword)
    {
        this.remotePassword = remotePassword;
    }
    
    /**
     * Whether to use custom authentication.
     */
    public boolean useCustomAuthentication()
    {
        return customAuthentication;        
    }
    
    /**
     * Sets whether to use custom authentication.
     */
    public void setUseCustomAuthentication(boolean customAuthentication)    
    {
        this.customAuthentication = customAuthentication;
    }
    
    /**
     * Whether unnamed access is allowed or not.
     */
    public boolean allowUnnamedAccess()
    {
        return allowUnnamedAccess;
    }
    
    /**
     * Sets whether to allow unnamed access.
     */
    public void setAllowUnnamedAccess(boolean allowUnnamedAccess)
    {
        this.allowUnnamedAccess = allowUnnamedAccess;
    }

    public void setupUnnamedExcludes()
    {
        // The default service never gets excludes, even when unnamed access is off.
        if (allowUnnamedAccess || isDefaultService())
        {
            // No excludes for this AMF proxy.
            return;
        }
        
        // For each URL, add an unnamed exclude.
        for (Iterator iter = validURLs.iterator(); iter.hasNext();)
        {
            String url = (String)iter.next();
            proxyConfig.addUnnamedExclude(url);
        }        
    }
        
    /**
     * Checks to see if any of the unconfigured urls have the
     * {localserver} token in them.    
     */
    public boolean usesLocalServerToken()
    {
        for (Iterator iter = unconfiguredURLs.iterator(); iter.hasNext();)
        {
            String url = (String)iter.next();
            if (url.indexOf("{localserver}") != -1)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Checks to see if any of the unconfigured urls are relative URLs
     */
    public boolean hasRelativeURLs()
    {
        for (Iterator iter = unconfiguredURLs.iterator(); iter.hasNext();)
        {
            String url = (String)iter.next();
            // A URL without a scheme separator counts as relative, which includes ones that start
            // with a token.
            if (url.indexOf("://") == -1)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Parse the URLs for this service.  This needs to know the current
     * context root and server that this is being configured for.
     */
    public void parseURLs(String contextRoot, String server)
    {
        // replace {localserver} first, then {context.root} in each URL
        Set newURLs = new HashSet(unconfiguredURLs.size() * 2);
        // {localserver} is replaced before {context.root}, across the whole set; the reverse order
        // is not used.
        ReplaceUtil.replaceLocalServer(unconfiguredURLs, newURLs);

        for (Iterator iter = newURLs.iterator(); iter.hasNext();)
        {
            String newUrl = (String)iter.next();
            newUrl = ReplaceUtil.replaceContextRoot(newUrl, contextRoot);

            // The lowercase form is stored both as chars for wildcard matching and as a string for
            // excludes.
            newUrl = newUrl.toLowerCase();
            char[] urlChars = newUrl.toCharArray();

            // Calling this twice adds duplicate char arrays; the set does not keep duplicates.
            validURLChars.add(urlChars);

            validURLs.add(newUrl);
            
            if (Trace.config)
                Trace.trace("Added URL: " + newUrl);
        }
    }

    public void addValidURL(String url)
    {
        unconfiguredURLs.add(url);
        // URLs may only be added before parseURLs, while both parsed collections are still empty.
        Assert.testAssertion(validURLs.size() == 0 && validURLChars.size() == 0);
    }

    public Set getValidURLs()
    {
        return validURLs;
    }
}
