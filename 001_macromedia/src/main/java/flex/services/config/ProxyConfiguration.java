/*
 * Holds one named proxy's settings and a registry of ServiceConfiguration objects keyed by name,
 * plus a default configuration that carries the unnamed whitelist. Setup runs in two phases.
 * First, addService, addWhitelistURL and addUnnamedExclude fill in the raw settings. Then the
 * first call to getService, getDefaultConfig or isUnnamedExclude triggers a single parseURLs pass,
 * which resolves every URL against that call's context root and server and lets each service
 * register its excludes. After that pass, adding whitelist URLs or excludes fails an assertion.
 */
package flex.services.config;

import flex.services.ServiceFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import macromedia.util.Assert;
import macromedia.util.StringUtils;

public class ProxyConfiguration
{
    /**
     * The use-policy values; the setter does not check that a given string is one of these.
     */
    public static final String USE_POLICY_CLIENT = "client";
    public static final String USE_POLICY_ALWAYS = "always";
    public static final String USE_POLICY_NEVER = "never";
    private String name;
    private String usePolicy = USE_POLICY_CLIENT;

    private String url;
    private String httpsUrl;

    private boolean allowUrlOverride = false;

    /**
     * Service configurations keyed by name; a later service with the same name replaces the
     * earlier one.
     */
    private Map services = new HashMap();
    /**
     * Lower-cased URL patterns kept sorted in a TreeSet, so duplicates collapse.
     */
    private Set unnamedExclude = new TreeSet();
    /**
     * Receives every whitelist URL from addWhitelistURL and is resolved before the named services.
     */
    private ServiceConfiguration defaultConfig = new ServiceConfiguration( "", true, this );
    private boolean doLaxSSL = false;

    private ExternalProxyConfiguration externalProxyConfig = new ExternalProxyConfiguration();

    /**
     * Defaults to 50; the setter accepts any int.
     */
    private int maxConnections = 50;
    /**
     * Set to true only after a full parseURLs pass, and guards against a second pass.
     */
    private boolean urlsConfigured = false;

    public ProxyConfiguration( String name )
    {
        this.name = name;
    }

    public void addService( ServiceConfiguration service )
    {
        // A service that denies unnamed access is rejected at registration if it uses the
        // {localserver} token or relative URLs, since the error text says such URLs may still be
        // reached through the unnamed whitelist.
        if ( !service.allowUnnamedAccess )
        {
            // Don't allow a false allow-unnamed-access for anything that may be whitelisted.
            if ( service.usesLocalServerToken() )
            {
                throw new IllegalArgumentException("The service '" + service.name + "' may be accessible via the unnamed whitelist. " +
                "A 'false' value for allow-unnamed-access does not work for URLs that use the {localserver} token.  Please remove " + 
                "the allow-unnamed-access setting.");
            }
            if ( service.hasRelativeURLs() )
            {
                throw new IllegalArgumentException("Endpoints for the service '" + service.name +
                "' may be accessible via the unnamed whitelist. " +
                "A 'false' value for allow-unnamed-access does not work for relative URLs.  Please remove " +
                "the allow-unnamed-access setting or use a non-relative URL.");
            }
        }
        services.put( service.name, service );
    }

    public ServiceConfiguration getService( String name, String contextRoot, String server )
    {
        // Only the first caller's contextRoot and server are used; arguments from later calls are
        // ignored once URLs are configured.
        parseURLs( contextRoot, server );

        return (ServiceConfiguration)services.get( name );
    }

    private void parseURLs( String contextRoot, String server )
    {
        // Locking on the services map, with the flag tested inside the lock, makes concurrent
        // first requests resolve URLs exactly once.
        synchronized( services )
        {
            if ( !urlsConfigured )
            {
                defaultConfig.parseURLs( contextRoot, server );

                Iterator iterator = services.values().iterator();

                while ( iterator.hasNext() )
                {
                    ServiceConfiguration serviceConfiguration = (ServiceConfiguration)iterator.next();

                    serviceConfiguration.parseURLs( contextRoot, server );
                    // Must follow the service's own parseURLs, because excludes such as
                    // HttpServiceConfiguration's come from the resolved url.
                    serviceConfiguration.setupUnnamedExcludes();
                }

                // Set only after the loop, because setupUnnamedExcludes calls addUnnamedExclude,
                // whose assertion fails once this flag is true.
                urlsConfigured = true;
            }
        }
    }

    public ServiceConfiguration getDefaultConfig( String contextRoot, String server )
    {
        parseURLs( contextRoot, server );

        return defaultConfig;
    }

    public void addWhitelistURL( String url )
    {
        // Surrounding blanks are trimmed, and a URL that is empty after trimming is dropped.
        url = url.trim();

        if ( url.equals( "" ) )
        {
            return;
        }

        // Logs a warning for text without "://" that does not begin with "*", e.g.
        // "/app/data.xml". Execution then continues to the steps below.
        if ( url.indexOf( "://" ) == -1 && !url.startsWith( "*" ) )
                ServiceFactory.getLogger().logWarning( "The URL " + url + " in the " + name + " whitelist will be ignored. Please use non-relative URLs." );

        // Whitelist URLs can only be added before the first parseURLs pass.
        Assert.testAssertion( !urlsConfigured );

        defaultConfig.addValidURL( url );
    }

    public void addUnnamedExclude( String url )
    {
        Assert.testAssertion( !urlsConfigured );

        // Lower-cased because isUnnamedExclude lower-cases the URL it checks, so matching ignores
        // case.
        url = url.toLowerCase();

        unnamedExclude.add( url );
    }

    /**
     * Return true if given url is an exclude for the unnamed whitelist. The unnamed 
     * whitelist is the default config. Checks if the url either matches a pattern for
     * an exact url match or the start of an exact url match.
     * 
     * @param url the url to check
     * @return true if the url is excluded
     */
    public boolean isUnnamedExclude( String url, String contextRoot, String server )
    {
        parseURLs( contextRoot, server );

        url = url.toLowerCase();

        Iterator it = unnamedExclude.iterator();

        while ( it.hasNext() )
        {
            String excludePattern = (String)it.next();

            // exclude if normal match
            if ( StringUtils.findMatchWithWildcard( url, excludePattern ) == true )
            {
                return true;
            }

            // exclude if url starts with pattern.
            if ( StringUtils.findMatchWithWildcard( url, excludePattern + "*" ) == true )
            {
                return true;
            }
        }

        return false;
    }

    public boolean allowLaxSSL()
    {
        return doLaxSSL;
    }

    public void setLaxSSL( boolean doLaxSSL )
    {
        this.doLaxSSL = doLaxSSL;
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration()
    {
        return externalProxyConfig;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public void setMaxConnections( int maxConnections )
    {
        this.maxConnections = maxConnections;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public String getHttpsUrl()
    {
        return httpsUrl;
    }

    public void setHttpsUrl( String httpsUrl )
    {
        this.httpsUrl = httpsUrl;
    }

    public boolean isAllowUrlOverride()
    {
        return allowUrlOverride;
    }

    public void setAllowUrlOverride( boolean allowUrlOverride )
    {
        this.allowUrlOverride = allowUrlOverride;
    }

    public void setUsePolicy( String usePolicy )
    {
        this.usePolicy = usePolicy;
    }

    public String getUsePolicy()
    {
        return usePolicy;
    }

    public String toString()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );

        pw.println( "ProxyConfiguration:" );

        pw.println( "usePolicy = " + usePolicy );

        pw.println( "url = " + url );
        pw.println( "httpsUrl = " + httpsUrl );

        pw.println( "allowUrlOverride = " + allowUrlOverride );

        pw.println( "doLaxSSL = " + doLaxSSL );

        return sw.toString();
    }

    /**
     * A null proxy URL defaults to the context root plus "/flashproxy", e.g. "/app" gives
     * "/app/flashproxy"; otherwise the context root is substituted into the given URL.
     */
    public static String parseProxyURL( String proxyUrl, String contextRoot )
    {
        if ( proxyUrl == null )
        {
            proxyUrl = contextRoot + "/flashproxy";
        }
        else
        {
            proxyUrl = ReplaceUtil.replaceContextRoot( proxyUrl, contextRoot );
        }

        return proxyUrl;
    }
}
