/*
 * Holds the settings and shared compiler state for one movie build, with every default set in
 * field initializers. needSwd and cacheEnabled derive their answers from the debug, profile and
 * cache flags. addAction collects scripts in the order they are given. copy builds a new Stage
 * that carries the settings. fullCopy additionally shares loaders and libraries and gives the copy
 * its own symbol tables.
 */
package flex.compiler;

import flex.compiler.reflect.CompositeResourceLoader;
import flex.compiler.reflect.SymbolTable;
import flex.server.j2ee.PluginProfile;
import flex.services.config.Configurator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public final class Stage
{
    public String description = "movie";
    public PluginProfile client = PluginProfile.getPluginProfile("Default Profile");
	public int width = 500;
	public int height = 375;
	public String widthPercent = "100%";
	public String heightPercent = "100%";
	public int color = 0x6f7777;
	public boolean accessible = false;
	public boolean debug = false;
	public String debugPassword = "";
	public boolean profile = false;
	public boolean optimize = true;
	public boolean optimizeForSpeed = true;
	public boolean useMovieClipSprite = false;
	public String contextRoot;
	public String localserver;
	public boolean secureRequest = false;
	public String globalCssUrl;
	public String wsProxyUrl;
	public String wsProxyHttpsUrl;
    public boolean wsAllowUrlOverride = false;
	public String httpProxyUrl;
	public String httpProxyHttpsUrl;
    public boolean httpAllowUrlOverride = false;
	public String gatewayUrl;
	public String gatewayHttpsUrl;
    public boolean remoteAllowUrlOverride = false;
    public boolean keepGeneratedAs = false;
    public boolean preferSource;
    public boolean keepGeneratedSwfs = true;
    public boolean showStacktrace;
    public boolean showBindingWarnings = true;
    public boolean showDeprecationWarnings = true;
    public boolean showAllWarnings = true;
    public boolean disableRegisterAllocation = false;
    public boolean createCompileReport = false;
    public boolean exportSwc = true;
	public CompilerPackageManager loader = null;
	public SymbolTable symtab = new SymbolTable();
	public SymbolTable output = new SymbolTable();
	/**
	 * Private, with a getter and setter, unlike most settings here; copy carries it over.
	 */
	private String networkCapturePort = null;
	public Configurator config = null;
	public boolean cacheSwos = true;
	public boolean cache = true;
	public long maxage = 1;

	private int frameRate = 24;

	/**
	 * Both limits are read from client once, when the Stage is built. client must stay declared
	 * above them, and assigning another client later leaves these values unchanged.
	 */
	private int scriptRecursionLimit = client.getScriptRecursionLimit();
	private int scriptTimeLimit = client.getScriptTimeLimit();

	public NamespaceResolver namespaces;
	public String className;
	public boolean usePreloader = true;
    public String preloaderClass = "mx.preloaders.DownloadProgressBar";
	public HashSet libs = new HashSet();
	public String theme = null;
	public LibraryLoader libraryLoader = null;
	public HashMap customComponents = new HashMap();
	public String htmlPageTitle;

	public MxmlLoader mxmlLoader;
	public MxmlManager manager = null;
	public Map includes = new HashMap();
	public HashMap importSymbols;
	public HashSet includeSymbols = new HashSet();
	public String encoding = null;
	public boolean noFaceless;
	public String themeRefPath;
	public int themeRefLine;
	public CompositeResourceLoader resourceLoader;

	public HashSet rslLoading = new HashSet();
	
	public boolean isLibrary = false;
	public boolean isMovieClip = false;
	public long swfSize = 0;

	public boolean needSwd()
	{
		return debug || profile;
	}

	public boolean cacheEnabled()
	{
		// Caching is off whenever needSwd is true. For example, cache=true with debug=true gives
		// false, and cache=true with debug and profile both off gives true.
		return cache && !needSwd();
	}

	public int getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(int frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getScriptRecursionLimit()
	{
		return scriptRecursionLimit;
	}

	public void setScriptRecursionLimit(int scriptRecursionLimit)
	{
		this.scriptRecursionLimit = scriptRecursionLimit;
	}

	public int getScriptTimeLimit()
	{
		return scriptTimeLimit;
	}

	public void setScriptTimeLimit(int scriptTimeLimit)
	{
		this.scriptTimeLimit = scriptTimeLimit;
	}

	public String getNetworkCapturePort()
	{
		return networkCapturePort;
	}

	public LinkedList doActionScriptList = null;

	public void addAction(String script)
	{
		// The list is created on the first addAction, so doActionScriptList stays null until then
		// and readers must allow for null.
		if (doActionScriptList == null)
		{
			doActionScriptList = new LinkedList();
		}
		doActionScriptList.add(script);
	}

	public void setNetworkCapturePort(String networkCapturePort)
	{
		this.networkCapturePort = networkCapturePort;
	}

	public Stage copy()
	{
		// Only settings are taken. client, config and manager are the same objects as in this
		// Stage. Fields not assigned here keep the defaults of a new Stage, among them
		// description, className, namespaces, loader, libs, the symbol tables and both script
		// limits.
		Stage copy = new Stage();
		copy.client = this.client;
		copy.frameRate = this.frameRate;
		copy.width = this.width;
		copy.height = this.height;
		copy.widthPercent = this.widthPercent;
		copy.heightPercent = this.heightPercent;
		copy.color = this.color;
		copy.accessible = this.accessible;
		copy.debug = this.debug;
		copy.profile = this.profile;
		copy.debugPassword = this.debugPassword;
		copy.profile = this.profile;
		copy.optimize = this.optimize;
		copy.optimizeForSpeed = this.optimizeForSpeed;
		copy.useMovieClipSprite = this.useMovieClipSprite;
		copy.contextRoot = this.contextRoot;
		copy.localserver = this.localserver;
		copy.secureRequest = this.secureRequest;
		copy.globalCssUrl = this.globalCssUrl;
		copy.wsProxyUrl = this.wsProxyUrl;
		copy.wsProxyHttpsUrl = this.wsProxyHttpsUrl;
		copy.wsAllowUrlOverride = this.wsAllowUrlOverride;
		copy.httpProxyUrl = this.httpProxyUrl;
		copy.httpProxyHttpsUrl = this.httpProxyHttpsUrl;
		copy.httpAllowUrlOverride = this.httpAllowUrlOverride;
		copy.gatewayUrl = this.gatewayUrl;
		copy.gatewayHttpsUrl = this.gatewayHttpsUrl;
		copy.remoteAllowUrlOverride = this.remoteAllowUrlOverride;
        copy.keepGeneratedAs = this.keepGeneratedAs;
		copy.keepGeneratedSwfs = this.keepGeneratedSwfs;
		copy.showBindingWarnings = this.showBindingWarnings;
        copy.showDeprecationWarnings = this.showDeprecationWarnings;
		copy.showAllWarnings = this.showAllWarnings;
		copy.disableRegisterAllocation = this.disableRegisterAllocation;
		copy.config = this.config;
		copy.networkCapturePort = this.networkCapturePort;
		copy.cache = this.cache;
		copy.maxage = this.maxage;
		copy.usePreloader = this.usePreloader;
    	copy.preloaderClass = this.preloaderClass;
		copy.manager = this.manager;
		copy.createCompileReport = this.createCompileReport;
		copy.cacheSwos = this.cacheSwos;
		copy.encoding = this.encoding;
		copy.isLibrary = this.isLibrary;
		copy.isMovieClip = this.isMovieClip;

		return copy;
	}

	public Stage fullCopy()
	{
		// Starts from copy, then shares loader, libs, libraryLoader and customComponents with this
		// Stage, so changes to those objects show up in both.
		Stage copy = this.copy();
		copy.loader = this.loader;
		copy.libs = this.libs;
		copy.libraryLoader = this.libraryLoader;
		copy.customComponents = this.customComponents;
		// includeSymbols gets its own set with the same elements, so symbols added to the copy
		// stay out of the original.
		copy.includeSymbols = new HashSet(this.includeSymbols);
		// The copy's symbol table begins with this Stage's definitions merged in, while output
		// begins as a new empty table.
		copy.symtab = new SymbolTable();
		copy.symtab.merge(this.symtab);
		copy.output = new SymbolTable();

		return copy;
	}
}
