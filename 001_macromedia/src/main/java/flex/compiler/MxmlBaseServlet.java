package flex.compiler;

import com.opensymphony.oscache.base.Cache;

import flex.server.j2ee.SwfEntry;
import flex.server.j2ee.cache.CacheEntryRefreshPolicy;
import flex.server.j2ee.cache.CacheFilter;
import flex.server.j2ee.cache.ContentEntry;
import flex.server.j2ee.cache.DependencyChecker;
import flex.services.ServiceFactory;
import flex.services.config.Configurator;
import flex.services.config.DebuggingConfiguration;
import flex.services.config.InvalidConfigurationException;
import flex.services.config.MxmlCompilerConfiguration;
import flex.services.config.ProxyConfiguration;
import flex.services.config.RemoteObjectsConfiguration;
import flex.services.license.LicenseService;
import flex.services.logging.Logger;
import flex.util.PathResolver;
import flex.util.ServletPathResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import macromedia.util.Assert;

/**
 * This is the base servlet for compiling MXML as a servlet.
 */
public class MxmlBaseServlet extends HttpServlet
    implements ConfigConstants
{
    // cache of compiled applications
    protected Cache contentCache;

    protected MxmlManager manager;

    // The mxml compiler
    protected MxmlCompiler mxmlCompiler;

    // Whether the application runs in production mode
    protected boolean productionMode;

    protected ServiceFactory serviceImpl;

    /**
     * Public and non-final; cacheEntries builds each refresh policy from whatever this returns.
     */
    public DependencyChecker getDependencyChecker()
    {
        return DependencyChecker.getChecker();
    }

    /**
     * Any failure to build or start the service factory aborts servlet init as a ServletException
     * carrying the original message.
     */
    private void setupFlexService()
        throws ServletException
    {
        try
        {
            // Prime the FlexService so that any requests
            // using the services api doesn't block - since
            // we'll be hosting them already.
            HashMap properties = new HashMap();
            // The factory receives the servlet context under the key "ServletContext".
            properties.put("ServletContext", getServletContext());
            serviceImpl = ServiceFactory.getFactory(properties);
            serviceImpl.start();
        }
        catch (InvalidConfigurationException ice)
        {
            throw new ServletException(ice.getMessage());
        }
        catch (Exception e)
        {
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Called when the servlet is loaded and initialized.
     *
     * @exception ServletException if an exception has occurred that
     * interferes with the servlet's normal operation.
     */
    public void init()
        throws ServletException
    {
        super.init();

        // The MXML Compiler should use ThreadLocal message handler object.
        MessageHandler.setThreadLocalMessageHandler(
            new ConsoleOutputHandler());

        // Set up the thread-local path resolver
        ServletContext sc = getServletContext();
        // Both the message handler and the path resolver are thread-local, so they only apply to
        // the thread running init, not to request threads.
        PathResolver.setThreadLocalPathResolver(new ServletPathResolver(sc));

        // Create the common config
        setupFlexService();

        // Checked after the services are started. An expired beta is logged and then fails init,
        // so the container never puts this servlet into service.
        LicenseService license = ServiceFactory.getLicenseService();
        if (license.isBetaExpired())
        {
            log(license.expiredMessage());
            throw new ServletException(license.expiredMessage());
        }

        Configurator configurator = ServiceFactory.getConfigurator();
        // Read once here; later configuration changes are not seen by this field.
        this.productionMode = configurator.getApplicationConfiguration().isProductionMode();

        // Intialize the content cache
        this.contentCache = CacheFilter.initCache(getServletContext());
    }

	/**
     * Adds an entry to the cache.
     */
    protected void cacheEntries(
        String uri, String swfPath, ByteArrayOutputStream os,
        ContentEntry entry, ByteArrayOutputStream dos, SwfEntry swfEntry) throws IOException
    {
        // The policy is tied to the request uri and the entry's max age, while the cache key below
        // is swfPath.
        CacheEntryRefreshPolicy refreshPolicy = new CacheEntryRefreshPolicy();
        refreshPolicy.init(getDependencyChecker(), uri, entry.getMaxage());

        // The length is taken from the whole buffer before its bytes are copied into the entry.
        entry.setContentLength(os.size());
        os.writeTo(entry.getOutputStream());
		// A null dos means no debug (.swd) output was produced, so none is cached.
		if (dos != null) dos.writeTo(entry.getDebugOutputStream());

        entry.setWrapper(swfEntry.copyCacheableProperties());

        // Keyed by swfPath, not by uri.
        contentCache.putInCache(swfPath, entry, refreshPolicy);
    }

    /**
     * This method verifies the servlet path against the file path to see that
     * their cases match up exactly.
     */
    protected void checkServletPath(String input, String reality)
        throws WrongCaseException
    {
        // On Windows, a request such as "/app/Main.mxml" for the file "C:\web\app\main.mxml" is
        // reversed to "/Main.mxml/app" and "/main.mxml/app/web/C:". The first pair differs only in
        // case, so it throws and names "main.mxml".
        String canonicalPath;
        try
        {
            // If canonicalization fails, the raw path is compared instead.
            canonicalPath = new File(reality).getCanonicalPath();
        }
        catch (IOException ioe)
        {
            // fall back to the path as given
            canonicalPath = reality;
        }

        // check if we are on a platform that is case-insensitive
        if (File.separatorChar == '\\')
        {
            // reverse the input and reality to start comparisons at file
            // names in case only the directories are capitalized.  We do this
            // so that directory case differences don't produce bogus errors.
            String revReality =
                reversePathElements(canonicalPath.replace('\\', '/'));
            String revInput = reversePathElements(input);
            StringTokenizer realityST = new StringTokenizer(revReality, "/");
            StringTokenizer inputST = new StringTokenizer(revInput, "/");
            // Stops when either path runs out, so extra leading directories on either side are
            // never compared.
            while (realityST.hasMoreTokens() && inputST.hasMoreTokens())
            {
                String inputToken = inputST.nextToken();
                String realityToken = realityST.nextToken();
                // The first element that differs by more than case ends the check, and elements
                // above it are not examined.
                if (inputToken.equalsIgnoreCase(realityToken))
                {
                    if (inputToken.equals(realityToken))
                    {
                        // ok on to the next token
                    }
                    else
                    {
                        // The message gives the correct case of the offending element only.
                        throw new WrongCaseException
                            ("The request path, " + input +
                             ", had the wrong case.  Use: " + realityToken);
                    }
                }
                else
                {
                    // not a case problem, don't worry about it
                    break;
                }
            }
        }
    }

    /**
     * Called by the container when resources are reclaimed
     */
    public void destroy()
    {
        // serviceImpl stays null if init failed before the factory was assigned.
        if (serviceImpl != null)
        {
            serviceImpl.stop();
        }

        super.destroy();
    }

    /**
     * Used by the file-based case-sensitive path checker to compare a path
     * from a URI to a path from a file system.  The components start out of
     * order, but once reversed the path elements line up for comparison.
     *
     * @param path the path of directories/files separated by "/" characters.
     * @return String the reversed path.
     */
    protected String reversePathElements(String path)
    {
        // Empty elements are dropped and every element gets a leading '/': "/a//b/" becomes
        // "/b/a", "a/b/c" becomes "/c/b/a", and "" stays "".
        StringTokenizer st = new StringTokenizer(path, "/");
        StringBuffer reversedPath = new StringBuffer(path.length());
        while (st.hasMoreElements())
        {
            reversedPath.insert(0, st.nextToken());
            reversedPath.insert(0, '/');
        }
        return reversedPath.toString();
    }

    /**
     * Handle query parameters that are allowed in any mode.
     */
    public static void handleAnytimeOptions(HttpServletRequest req, Stage s)
    {
        Configurator config = ServiceFactory.getConfigurator();
        s.config = config;

        // contextRoot must be set before the setup calls below, which build gateway and proxy URLs
        // from it.
        s.contextRoot = req.getContextPath();
        s.localserver = req.getServerName() + ":" + req.getServerPort();
        s.secureRequest = req.isSecure();

        MxmlCompilerConfiguration mc =
            config.getMxmlCompilerConfiguration();
        s.globalCssUrl = mc.getGlobalCssUrl();
        s.optimize = mc.isOptimize();
        s.optimizeForSpeed = mc.isOptimizeForSpeed();
        s.useMovieClipSprite = mc.useMovieClipSprite();

        setupSecurity(config, s);
        setupWebServiceProxy(config, s);
        setupHttpServiceProxy(config, s);
        setupRemoteObjects(config, s);

        // Any value other than "true" (any case) turns accessibility off. When the parameter is
        // absent, the configured value applies.
        String accessible = req.getParameter("accessible");
        if (accessible != null)
            s.accessible = accessible.equalsIgnoreCase("true");
        else
            s.accessible = mc.isAccessible();

        // The server setting wins. The query can only turn swo caching off, and otherwise
        // s.cacheSwos keeps whatever value it already had.
        if (config.getCacheConfiguration().cacheSwos() == false)
        {
            s.cacheSwos = false;
        }
        else
        {
            String swos = req.getParameter("swos");
            if ((swos != null) && (swos.equalsIgnoreCase("false")))
                s.cacheSwos = false;
        }

        // set swf maximum age
        s.maxage = config.getCacheConfiguration().getHttpMaximumAge();

        // set whether or not to keep gen'd files for debug
        s.keepGeneratedAs = config.getDebuggingConfiguration().keepGeneratedAs();
        s.keepGeneratedSwfs = config.getDebuggingConfiguration().keepGeneratedSwfs();
        ServiceFactory.getLogger().logDebug("Mxml Base Servlet: keep generated SWFs = "+s.keepGeneratedSwfs );

        s.createCompileReport = config.getDebuggingConfiguration().createCompileReport();
        s.encoding = config.getMxmlCompilerConfiguration().getActionscriptFileEncoding();
    }

    /**
     * Setup config options for remote objects.
     */
    private static void setupRemoteObjects(Configurator c, Stage s)
    {
        RemoteObjectsConfiguration rc = c.getRemoteObjectsConfiguration();
        s.gatewayUrl = rc.getGatewayUrl(s.contextRoot);
        s.gatewayHttpsUrl = rc.getGatewayHttpsUrl(s.contextRoot);
        s.remoteAllowUrlOverride = rc.isAllowUrlOverride();
    }

    private static void setupHttpServiceProxy(Configurator c, Stage s)
    {
        ProxyConfiguration pc = c.getHttpServiceProxyConfiguration();
        s.httpProxyUrl = ProxyConfiguration.parseProxyURL(pc.getUrl(), s.contextRoot);
        s.httpProxyHttpsUrl = ProxyConfiguration.parseProxyURL(pc.getHttpsUrl(), s.contextRoot);
        s.httpAllowUrlOverride = pc.isAllowUrlOverride();
    }

    private static void setupWebServiceProxy(Configurator c, Stage s)
    {
        ProxyConfiguration pc = c.getWebServiceProxyConfiguration();
        s.wsProxyUrl = ProxyConfiguration.parseProxyURL(pc.getUrl(), s.contextRoot);
        s.wsProxyHttpsUrl = ProxyConfiguration.parseProxyURL(pc.getHttpsUrl(), s.contextRoot);
        s.wsAllowUrlOverride = pc.isAllowUrlOverride();
    }

    private static void setupSecurity(Configurator c, Stage s)
    {
        DebuggingConfiguration dc = c.getDebuggingConfiguration();
        s.showStacktrace = dc.showStacktrace();
    }

    /**
     * Get the base url for this server + servlet host.
     */
    public static String getBaseURL(HttpServletRequest req)
    {
        return "http" +
            (req.isSecure() ? "s" : "") + "://" +
            req.getServerName() + ":" +
            req.getServerPort() +
            req.getContextPath();
    }

    /**
     * Handle debug query parameters; not to be called in production mode.
     */
    public static void handleRestrictedOptions(HttpServletRequest req, Stage s)
    {
        // Callers must check production mode first. Debug query parameters must not be honoured
        // there.
        Assert.testAssertion(!ServiceFactory.getConfigurator().
                             getApplicationConfiguration().isProductionMode(),
                             "handleRestrictedOptions called in production mode");

        DebuggingConfiguration dc = ServiceFactory.getConfigurator().
            getDebuggingConfiguration();

        // When the configuration disallows debug query parameters, request values are ignored and
        // only configured values are used.
        if (dc.processDebugQueryParams())
        {
            processDebugQueryParams(req, s);
        }
        else
        {
            ignoreDebugQueryParams(s);
        }
    }

    private static void processDebugQueryParams(HttpServletRequest req, Stage s)
    {
        Configurator config = ServiceFactory.getConfigurator();
        DebuggingConfiguration dc = config.getDebuggingConfiguration();
        MxmlCompilerConfiguration mc = config.getMxmlCompilerConfiguration();

        // A present parameter overrides the configuration; any value but "true" means false.
        String bindingwarnings = req.getParameter("showBindingWarnings");
        if (bindingwarnings != null)
            s.showBindingWarnings = bindingwarnings.equalsIgnoreCase("true");
        else
            s.showBindingWarnings = dc.showBindingWarnings();

        String allwarnings = req.getParameter("showAllWarnings");
        if (allwarnings != null)
            s.showAllWarnings = allwarnings.equalsIgnoreCase("true");
        else
            s.showAllWarnings = dc.showAllWarnings();

        String debug = req.getParameter("debug");
        if (debug != null)
            s.debug = debug.equalsIgnoreCase("true");
        else
            s.debug = dc.generateDebugSwfs();

        // Unlike ignoreDebugQueryParams, the password is only copied when debug is on; otherwise
        // the stage keeps its previous value.
        if (s.debug)
            s.debugPassword = mc.getDebugSwfPassword();

        String profile = req.getParameter("asprofile");
        if (profile != null)
            s.profile = profile.equalsIgnoreCase("true");
        else
            s.profile = dc.generateProfileSwfs();

        if (req.getParameter("networkCapturePort") != null)
            s.setNetworkCapturePort(req.getParameter("networkCapturePort"));

        // Turn off on optimization for .swd-enabled modes.
        s.optimize = s.needSwd() ? false : mc.isOptimize();
        s.optimizeForSpeed = mc.isOptimizeForSpeed();
    }

    private static void ignoreDebugQueryParams(Stage s)
    {
        Configurator config = ServiceFactory.getConfigurator();
        DebuggingConfiguration dc = config.getDebuggingConfiguration();
        MxmlCompilerConfiguration mc = config.getMxmlCompilerConfiguration();

        s.showBindingWarnings = dc.showBindingWarnings();
        s.showAllWarnings = dc.showAllWarnings();
        s.debug = dc.generateDebugSwfs();
        s.debugPassword = mc.getDebugSwfPassword();
        s.profile = dc.generateProfileSwfs();

        // Turn off on optimization for .swd-enabled modes.
        s.optimize = s.needSwd() ? false : mc.isOptimize();
        s.optimizeForSpeed = mc.isOptimizeForSpeed();
    }

    /**
     * Save generated files to specified disk locations
     */
    protected static void saveGenerated(
        final String swfName, ByteArrayOutputStream os,
        final String swdName, ByteArrayOutputStream dos) throws IOException
    {
        // Log warning if the timeout restriction is in place.
        if (ServiceFactory.getLicenseService().isTimeoutRestricted())
        {
            Logger logger = ServiceFactory.getLogger();
			logger.logWarning("Warning: applications compiled into standalone SWFs using the Trial and Developer editions of Macromedia Flex" +
						  	  " expire 1 day after creation." +
							  "  This restriction is only in place for the Trial and Developer editions of Macromedia Flex." +
                              " <swf name = " + swfName + ">");
        }

        // Creates or truncates the file. If writing the SWF throws, the SWD is not written.
        FileOutputStream fou = new FileOutputStream(swfName);
		try
		{
			fou.write(os.toByteArray());
		}
		finally
		{
			fou.close();
		}

		// With no debug output, no .swd is written and any existing file of that name is left as
		// is.
		if (dos != null)
		{
			fou = new FileOutputStream(swdName);
			try
			{
				fou.write(dos.toByteArray());
			}
			finally
			{
				fou.close();
			}
		}
	}
}
