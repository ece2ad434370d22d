package flex.tools;

import flex.compiler.MxmlManager;
import flex.compiler.Stage;
import flex.services.ServiceFactory;
import flex.services.ToolServiceImpl;
import flex.services.VersionInfo;
import flex.services.config.Configurator;
import flex.services.config.FontConfiguration;
import flex.services.config.MxmlCompilerConfiguration;
import flex.services.config.ProxyConfiguration;
import flex.services.config.RemoteObjectsConfiguration;
import flex.util.PathResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import macromedia.fonts.FontManager;
import macromedia.util.FileUtils;

/**
 * The options of the compiler's command-line tools. Files are the arguments
 * that are not options. Parsing starts the services from the web
 * application's flex-config.xml, and setupManager makes the MxmlManager from
 * its compiler settings.
 */
public class CmdLineOptions
{
	/**
	 * -version is listed here, but parseArguments treats it as an unknown option unless a caller
	 * lists it as a custom flag. Only checkVersion handles it.
	 */
	public static String usage =
		"[-webroot dir] [-configuration file] [-o output] [-debug] [-profile] [-keep-generated-as]"
		+ " [-no-optimize] [-encoding charset] [-proxyurl url] [-gatewayurl url] [-version]";

	private static final String WEBROOT = "-webroot";
	private static final String CONFIGURATION = "-configuration";
	private static final String OUTPUT = "-o";
	private static final String DEBUG = "-debug";
	private static final String PROFILE = "-profile";
	private static final String KEEP_GENERATED_AS = "-keep-generated-as";
	private static final String NO_OPTIMIZE = "-no-optimize";
	private static final String ENCODING = "-encoding";
	private static final String BATCH = "-batch";
	private static final String PROXY_URL = "-proxyurl";
	private static final String GATEWAY_URL = "-gatewayurl";

	public Stage stage;
	/** the web application folder; the current folder by default */
	public String webroot;
	/** of String */
	public List files = new ArrayList();
	public String outputFileName;
	public boolean batch;
	/** option to its value */
	public Map savedCustomArgs = new HashMap();
	/** option to Boolean.TRUE */
	public Map savedCustomFlags = new HashMap();

	private Set customFlags = new HashSet();
	private Set customArgs = new HashSet();
	private boolean useBatch = true;
	private String[] args = new String[0];
	private int minFiles = 0;
	private int maxFiles = -1;
	private String configuration = "WEB-INF/flex/flex-config.xml";
	private String proxyUrl;
	private String gatewayUrl;

	public CmdLineOptions()
	{
	}

	public CmdLineOptions(String[] args, Set customFlags, Set customArgs)
	{
		this(args, customFlags, customArgs, 0, -1);
	}

	/**
	 * @param minFiles the least number of files
	 * @param maxFiles the most number of files, or -1 for any number
	 * @throws IllegalArgumentException for an unknown option, an option without its value, or a
	 * wrong number of files
	 */
	public CmdLineOptions(String[] args, Set customFlags, Set customArgs, int minFiles, int maxFiles)
	{
		this.minFiles = minFiles;
		this.maxFiles = maxFiles;
		setCustom(customFlags, customArgs);
		getArguments(args);
		parseArguments();
	}

	/**
	 * Options of the calling tool: flags alone, and options that take a value.
	 */
	public void setCustom(Set flags, Set args)
	{
		customFlags = flags != null ? flags : new HashSet();
		customArgs = args != null ? args : new HashSet();
	}

	/**
	 * Whether -batch is an option.
	 */
	public void setUseBatch(boolean useBatch)
	{
		// Takes effect only before parseArguments. The constructors that take args parse at once,
		// with -batch enabled.
		this.useBatch = useBatch;
	}

	public void getArguments(String[] args)
	{
		this.args = args;
	}

	/**
	 * Reads the arguments and starts the services.
	 */
	public void parseArguments()
	{
		// Each call makes a new Stage and resets webroot, but files and saved options are not
		// cleared.
		stage = new Stage();
		webroot = System.getProperty("user.dir");
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			// Caller flags and options are tested before the built-in ones, so a caller set that
			// contains a built-in name such as "-o" takes it over. A repeated option keeps its
			// last value.
			if (customFlags.contains(arg))
				savedCustomFlags.put(arg, Boolean.TRUE);
			else if (customArgs.contains(arg))
				savedCustomArgs.put(arg, value(i++));
			else if (WEBROOT.equals(arg))
				webroot = value(i++);
			else if (CONFIGURATION.equals(arg))
				configuration = value(i++);
			else if (OUTPUT.equals(arg))
				outputFileName = value(i++);
			else if (PROXY_URL.equals(arg))
				proxyUrl = value(i++);
			else if (GATEWAY_URL.equals(arg))
				gatewayUrl = value(i++);
			else if (ENCODING.equals(arg))
				stage.encoding = value(i++);
			else if (DEBUG.equals(arg))
				stage.debug = true;
			else if (PROFILE.equals(arg))
				stage.profile = true;
			else if (KEEP_GENERATED_AS.equals(arg))
				stage.keepGeneratedAs = true;
			else if (NO_OPTIMIZE.equals(arg))
				stage.optimize = false;
			else if (useBatch && BATCH.equals(arg))
				batch = true;
			else if (arg.startsWith("-"))
				throw new IllegalArgumentException("unknown option " + arg);
			else
				files.add(arg);
		}
		// maxFiles -1 means no upper bound. Any count below minFiles reports "no file given", even
		// when some files were given.
		if (files.size() < minFiles || (maxFiles >= 0 && files.size() > maxFiles))
			throw new IllegalArgumentException(files.size() < minFiles ? "no file given" : "too many files");

		// A relative -webroot is taken against the current folder. The canonical root is installed
		// for this thread and handed to the services with a trailing separator, with WEB-INF/flex
		// under it.
		webroot = FileUtils.canonicalPath(new File(webroot));
		PathResolver.setThreadLocalPathResolver(new PathResolver(webroot));
		ToolServiceImpl services = new ToolServiceImpl();
		services.init(webroot + File.separator, webroot + File.separator + "WEB-INF" + File.separator + "flex",
					  configuration, "error");
		try
		{
			services.start();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("cannot start from " + configuration + ": " + e.getMessage());
		}
		stage.config = ServiceFactory.getConfigurator();
		MxmlCompilerConfiguration mc = stage.config.getMxmlCompilerConfiguration();
		// An -encoding option wins, and the configured encoding is used only without it.
		if (stage.encoding == null)
			stage.encoding = mc.getActionscriptFileEncoding();
		stage.globalCssUrl = mc.getGlobalCssUrl();
		stage.optimizeForSpeed = mc.isOptimizeForSpeed();
		stage.useMovieClipSprite = mc.useMovieClipSprite();
		stage.disableRegisterAllocation = mc.isRegisterAllocationDisabled();
		stage.preferSource = mc.isPreferSource();

		// the web service and HTTP proxy and the remote object gateway: the option, else the
		// configured URL
		ProxyConfiguration ws = stage.config.getWebServiceProxyConfiguration();
		ProxyConfiguration http = stage.config.getHttpServiceProxyConfiguration();
		RemoteObjectsConfiguration ro = stage.config.getRemoteObjectsConfiguration();
		// One -proxyurl replaces both the plain and the HTTPS URL of both proxies, and -gatewayurl
		// does the same for the gateway. The allow-override settings always come from the
		// configuration.
		stage.wsProxyUrl = proxyUrl != null ? proxyUrl : ws.getUrl();
		stage.wsProxyHttpsUrl = proxyUrl != null ? proxyUrl : ws.getHttpsUrl();
		stage.wsAllowUrlOverride = ws.isAllowUrlOverride();
		stage.httpProxyUrl = proxyUrl != null ? proxyUrl : http.getUrl();
		stage.httpProxyHttpsUrl = proxyUrl != null ? proxyUrl : http.getHttpsUrl();
		stage.httpAllowUrlOverride = http.isAllowUrlOverride();
		stage.gatewayUrl = gatewayUrl != null ? gatewayUrl : ro.getGatewayUrl();
		stage.gatewayHttpsUrl = gatewayUrl != null ? gatewayUrl : ro.getGatewayHttpsUrl();
		stage.remoteAllowUrlOverride = ro.isAllowUrlOverride();
	}

	/**
	 * i is the index of the option itself, and the value is the next argument whatever it looks
	 * like, so "-o -debug" sets the output to "-debug". Callers pass i++ so that the loop then
	 * skips the value. An option given as the last argument throws.
	 */
	private String value(int i)
	{
		if (i + 1 >= args.length)
			throw new IllegalArgumentException(args[i] + " needs a value");
		return args[i + 1];
	}

	/**
	 * Makes the MxmlManager from the compiler configuration, with paths taken against the web
	 * root, and installs a thread PathResolver for the web root, with the first file's folder
	 * as the application folder.
	 */
	public MxmlManager setupManager(Stage stage, File firstFile)
	{
		// Precondition: parseArguments has run, so webroot is set and the services are started.
		// The first file's folder comes from its absolute path, so a relative file is taken
		// against the current folder, not the web root. This resolver replaces the one
		// parseArguments installed.
		PathResolver resolver = new PathResolver(webroot);
		resolver.setAppPath(firstFile.getAbsoluteFile().getParent());
		PathResolver.setThreadLocalPathResolver(resolver);

		Configurator cfg = ServiceFactory.getConfigurator();
		MxmlCompilerConfiguration mc = cfg.getMxmlCompilerConfiguration();
		FontConfiguration fc = cfg.getFontConfiguration();
		FontManager fm = FontManager.create(fc.getManagerClasses(), fc.getProperties());
		// FontManager.create can give null, and the manager is then built without a font manager.
		if (fm != null)
			fm.setLanguageRange(fc.getLanguageRanges());
		MxmlManager manager = new MxmlManager(resolve(mc.getActionscriptClasspath()), mc.getSystemClasses(),
											  resolve(mc.getLibPath()), resolve(mc.getDebugLibPath()),
											  mc.isPreferSource(), mc.isHeadlessServer(), fm, mc.getManifestMap(),
											  cfg.getDebuggingConfiguration().showOverrideWarnings(),
											  mc.isRegisterAllocationDisabled());
		manager.showDeprecationWarnings(cfg.getDebuggingConfiguration().showDeprecationWarnings());
		return manager;
	}

	/**
	 * Relative paths are taken against the web root.
	 */
	private String[] resolve(String[] paths)
	{
		// Null stays null. Entries are rewritten in the given array, which is then returned. For
		// example, "lib" under the web root /w becomes /w/lib.
		for (int i = 0; paths != null && i < paths.length; i++)
		{
			if (!new File(paths[i]).isAbsolute())
				paths[i] = new File(webroot, paths[i]).getPath();
		}
		return paths;
	}

	/**
	 * Prints the version when an argument asks for it.
	 */
	public static boolean checkVersion(String[] args)
	{
		// Every argument is scanned, option values included, so "-o -version" also prints the
		// version. Only the first match prints.
		for (int i = 0; i < args.length; i++)
		{
			if ("-version".equals(args[i]))
			{
				System.out.println(VersionInfo.buildMessage());
				return true;
			}
		}
		return false;
	}
}
