/*
 * Holds one object per configuration section, all created with defaults in the constructor, and
 * fills them by handing itself to ConfiguratorParser. After parsing, if production mode is on, it
 * scans the remote-object whitelist and the default valid URL lists of both proxy sections. It
 * logs a warning for each entry that is exactly a bare wildcard. A ServiceFactory logger must
 * therefore be registered before init is called. The getters hand out the same section objects
 * every time, so callers share them and may modify them.
 */
package flex.services.config;

import flex.services.ServiceFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

public class Configurator
{
    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------

    private long configurationVersion;
    /**
     * Section objects are assigned only in the constructor, so each getter returns the same
     * instance for the Configurator's whole life.
     */
    private CacheConfiguration cacheConfiguration;
    private ApplicationConfiguration applicationConfiguration;
    private DebuggingConfiguration debuggingConfiguration;
    private MxmlCompilerConfiguration mxmlCompilerConfiguration;
    private ProxyConfiguration webServiceProxyConfiguration;
    private ProxyConfiguration httpServiceProxyConfiguration;
    private RemoteObjectsConfiguration remoteObjectsConfiguration;
    private LoggingConfiguration loggingConfiguration;
    private FlashPlayerConfiguration flashPlayerConfiguration;
    private FontConfiguration fontConfiguration;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public Configurator()
    {
        super();

        // Every section is built here, before any parsing, so the getters have an object to return
        // even for sections a file never mentions.
        cacheConfiguration = new CacheConfiguration();
        applicationConfiguration = new ApplicationConfiguration();
        debuggingConfiguration = new DebuggingConfiguration();
        mxmlCompilerConfiguration = new MxmlCompilerConfiguration();
        // The two proxy sections share the ProxyConfiguration type and are told apart by the
        // section name passed in.
        webServiceProxyConfiguration = new ProxyConfiguration("web-service-proxy");
        httpServiceProxyConfiguration = new ProxyConfiguration("http-service-proxy");
        remoteObjectsConfiguration = new RemoteObjectsConfiguration();
        loggingConfiguration = new LoggingConfiguration();
        flashPlayerConfiguration = new FlashPlayerConfiguration();
        fontConfiguration = new FontConfiguration();
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    /**
     * Initializes a Configurator.
     */
    public void init(String fileName) throws Exception
    {
        // The parser is given this Configurator so it can fill in the section objects created by
        // the constructor.
        ConfiguratorParser parser = new ConfiguratorParser(this);
        parser.parse(fileName);
        
        // The flag is read after parsing, so the parsed value, not just the default of true,
        // decides whether any warning check runs.
        if (applicationConfiguration.isProductionMode())
        {
            Iterator iter = getRemoteObjectsConfiguration().getWhitelistSourceList().iterator();
            while (iter.hasNext())
            {
                // Whitelist entries are char arrays and are copied into Strings before comparison.
                warnOnWildcard(new String((char[])iter.next()), "*", "remote-objects");
            }

            // Only the list from getDefaultConfig("", "") is scanned, and each URL is compared
            // against three exact wildcards.
            iter = getHttpServiceProxyConfiguration().getDefaultConfig("","").getValidURLs().iterator();
            while (iter.hasNext())
            {
                // The three patterns all differ, so a given URL logs at most one warning per
                // section.
                String str = (String)iter.next();
                warnOnWildcard(str, "*", "http-service-proxy");
                warnOnWildcard(str, "http://*", "http-service-proxy");
                warnOnWildcard(str, "https://*", "http-service-proxy");
            }
            
            // The same three checks run for the web-service proxy and are reported under its own
            // section name.
            iter = getWebServiceProxyConfiguration().getDefaultConfig("","").getValidURLs().iterator();
            while (iter.hasNext())
            {
                String str = (String)iter.next();
                warnOnWildcard(str, "*", "web-service-proxy");
                warnOnWildcard(str, "http://*", "web-service-proxy");
                warnOnWildcard(str, "https://*", "web-service-proxy");
            }
        }
    }

    /**
     * Initializes a Configurator.
     */
    public void init(String fileName, long version) throws Exception
    {
        // The version is stored before parsing, so it stays set even if parse throws.
        configurationVersion = version;
        init(fileName);
    }

    private void warnOnWildcard(String str, String wildcard, String section)
    {
        if (str.equalsIgnoreCase(wildcard))
        {
            // The message names the wildcard and the section; it only logs, so init continues and
            // the configuration stays usable.
            ServiceFactory.getLogger().logWarning("'" + wildcard + "' was found in the " + section + " section of flex-config.xml with production-mode enabled.  It is recommended " +
                    " that you do not use this wildcard when in a production environment.");
        }
    }

    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    //  version
    //----------------------------------

    /**
     * Returns the build version of configuration.
     */
    public long getVersion()
    {
        // Stays 0 unless the two-argument init supplied a version.
        return configurationVersion;
    }

    //----------------------------------
    //  applicationConfiguration
    //----------------------------------

    public ApplicationConfiguration getApplicationConfiguration()
    {
        return applicationConfiguration;
    }

    //----------------------------------
    //  debuggingConfiguration
    //----------------------------------

    public DebuggingConfiguration getDebuggingConfiguration()
    {
        return debuggingConfiguration;
    }

    //----------------------------------
    //  mxmlCompilerConfiguration
    //----------------------------------

    public MxmlCompilerConfiguration getMxmlCompilerConfiguration()
    {
        return mxmlCompilerConfiguration;
    }
    
    //----------------------------------
    //  cacheConfiguration
    //----------------------------------

    /**
     * Returns the cache configuration.
     */
    public CacheConfiguration getCacheConfiguration()
    {
        return cacheConfiguration;
    }

    //----------------------------------
    //  flashPlayerConfiguration
    //----------------------------------
    
    public FlashPlayerConfiguration getFlashPlayerConfiguration()
    {
        return flashPlayerConfiguration;
    }

    //----------------------------------
    //  webServiceProxyConfiguration
    //----------------------------------

    public ProxyConfiguration getWebServiceProxyConfiguration()
    {
        return webServiceProxyConfiguration;
    }

    //----------------------------------
    //  httpServiceProxyConfiguration
    //----------------------------------

    public ProxyConfiguration getHttpServiceProxyConfiguration()
    {
        return httpServiceProxyConfiguration;
    }

    //----------------------------------
    //  remoteObjectsConfiguration
    //----------------------------------

    public RemoteObjectsConfiguration getRemoteObjectsConfiguration()
    {
        return remoteObjectsConfiguration;
    }

    //----------------------------------
    //  loggingConfiguration
    //----------------------------------
    
    public LoggingConfiguration getLoggingConfiguration()
    {
        return loggingConfiguration;
    }

    //----------------------------------
    //  fontConfiguration
    //----------------------------------
    
    public FontConfiguration getFontConfiguration()
    {
        return fontConfiguration;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public String toString()
    {
        // Prints a heading and a version line, then the toString text of each listed section in
        // turn.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("Configurator:");
        pw.println("version = " + configurationVersion);
        pw.println(getApplicationConfiguration().toString());
        pw.println(getDebuggingConfiguration().toString());
        pw.println(getMxmlCompilerConfiguration().toString());
        pw.println(getCacheConfiguration().toString());
        pw.println(getWebServiceProxyConfiguration().toString());
        pw.println(getLoggingConfiguration().toString());
        pw.println(getFontConfiguration().toString());
        return sw.toString();
    }
}
