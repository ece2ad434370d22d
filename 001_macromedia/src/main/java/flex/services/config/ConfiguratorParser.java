/*
 * Reads a configuration XML file with a validating, namespace-aware SAX parser and copies its
 * values into the configuration objects held by a Configurator. startElement and endElement turn
 * each hyphenated element name into a camel-case method name. By reflection they call the overload
 * taking Attributes when an element opens and the no-argument overload when it closes. Group
 * elements push a name onto a shared stack. Leaf elements reset a shared text buffer that
 * characters fills, and their closing handler parses it, then uses the stack top or a deeper entry
 * to pick which configuration receives the value. At end of document a default plugin profile is
 * registered and production mode switches debugging options off.
 */
package flex.services.config;

import flex.server.j2ee.PluginProfile;
import flex.services.ServiceFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import macromedia.util.Assert;
import macromedia.util.Trace;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An instance of this class is used for loading and parsing 
 * of the configuration xml file.  It makes use of a SAX 2.0
 * parser.  
 * 
 * This class uses reflection to try to match startElement and endElement
 * events to parsing method call backs. 
 * For each tag in the XML file, a startElement and an endElement 
 * method must be defined.  
 */
public class ConfiguratorParser extends DefaultHandler
{
	/**
	 * Keeps track of the element that is currently being parsed.
	 */
	private Stack stack = new Stack();

	/**
	 * Used to configure values parsed by this class. 
	 */
	private Configurator configurator;
	
	/**
	 * Config related methods that need to be invoked through reflection are in this class.
	 */
	private ConfiguratorHelper parserHelper;
	
	/**
	 * The path to the document that is being parsed.
	 */
	private String docPath;
	
	/**
	 * Used when calling back to the error handler methods. Keeps track 
	 * of the current location in the document.
	 */
	private Locator locator;

	/**
	 * Each time a "characters" event occurs we add the contents to this
	 * string buffer.  This allows collection of character data across
	 * multiple characters methods.  Note, multiple characters calls
	 * are normal for character data broken across entity types.   
	 */
	private StringBuffer text; 
	
	// The names of the various configuration file nodes that we are interested in.	
	private static String FLEX_CONFIG_GROUP = "flex-config";
	/**
	 * Group names are compared with equals against the stack, so the string pushed by a group
	 * handler must be the same one its children test with peek or isParentAtDepth.
	 */
	private static String DEBUGGING_GROUP = "debugging";
	private static String MXML_COMPILER_GROUP = "mxml-compiler";
	private static String ACTIONSCRIPT_CLASSPATH_GROUP = "actionscript-classpath";
	private static String LIBPATH_GROUP = "libpath-group";
	private static String DEBUG_LIBPATH_GROUP = "debug-libpath-group";
	private static String CACHE_GROUP = "cache";
	private static String FLASH_PLAYER_GROUP = "flash_player";
	private static String WEB_SERVICE_PROXY_GROUP = "web-service-proxy";
	private static String HTTP_SERVICE_PROXY_GROUP = "http-service-proxy";
	private static String REMOTE_OBJECTS_GROUP = "remote-objects";
	private static String LOGGING_GROUP = "logging";
	private static String CONSOLE_GROUP = "console";
	private static String FILE_GROUP = "file";
	private static String EVENT_GROUP = "event";
	private static String SERVICE_GROUP = "service";
	private static String NAMED_OBJECTS_GROUP = "named-objects";
	private static String OBJECT_GROUP = "object";
	private static String ROLES_GROUP = "roles";
	private static String ENDPOINTS_GROUP = "endpoints";
	private static String EXTERNAL_PROXY_GROUP = "external-proxy";
	private static String WHITELIST_GROUP = "whitelist";
	private static String UNNAMED_GROUP = "unnamed";
	private static String NAMED_GROUP = "named";
	private static String FONTS_GROUP = "fonts";
	private static String MANAGERS_GROUP = "managers";
	private static String LANGUAGES_GROUP = "languages";
	private static String LANGUAGE_RANGE_GROUP = "language-range";
	
	/**
	 * Unlike the other group names, these two mark the namespaces list and a single namespace
	 * entry, whose uri attribute is paired with the manifest text inside it.
	 */
	private static String NAMESPACE="namespace";
	private static String NAMESPACES="namespaces";
	
	/**
	 * Holds the uri attribute of the most recently opened namespace element, read by the manifest
	 * end handler; a namespace without a uri attribute sets it to null, since the SAX Attributes
	 * lookup returns null for an absent name.
	 */
	private String uri="unknown";
	

    
	/**
	 * Each time a new 'service' tag is encountered we create a ServiceConfiguration and use this
	 * as the active instance until its end tag is encountered.
	 */
	ServiceConfiguration currentService;
    /**
     * Each time a new 'object' tag is encountered we create an ObjectConfiguration and use this
     * as the active instance until its end tag is encountered.
     */
    ObjectConfiguration currentObject;
    /**
     * Keep track of the list of font managers that have been defined.
     */
    ArrayList fontManagers = null;
    /**
     * Used to cache the language range and specific language each time the language-range tag is 
     * processed.
     */
    String[] currentLanguageRange = new String[2];
	
	/**
	 * The Configurator is kept and filled in by the end handlers; the chosen helper later supplies
	 * the schema file name and decides whether console and event elements are accepted.
	 */
	public ConfiguratorParser(Configurator configurator)
	{
        this.configurator = configurator;
        // Any value of this system property, even an empty one, selects the .NET helper; only an
        // unset property selects the Java helper.
        if (System.getProperty("flex.platform.CLR") != null)
		{
			this.parserHelper = new NetConfiguratorHelper();
		}
		else
		{
			this.parserHelper = new JavaConfiguratorHelper();
		}
	}
	
	/**
	 * Parameter list used to look up start handlers, so a start handler must be public and take
	 * exactly one Attributes argument to be found.
	 */
	private static Class attribArr[] = {Attributes.class};
	
	/**
	 * 
	 * Each of the following methods correspond to methods that will be invoked through
	 * reflection when a startElement or an endElement event is received by the 
	 * xml parser. 
	 */
	
	///////////////////
	// Start of custom start/end methods
	///////////////////

	/**
	 * #######################################################################################################
	 *                 Configuration Beans
	 * #######################################################################################################
	 */	
	 
	///////////////////
	// flexConfig
	///////////////////
	public void flexConfig(Attributes attributes) 
	{
		// Pushed at the root and popped by the matching end handler, so the stack is empty again
		// when the document ends.
		stack.push(FLEX_CONFIG_GROUP);
	}
	
	public void flexConfig() 
	{
		stack.pop();
	}
    
    ///////////////////
    // productionMode
    ///////////////////
    public void productionMode(Attributes attributes) 
    {
        // A fresh buffer per element keeps text from an earlier element out of this value, because
        // characters appends to whatever buffer is current.
        text = new StringBuffer();
    }
    
    public void productionMode() 
    {
        if (text != null)
        {
            // Boolean.valueOf yields true only for "true" in any letter case; for example "TRUE"
            // gives true while "yes", "1" or empty text gives false.
            boolean productionMode = Boolean.valueOf(text.toString()).booleanValue();  
            configurator.getApplicationConfiguration().setProductionMode(productionMode);
        }
    }
	
	///////////////////
	// debugging
	///////////////////
	public void debugging(Attributes attributes) 
	{
		// Marks the debugging section; its children do not check the stack, so the same value
		// elements would be accepted elsewhere too.
		stack.push(DEBUGGING_GROUP);
	}

	public void debugging() 
	{
		stack.pop();
	}

	///////////////////
	// process-debug-query-params
	///////////////////
	public void processDebugQueryParams(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void processDebugQueryParams() 
	{
		// text is null only until the first element that creates a buffer has opened, since no
		// handler ever sets it back to null.
		if (text != null)
		{
			boolean process = Boolean.valueOf(text.toString()).booleanValue();  
			configurator.getDebuggingConfiguration().setProcessDebugQueryParams(process);
		}
	}

	///////////////////
	// generate-debug-swfs
	///////////////////
	public void generateDebugSwfs(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void generateDebugSwfs() 
	{
		if (text != null)
		{
			boolean generate = Boolean.valueOf(text.toString()).booleanValue();  
			configurator.getDebuggingConfiguration().setGenerateDebugSwfs(generate);
		}
	}

	///////////////////
	// generate-profile-swfs
	///////////////////
	public void generateProfileSwfs(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void generateProfileSwfs() 
	{
		// Relies on the start handler having created the buffer; an empty element gives false
		// through Boolean.valueOf.
		boolean profile = Boolean.valueOf(text.toString()).booleanValue();  
		configurator.getDebuggingConfiguration().setGenerateProfileSwfs(profile);
	}

	///////////////////
	// keep-generated-as
	///////////////////
	public void keepGeneratedAs(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void keepGeneratedAs() 
	{
		boolean generate = Boolean.valueOf(text.toString()).booleanValue();	
		configurator.getDebuggingConfiguration().setKeepGeneratedAs(generate);
	}

	///////////////////
	// keep-generated-swfs
	///////////////////
	public void keepGeneratedSwfs(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void keepGeneratedSwfs() 
	{
		boolean generate = Boolean.valueOf(text.toString()).booleanValue();	
		configurator.getDebuggingConfiguration().setKeepGeneratedSwfs(generate);
	}

	///////////////////
	// web-service-proxy-debug
	///////////////////
	public void webServiceProxyDebug(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void webServiceProxyDebug() 
	{
		boolean debug = Boolean.valueOf(text.toString()).booleanValue();  
		configurator.getDebuggingConfiguration().setWebServiceProxyDebug(debug);
	}

	///////////////////
	// http-service-proxy-debug
	///////////////////
	public void httpServiceProxyDebug(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void httpServiceProxyDebug() 
	{
		boolean debug = Boolean.valueOf(text.toString()).booleanValue();  
		configurator.getDebuggingConfiguration().setHttpServiceProxyDebug(debug);
	}


	///////////////////
	// remote-objects-debug
	///////////////////
	public void remoteObjectsDebug(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void remoteObjectsDebug() 
	{
		boolean debug = Boolean.valueOf(text.toString()).booleanValue();  
		configurator.getDebuggingConfiguration().setRemoteObjectsDebug(debug);
	}

	///////////////////
	// show-stacktraces-in-browser
	///////////////////
	public void showStacktracesInBrowser(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void showStacktracesInBrowser() 
	{
		if (text != null)
		{
			boolean stacktrace = Boolean.valueOf(text.toString()).booleanValue();  
			configurator.getDebuggingConfiguration().setShowStacktrace(stacktrace);
		}
	}

	///////////////////
	// show-source-in-compiler-errors
	///////////////////
	public void showSourceInCompilerErrors(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void showSourceInCompilerErrors() 
	{
		boolean show = Boolean.valueOf(text.toString()).booleanValue();  
		configurator.getDebuggingConfiguration().setShowSourceInCompilerErrors(show);
	}

	///////////////////
	// log-compiler-errors
	///////////////////
	public void logCompilerErrors(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void logCompilerErrors() 
	{
		boolean log = Boolean.valueOf(text.toString()).booleanValue();  
		configurator.getDebuggingConfiguration().setLogCompilerErrors(log);
	}

	///////////////////
	// create-compile-report
	///////////////////
	public void createCompileReport(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void createCompileReport() 
	{
		boolean report = Boolean.valueOf(text.toString()).booleanValue();  
		configurator.getDebuggingConfiguration().setCreateCompileReport(report);
	}

	/**
	 * #######################################################################################################
	 *                 MXML Compiler Configuration
	 * #######################################################################################################
	 */	
	 
	///////////////////
	// compiler
	///////////////////
	public void compiler(Attributes attributes) 
	{
		// Children such as accessible, optimize and global-css-url accept their value only while
		// this group is directly on top of the stack.
		stack.push(MXML_COMPILER_GROUP);
	}
	
	public void compiler() 
	{
		stack.pop();
	}

	///////////////////
	// lib-path
	///////////////////
	public void libPath(Attributes attributes) 
	{
        // Path elements read while this is on top go to the library path list rather than the
        // classpath.
        stack.push(LIBPATH_GROUP);
	}
	
	public void libPath() 
	{
        // A matching pop only if the group is still on top; a child that pushed a group and never
        // popped it leaves a different name here and the assertion helper receives false.
        if (stack.peek().equals(LIBPATH_GROUP))
        {
            stack.pop();
        }
        else
        {
            Assert.testAssertion(false);
        }
	}

	///////////////////
	// debug-lib-path
	///////////////////
	public void debugLibPath(Attributes attributes) 
	{
		// Resetting here is not what collects the paths: each path-element child opens its own
		// buffer before its text arrives.
		text = new StringBuffer();
        stack.push(DEBUG_LIBPATH_GROUP);
	}
	
	public void debugLibPath() 
	{
        if (stack.peek().equals(DEBUG_LIBPATH_GROUP))
        {
            stack.pop();
        }
        else
        {
            Assert.testAssertion(false);
        }
	}

	///////////////////
	// accessible	
	///////////////////
	public void accessible(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void accessible() 
	{
		// The value is applied only when accessible sits directly inside compiler; any other
		// parent sends false to the assertion helper instead.
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			boolean accessible = Boolean.valueOf(text.toString()).booleanValue();  
			configurator.getMxmlCompilerConfiguration().setAccessible(accessible);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
    ///////////////////
    // namespaces
    ///////////////////
    public void namespaces(Attributes attributes) 
    {
        // Opens the list that namespace entries must sit in; namespace checks for this name before
        // it pushes its own.
        stack.push(NAMESPACES);
    }
    
    public void namespaces() 
    {
        if (stack.peek().equals(NAMESPACES))
        {
            stack.pop();
        }
        else
        {
            Assert.testAssertion(false);
        }
    }

    ///////////////////
    // namespace    
    ///////////////////
    public void namespace(Attributes attributes) 
    {
        // A namespace directly inside namespaces pushes its own marker and records its uri so that
        // a manifest child can be paired with it.
        if (stack.peek().equals(NAMESPACES))
        {
            stack.push(NAMESPACE);
            
            uri=attributes.getValue("uri");
        }
        else
        {
            Assert.testAssertion(false);
        }
    }
    public void namespace() 
    {
        // Pops only when the namespace marker is on top; otherwise the stack is left as it is and
        // no assertion is raised.
        if (stack.peek().equals(NAMESPACE))
        {
            stack.pop();
        }
    }  
    
    ///////////////////
    // manifest 
    ///////////////////
    public void manifest(Attributes attributes) 
    {
        text = new StringBuffer();
    }
    
    public void manifest() 
    {
        // Only a manifest directly inside namespace is stored; for example namespace uri "u"
        // holding manifest "m.xml" calls addManifest("u", "m.xml"), while a manifest elsewhere is
        // dropped silently.
        if (stack.peek().equals(NAMESPACE))
        {
            configurator.getMxmlCompilerConfiguration().addManifest(uri,text.toString());
            
        }
    }
    
	///////////////////
	// global-css-url
	///////////////////
	public void globalCssUrl(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void globalCssUrl() 
	{
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			// The URL text is passed on exactly as collected, with each character chunk already
			// trimmed by characters.
			configurator.getMxmlCompilerConfiguration().setGlobalCssUrl(text.toString());
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
    ///////////////////
    // debug-swf-password
    ///////////////////
    public void debugSwfPassword(Attributes attributes) 
    {
        text = new StringBuffer();
    }

    public void debugSwfPassword() 
    {
        if (stack.peek().equals(MXML_COMPILER_GROUP))
        {
            configurator.getMxmlCompilerConfiguration().setDebugSwfPassword(text.toString());
        }
        else
        {
            Assert.testAssertion(false);
        }
    }
	
	///////////////////
	// optimize
	///////////////////
	public void optimize(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void optimize() 
	{
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			// Same rule as the other flags: only "true" in any case turns the option on.
			boolean b = Boolean.valueOf(text.toString()).booleanValue();	
			configurator.getMxmlCompilerConfiguration().setOptimize(b);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
	
	///////////////////
	// optimize-for-speed
	///////////////////
	public void optimizeForSpeed(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void optimizeForSpeed() 
	{
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			boolean b = Boolean.valueOf(text.toString()).booleanValue();	
			configurator.getMxmlCompilerConfiguration().setOptimizeForSpeed(b);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
	///////////////////
	// actionscript-file-encoding
	///////////////////
	public void actionscriptFileEncoding(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void actionscriptFileEncoding() 
	{
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			String fileEncoding = text.toString();
			// An empty element is skipped, so the compiler configuration keeps whatever encoding
			// it already held instead of receiving an empty name.
			if (fileEncoding.length() != 0)
			{
				configurator.getMxmlCompilerConfiguration().setActionscriptFileEncoding(fileEncoding);
			}
		}
		else
		{
			Assert.testAssertion(false);
		}
	}

	///////////////////
	// use-movie-clip-sprite
	///////////////////
	public void useMovieClipSprite(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void useMovieClipSprite() 
	{
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			boolean b = Boolean.valueOf(text.toString()).booleanValue();	
			configurator.getMxmlCompilerConfiguration().setUseMovieClipSprite(b);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
	///////////////////
	// show-binding-warnings
	///////////////////
	public void showBindingWarnings(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void showBindingWarnings() 
	{
		// Although listed among compiler settings, the warning flags go to the debugging
		// configuration and are not tied to any stack group.
		boolean showBindingWarnings = Boolean.valueOf(text.toString()).booleanValue();	
		configurator.getDebuggingConfiguration().setShowBindingWarnings(showBindingWarnings);
	}
	

	///////////////////
	// show-override-warnings
	///////////////////
	public void showOverrideWarnings(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void showOverrideWarnings() 
	{
		boolean showOverrideWarnings = Boolean.valueOf(text.toString()).booleanValue();	
		configurator.getDebuggingConfiguration().setShowOverrideWarnings(showOverrideWarnings);
	}
	
	///////////////////
	// showDeprecationWarnings
	///////////////////
	public void showDeprecationWarnings(Attributes attributes)
	{
		text = new StringBuffer();
	}
	
	public void showDeprecationWarnings()
	{
		boolean showDeprecationWarnings = Boolean.valueOf(text.toString()).booleanValue();
		configurator.getDebuggingConfiguration().setShowDeprecationWarnings(showDeprecationWarnings);
	}


	///////////////////
	// show-all-warnings
	///////////////////
	public void showAllWarnings(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void showAllWarnings() 
	{
		boolean showAllWarnings = Boolean.valueOf(text.toString()).booleanValue();	
		configurator.getDebuggingConfiguration().setShowAllWarnings(showAllWarnings);
	}

	///////////////////
	// prefer-source
	///////////////////
	public void preferSource(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void preferSource() 
	{
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			boolean preferSource = Boolean.valueOf(text.toString()).booleanValue();	
			configurator.getMxmlCompilerConfiguration().setPreferSource(preferSource);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
    ///////////////////
    // disable-register-allocation
    ///////////////////
    public void disableRegisterAllocation(Attributes attributes) 
    {
        text = new StringBuffer();
    }

    public void disableRegisterAllocation() 
    {
        if (stack.peek().equals(MXML_COMPILER_GROUP))
        {
            boolean disable = Boolean.valueOf(text.toString()).booleanValue();  
            configurator.getMxmlCompilerConfiguration().setDisableRegisterAllocation(disable);
        }
        else
        {
            Assert.testAssertion(false);
        }
    }
    
	///////////////////
	// headless-server
	///////////////////
	public void headlessServer(Attributes attributes) 
	{
		text = new StringBuffer();
	}

	public void headlessServer() 
	{
		if (stack.peek().equals(MXML_COMPILER_GROUP))
		{
			boolean headlessServer = Boolean.valueOf(text.toString()).booleanValue();	
			configurator.getMxmlCompilerConfiguration().setHeadlessServer(headlessServer);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
	///////////////////
	// actionscript-classpath
	///////////////////
	public void actionscriptClasspath(Attributes attributes) 
	{
		// Path elements read while this is on top go to the ActionScript classpath.
		stack.push(ACTIONSCRIPT_CLASSPATH_GROUP);
	}
	
	public void actionscriptClasspath() 
	{
		stack.pop();
	}

    ///////////////////
    // system-classes
    ///////////////////
    public void systemClasses(Attributes attributes) 
    {
        text = new StringBuffer();
    }
    
    public void systemClasses() 
    {
        // Stored with no stack check, so the element is accepted under any parent.
        configurator.getMxmlCompilerConfiguration().setSystemClasses(text.toString());
    }

	///////////////////
	// path-element
	///////////////////
	public void pathElement(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void pathElement() 
	{
		// The group on top picks the list: for example a path-element directly inside lib-path
		// calls addLibPathElement, inside debug-lib-path addDebugLibPathElement, and inside
		// actionscript-classpath addActionscriptPathElement.
		if (stack.peek().equals(ACTIONSCRIPT_CLASSPATH_GROUP))
		{
			configurator.getMxmlCompilerConfiguration().addActionscriptPathElement(text.toString());
		}
        else if (stack.peek().equals(LIBPATH_GROUP))
        {
            configurator.getMxmlCompilerConfiguration().addLibPathElement(text.toString());
        }
        else if (stack.peek().equals(DEBUG_LIBPATH_GROUP))
        {
            configurator.getMxmlCompilerConfiguration().addDebugLibPathElement(text.toString());
        }
		else
		{
			Assert.testAssertion(false);
		}
	}

	/**
	 * #######################################################################################################
	 *                 Cache Configuration
	 * #######################################################################################################
	 */	
	 
	///////////////////
	// cache
	///////////////////
	public void cache(Attributes attributes) 
	{
		// Children such as cache-swos, content-size and http-maximum-age accept values only while
		// this group is on top.
		stack.push(CACHE_GROUP);
	}
	
	public void cache() 
	{
		stack.pop();
	}

	///////////////////
	// cache-swos
	///////////////////
	public void cacheSwos(Attributes attributes) 
	{
		text = new StringBuffer();		
	}
	
	public void cacheSwos() 
	{
		if (stack.peek().equals(CACHE_GROUP))
		{
			boolean cacheSwos = Boolean.valueOf(text.toString()).booleanValue();  
			configurator.getCacheConfiguration().setCacheSwos(cacheSwos);
		}
		else
		{
			// Unlike most checks here, this one passes a message that names the element's expected
			// parent.
			Assert.testAssertion(false, "use-swos only expected as part of cache group");
		}		
	}
	

	///////////////
	// enable for loggers
	///////////////
	public void enable(Attributes attributes) 
	{
		text = new StringBuffer();
		
	}
	public void enable() 
	{
		// The stack holds only Strings pushed by these handlers, so the cast always succeeds; peek
		// on an empty stack would throw EmptyStackException before any dispatch.
		String peek = (String)stack.peek();
		// Parsed before dispatch, so the same true/false rule applies to every logger and to the
		// flash player.
		boolean enable = Boolean.valueOf(text.toString()).booleanValue();  
		
		// The enclosing group decides which enable flag is set: for example enable inside file
		// calls setFileEnable, inside flash-player it calls setEnable on the flash player
		// configuration.
		if (peek.equals(CONSOLE_GROUP))
		{
			configurator.getLoggingConfiguration().setConsoleEnable(enable);
		}
		else if (peek.equals(FILE_GROUP))
		{
			configurator.getLoggingConfiguration().setFileEnable(enable);
		}
		else if (peek.equals(EVENT_GROUP))
		{
			configurator.getLoggingConfiguration().setEventEnable(enable);
		}
		else if (peek.equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setEnable(enable);
		}
		else
		{	
			Assert.testAssertion(false);
		}		
	}

    ///////////////
    // use policy for proxy
    ///////////////
   	public void proxyUsePolicy(Attributes attributes) 
   	{
   		text = new StringBuffer();
   	}
    public void proxyUsePolicy() 
    {
   		// The policy is kept as raw text and is not validated here.
   		String peek = (String)stack.peek();
   		String usePolicy = text.toString();
   		
   		if (peek.equals(WEB_SERVICE_PROXY_GROUP))
   		{
   			configurator.getWebServiceProxyConfiguration().setUsePolicy(usePolicy);
   		}
   		else if (peek.equals(HTTP_SERVICE_PROXY_GROUP))
        {
            configurator.getHttpServiceProxyConfiguration().setUsePolicy(usePolicy);
        }
   		else
   		{	
   			Assert.testAssertion(false);
   		}       
    }
    
	///////////////
	// content size
	///////////////
	public void contentSize(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void contentSize() 
	{
		if (stack.peek().equals(CACHE_GROUP))
		{
			// Integer.valueOf throws NumberFormatException on empty or non-numeric text;
			// endElement turns that into a fatal SAXParseException, which parse reports as an
			// InvalidConfigurationException with the line number.
			int size = Integer.valueOf(text.toString()).intValue();	
			configurator.getCacheConfiguration().setContentSize(size);
		}
		else
		{
			Assert.testAssertion(false);
		}		
	}
	
	///////////////
	// mxml size
	///////////////
	public void mxmlSize(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void mxmlSize() 
	{
		if (stack.peek().equals(CACHE_GROUP))
		{
			int size = Integer.valueOf(text.toString()).intValue();	
			configurator.getCacheConfiguration().setMxmlSize(size);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
	///////////////////
	// http-maximum-age
	///////////////////
	public void httpMaximumAge(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void httpMaximumAge() 
	{
		if (stack.peek().equals(CACHE_GROUP))
		{
			int httpMaximumAge = Integer.valueOf(text.toString()).intValue();	
			configurator.getCacheConfiguration().setHttpMaximumAge(httpMaximumAge);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
	///////////////////
	// file-watcher-interval
	///////////////////
	public void fileWatcherInterval(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void fileWatcherInterval() 
	{
		if (stack.peek().equals(CACHE_GROUP))
		{
			int fileWatcherInterval = Integer.valueOf(text.toString()).intValue();	
			configurator.getCacheConfiguration().setFileWatcherInterval(fileWatcherInterval);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}

	/**
	 * #######################################################################################################
	 *                 Flash Player Configuration
	 * #######################################################################################################
	 */	
			
	///////////////////
	// flash-player
	///////////////////
	public void flashPlayer(Attributes attributes) 
	{
		stack.push(FLASH_PLAYER_GROUP);
	}
	
	public void flashPlayer() 
	{
		stack.pop();
	}

	///////////////////
	// required-version
	///////////////////
	public void requiredVersion(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void requiredVersion() 
	{
		// The number is parsed before the parent check, so a non-numeric value fails as a parse
		// error even when the element sits outside flash-player.
		int requiredVersion = Integer.valueOf(text.toString()).intValue();	
		
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setRequiredVersion(requiredVersion);
		}
		else
		{
			Assert.testAssertion(false, "required-version only allowed as child of flash-player");
		}
	}

	///////////////////
	// required-major-revision
	///////////////////
	public void requiredMajorRevision(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void requiredMajorRevision() 
	{
		int requiredMajorVersion = Integer.valueOf(text.toString()).intValue();	
		
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setRequiredMajorRevision(requiredMajorVersion);
		}
		else
		{
			Assert.testAssertion(false, "required-major-revision only allowed as child of flash-player");
		}
	}

	///////////////////
	// required-minor-revision
	///////////////////
	public void requiredMinorRevision(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void requiredMinorRevision() 
	{
		int requiredMinorVersion = Integer.valueOf(text.toString()).intValue();	
		
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setRequiredMinorRevision(requiredMinorVersion);
		}
		else
		{
			Assert.testAssertion(false, "required-minor-revision only allowed as child of flash-player");
		}
	}
	
	///////////////////
	// windows-auto-install
	///////////////////
	public void windowsAutoInstall(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void windowsAutoInstall() 
	{
		boolean windowsAutoInstall = Boolean.valueOf(text.toString()).booleanValue();	
		
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setWindowsAutoInstall(windowsAutoInstall);
		}
		else
		{
			Assert.testAssertion(false, "windows-auto-install only allowed as child of flash-player");
		}
	}
    
	///////////////////
	// Download url
	///////////////////
	public void downloadUrl(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void downloadUrl() 
	{
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			// The download URL settings below follow one pattern: raw text stored on the flash
			// player configuration, accepted only directly under flash-player.
			configurator.getFlashPlayerConfiguration().setDownloadUrl(text.toString());
		}
		else
		{
			Assert.testAssertion(false, "download-url only allowed as child of flash-player");
		}
	}

	///////////////////
	// Download Https url
	///////////////////
	public void downloadHttpsUrl(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void downloadHttpsUrl() 
	{
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setDownloadHttpsUrl(text.toString());
		}
		else
		{
			Assert.testAssertion(false, "download-https-url only allowed as child of flash-player");
		}
	}
	
	///////////////////
	// ActiveX Download url
	///////////////////
	public void activexDownloadUrl(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void activexDownloadUrl() 
	{
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setActivexDownloadUrl(text.toString());
		}
		else
		{
			Assert.testAssertion(false, "activex-download-url only allowed as child of flash-player");
		}
	}
	
	///////////////////
	// ActiveX Https Download url
	///////////////////
	public void activexDownloadHttpsUrl(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void activexDownloadHttpsUrl() 
	{
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setActivexDownloadHttpsUrl(text.toString());
		}
		else
		{
			Assert.testAssertion(false, "activex-download-https-url only allowed as child of flash-player");
		}
	}
	
	///////////////////
	// Plugin Download url
	///////////////////
	public void pluginDownloadUrl(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void pluginDownloadUrl() 
	{
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setPluginDownloadUrl(text.toString());
		}
		else
		{
			Assert.testAssertion(false, "plugin-download-url only allowed as child of flash-player");
		}
	}
	
	///////////////////
	// Plugin Https Download url
	///////////////////
	public void pluginDownloadHttpsUrl(Attributes attributes)
	{
		text = new StringBuffer();
	}
	
	public void pluginDownloadHttpsUrl() 
	{
		if (stack.peek().equals(FLASH_PLAYER_GROUP))
		{
			configurator.getFlashPlayerConfiguration().setPluginDownloadHttpsUrl(text.toString());
		}
		else
		{
			Assert.testAssertion(false, "plugin-download-https-url only allowed as child of flash-player");
		}
	}

	/**
	 * #######################################################################################################
	 *                 Flash Proxy Service Configurations
	 * #######################################################################################################
	 */			
	///////////////
	// web-service-proxy
	///////////////
	public void webServiceProxy(Attributes attributes) 
	{
		// Pushed here and popped by the no-argument webServiceProxy handler further down, which
		// endElement calls when the element closes.
		stack.push(WEB_SERVICE_PROXY_GROUP);
	}
	///////////////
	// http-service-proxy
	///////////////
	public void httpServiceProxy(Attributes attributes) 
	{
		// Its matching pop is the no-argument httpServiceProxy handler, defined next to the web
		// service one.
		stack.push(HTTP_SERVICE_PROXY_GROUP);
	}
    ///////////////
    // url
    ///////////////
    public void url(Attributes attributes) 
    {
        text = new StringBuffer();      
    }
    public void url() 
    {
        // Four placements are told apart: directly under a proxy sets that proxy's URL, under an
        // unnamed whitelist entry adds a whitelist URL, and under an HTTP service sets that
        // service's URL.
        if (stack.peek().equals(WEB_SERVICE_PROXY_GROUP))
        {
            configurator.getWebServiceProxyConfiguration().setUrl(text.toString());
        }
        else if (stack.peek().equals(HTTP_SERVICE_PROXY_GROUP))
        {
            configurator.getHttpServiceProxyConfiguration().setUrl(text.toString());
        }
        else if (stack.peek().equals(UNNAMED_GROUP))
        {
            // With the stack as [web-service-proxy, whitelist, unnamed], the third entry from the
            // top is the proxy; if neither proxy matches, the URL is dropped without an assertion.
            if (isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 3))
                configurator.getWebServiceProxyConfiguration().addWhitelistURL(text.toString());
            else if (isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 3))
                configurator.getHttpServiceProxyConfiguration().addWhitelistURL(text.toString());
        }
        else if (stack.peek().equals(SERVICE_GROUP) && isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 4))
        {
            ((HttpServiceConfiguration)currentService).setUrl(text.toString());
        }
        else
        {
            Assert.testAssertion(false);
        }        
    }
    ///////////////
    // https-url
    ///////////////
    public void httpsUrl(Attributes attributes) 
    {
        text = new StringBuffer();      
    }
    public void httpsUrl() 
    {
        // Same as url but only for the secure address, accepted only directly inside one of the
        // two proxy groups.
        if (stack.peek().equals(WEB_SERVICE_PROXY_GROUP))
        {
            configurator.getWebServiceProxyConfiguration().setHttpsUrl(text.toString());
        }
        else if (stack.peek().equals(HTTP_SERVICE_PROXY_GROUP))
        {
            configurator.getHttpServiceProxyConfiguration().setHttpsUrl(text.toString());
        }
        else
        {
            Assert.testAssertion(false);
        }        
    }
    
	/**
	 *  Method checks whether parent of the current node is an expected parent element
	 */
	private boolean isParentAtDepth(String parentGroup, int checkDepth)
	{
		// Depth counts from the top of the stack, with 1 being the top itself, so a depth below 1
		// has no meaning.
		Assert.testAssertion(checkDepth>0, "depth of parent must be > 0");
		boolean exists = false;
		// For example with stack [flex-config, web-service-proxy, whitelist, unnamed] and depth 3,
		// the index is 4 - 3 = 1, which holds web-service-proxy.
		int stackPosition = stack.size()-checkDepth;
		// A stack shorter than the requested depth gives a negative index and the answer false,
		// instead of an index exception.
		if(stackPosition >= 0)
		{
			String stackElement = (String)stack.get(stackPosition);
			if (stackElement != null)
			{
				if (stackElement.equals(parentGroup) == true)
				{
					exists = true;
				}
			}			
		}
		return exists;
	}

	/**
	 * #######################################################################################################
	 *                 Remote Objects Configurations 
	 * #######################################################################################################
	 */			
	///////////////
	// gateway url
	///////////////
	public void amfGateway(Attributes attributes) 
	{
		text = new StringBuffer();		
	}
	public void amfGateway() 
	{
		// Stored only directly under remote-objects; elsewhere the value is dropped with no
		// assertion.
		if (stack.peek().equals(REMOTE_OBJECTS_GROUP))
		{
			configurator.getRemoteObjectsConfiguration().setGatewayUrl(text.toString());
		}
	}

	///////////////
	// gateway https url
	///////////////
	public void amfHttpsGateway(Attributes attributes) 
	{
		text = new StringBuffer();		
	}
	public void amfHttpsGateway() 
	{
		if (stack.peek().equals(REMOTE_OBJECTS_GROUP))
		{
			configurator.getRemoteObjectsConfiguration().setGatewayHttpsUrl(text.toString());
		}
	}

	///////////////
	// allowUrlOverride
	///////////////
	public void allowUrlOverride(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	public void allowUrlOverride() 
	{
		// The flag is parsed once and routed to whichever of the three groups is on top; any other
		// parent sends false to the assertion helper.
		boolean allowUrlOverride = Boolean.valueOf(text.toString()).booleanValue();
		
		if(stack.peek().equals(WEB_SERVICE_PROXY_GROUP))
		{
			configurator.getWebServiceProxyConfiguration().setAllowUrlOverride(allowUrlOverride);
		}
		else if(stack.peek().equals(HTTP_SERVICE_PROXY_GROUP))
		{
			configurator.getHttpServiceProxyConfiguration().setAllowUrlOverride(allowUrlOverride);
		}
		else if(stack.peek().equals(REMOTE_OBJECTS_GROUP))
		{
			configurator.getRemoteObjectsConfiguration().setAllowUrlOverride(allowUrlOverride);
		}
		else
		{
			Assert.testAssertion(false);
		}		
	}
	///////////////
	// allowLaxSsl
	///////////////
	public void allowLaxSsl(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	public void allowLaxSsl() 
	{
		boolean allowLaxSSL = Boolean.valueOf(text.toString()).booleanValue();
		
		// Only the two proxy groups are handled, and any other parent ignores the value without an
		// assertion.
		if(stack.peek().equals(WEB_SERVICE_PROXY_GROUP))
		{
			configurator.getWebServiceProxyConfiguration().setLaxSSL(allowLaxSSL);
		}
		else if(stack.peek().equals(HTTP_SERVICE_PROXY_GROUP))
		{
			configurator.getHttpServiceProxyConfiguration().setLaxSSL(allowLaxSSL);
		}
	}
	///////////////
	// external-proxy
	///////////////
	public void externalProxy(Attributes attributes) 
	{
		// Its children do not push anything, so while they close this group is on top and the
		// proxy that owns it is the entry just below.
		stack.push(EXTERNAL_PROXY_GROUP);
	}
	public void externalProxy() 
	{
		stack.pop();
	}
	///////////////
	// location
	///////////////
	public void location(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	public void location() 
	{
		// Depth 2 is the entry under the top, that is the proxy enclosing external-proxy; it picks
		// whose external proxy settings receive the value.
		if(isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getWebServiceProxyConfiguration().getExternalProxyConfiguration().setLocation(text.toString());
		}
		else if(isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getHttpServiceProxyConfiguration().getExternalProxyConfiguration().setLocation(text.toString());
		}
		else
		{
			Assert.testAssertion(false);
		}
	}
	
	///////////////
	// username
	///////////////
	public void username(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	/**
	 * Same routing as location: the proxy group just under the external-proxy entry receives the
	 * user name.
	 */
	public void username() 
	{
		if(isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getWebServiceProxyConfiguration().getExternalProxyConfiguration().setUsername(text.toString());
		}
		else if(isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getHttpServiceProxyConfiguration().getExternalProxyConfiguration().setUsername(text.toString());
		}
		else
		{
			Assert.testAssertion(false);
		}		
	}

	///////////////
	// password
	///////////////
	public void password(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	/**
	 * The password text is stored as collected, with no masking or change.
	 */
	public void password() 
	{
		if(isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getWebServiceProxyConfiguration().getExternalProxyConfiguration().setPassword(text.toString());
		}
		else if(isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getHttpServiceProxyConfiguration().getExternalProxyConfiguration().setPassword(text.toString());
		}
		else
		{
			Assert.testAssertion(false);
		}
	}

	///////////////
	// ntDomain
	///////////////
	public void ntDomain(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	public void ntDomain() 
	{
		if(isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getWebServiceProxyConfiguration().getExternalProxyConfiguration().setNTDomain(text.toString());
		}
		else if(isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 2))
		{
			configurator.getHttpServiceProxyConfiguration().getExternalProxyConfiguration().setNTDomain(text.toString());
		}
		else
		{
			Assert.testAssertion(false);
		}	
	}

	///////////////
	// max-connections
	///////////////
	public void maxConnections(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void maxConnections() 
	{
		// Parsed before the parent check, so bad text fails as a parse error even outside the
		// proxy groups.
		int maxConnections = Integer.valueOf(text.toString()).intValue();
		
		if(stack.peek().equals(WEB_SERVICE_PROXY_GROUP))
		{
			configurator.getWebServiceProxyConfiguration().setMaxConnections(maxConnections);
		}
		else if(stack.peek().equals(HTTP_SERVICE_PROXY_GROUP))
		{
			configurator.getHttpServiceProxyConfiguration().setMaxConnections(maxConnections);
		}
		else
		{
			Assert.testAssertion(false);
		}
		
	}

	///////////////
	// whitelist
	///////////////
	public void whitelist(Attributes attributes) 
	{
		// Opens a whitelist whose unnamed or named children are then tested at depth 3 from url or
		// service handlers.
		stack.push(WHITELIST_GROUP);		
	}
	
	public void whitelist() 
	{
		stack.pop();
	}

	///////////////
	// unnamed
	///////////////
	public void unnamed(Attributes attributes) 
	{
		// Marks an unnamed whitelist entry; url and source handlers look for it on top of the
		// stack.
		stack.push(UNNAMED_GROUP);				
	}
	
	public void unnamed() 
	{
		stack.pop();
	}
	
	///////////////
	// named
	///////////////
	public void named(Attributes attributes) 
	{
		// Marks a named whitelist entry; service handlers find the proxy two levels below it.
		stack.push(NAMED_GROUP);				
	}
	
	public void named() 
	{
		stack.pop();
	}
	
	///////////////
	// service
	///////////////
	public void service(Attributes attributes) 
	{
	    // Checked before anything is pushed, so with stack [web-service-proxy, whitelist, named]
	    // the third entry from the top is the proxy that will own the new service.
	    if (isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 3) || isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 3))
		{
			String name = attributes.getValue("name");
			if(name == null)
			{
				// A service with no name attribute gets an empty name rather than null.
				name = "";
			}
			if (isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 3))
			{
			    currentService = new WebServiceConfiguration(name, configurator.getWebServiceProxyConfiguration());
            }
            else
            {
                currentService = new HttpServiceConfiguration(name, configurator.getHttpServiceProxyConfiguration());
            }
			
			// Pushed only after currentService exists, so wsdl, endpoint and run-as children
			// always find a service object once they see this group on top.
			stack.push(SERVICE_GROUP);
		}
		else
		{
			Assert.testAssertion(false);
		}
	}

    ///////////////
    // use-basic-authentication
    ///////////////
    public void useBasicAuthentication(Attributes attributes) 
    {
        this.text = new StringBuffer();     
    }
    public void useBasicAuthentication() 
    {
        // Basic authentication is only recorded for a remote object; when no object is open the
        // assertion helper receives false.
        boolean authenticate = Boolean.valueOf(text.toString()).booleanValue();
        if (currentObject != null)
        {
            currentObject.useBasicAuthentication = authenticate;
            // Turning basic authentication on also turns unnamed access off, whatever order the
            // elements come in within the object.
            if (authenticate == true)
                currentObject.allowUnnamedAccess = false;
            return;
        }          
        Assert.testAssertion(false);   
    }
    
	///////////////
	// use-custom-authentication
	///////////////
	public void useCustomAuthentication(Attributes attributes) 
	{
		this.text = new StringBuffer();		
	}
	public void useCustomAuthentication() 
	{
		boolean authenticate = Boolean.valueOf(text.toString()).booleanValue();
		// An open service takes precedence over an open object; currentService is set from the
		// service start to its end, then cleared.
		if (currentService != null)
		{
			this.currentService.setUseCustomAuthentication(authenticate);
			return;
		}			
		if (currentObject != null)
        {
            this.currentObject.useCustomAuthentication = authenticate;
            if (authenticate == true)
                currentObject.allowUnnamedAccess = false;
            return;
        }	    	
		Assert.testAssertion(false);	
	}
	
	///////////////
	// allow-unnamed-access
	///////////////
	public void allowUnnamedAccess(Attributes attributes) 
	{
		this.text = new StringBuffer();		
	}
	
	public void allowUnnamedAccess() 
	{
		boolean allowUnnamed = Boolean.valueOf(text.toString()).booleanValue();
		if (currentService != null)
		{
			this.currentService.setAllowUnnamedAccess(allowUnnamed);
			return;			
		}
        if (currentObject != null)
        {
            this.currentObject.allowUnnamedAccess = allowUnnamed;
            // Either authentication flag forces unnamed access off, so for example
            // allow-unnamed-access true after use-custom-authentication true still leaves it
            // false, and the reverse order gives the same result through the authentication
            // handlers.
            if  (this.currentObject.useBasicAuthentication || this.currentObject.useCustomAuthentication)
                this.currentObject.allowUnnamedAccess = false;
            return;          
        }		
		
		Assert.testAssertion(false);
	}
	
	///////////////
	// wsdl
	///////////////
	public void wsdl(Attributes attributes) 
	{
		// The buffer is reset only inside a service; elsewhere the text is added to whatever
		// buffer is current.
		if (stack.peek().equals(SERVICE_GROUP))
		{
			text = new StringBuffer();
		}
	}
	
	/**
	 * The cast requires the current service to be a WebServiceConfiguration, which service creates
	 * only under a web service proxy.
	 */
	public void wsdl() 
	{
		((WebServiceConfiguration)this.currentService).setWSDLURL(text.toString());
	}	
	
	///////////////
	// endpoints
	///////////////
	public void endpoints(Attributes attributes) 
	{
		// Endpoint children reset the buffer only while this group is on top.
		stack.push(ENDPOINTS_GROUP);
	}
	
	public void endpoints() 
	{
		stack.pop();
	}
	
	///////////////
	// endpoint
	///////////////
	public void endpoint(Attributes attributes) 
	{
		if (stack.peek().equals(ENDPOINTS_GROUP))
		{
			text = new StringBuffer();	
		}
	}
	
	public void endpoint() 
	{
		// Each endpoint adds one valid URL to the service that is currently open.
		this.currentService.addValidURL(text.toString());
	}	
	
	///////////////
	// run-as
	///////////////
	public void runAs(Attributes attributes) 
	{
		// Credentials come from the user and password attributes, not from element text; a missing
		// attribute is stored as null.
		if (stack.peek().equals(SERVICE_GROUP))
		{
			this.currentService.setRemoteUserName(attributes.getValue("user"));
			this.currentService.setRemotePassword(attributes.getValue("password"));
		}
		else
		{	
			Assert.testAssertion(false);
		}		
	}
	
	/**
	 * Has no body because all data arrives in the attributes, but it must exist or endElement
	 * would report no end handler for run-as.
	 */
	public void runAs() 
	{
	}

	///////////////
	// end-service
	///////////////
	public void service() 
	{
		// Popping SERVICE first restores the stack seen at the start handler, so the same depth-3
		// check again finds the proxy that owns this service.
		stack.pop();
		
		if (isParentAtDepth(WEB_SERVICE_PROXY_GROUP, 3))
		{			
			configurator.getWebServiceProxyConfiguration().addService(this.currentService);
        }
        else if (isParentAtDepth(HTTP_SERVICE_PROXY_GROUP, 3))
        {           
            configurator.getHttpServiceProxyConfiguration().addService(this.currentService);
        }
		else
		{
			Assert.testAssertion(false);
		}

		// Cleared so later authentication handlers fall through to the object branch or the
		// assertion instead of changing a finished service.
		this.currentService = null;
	}
	
	///////////////
	// end-proxy
	///////////////
	public void httpServiceProxy() 
	{
		stack.pop();
	}
	public void webServiceProxy() 
	{
		stack.pop();
	}

	///////////////
	// remote-objects
	///////////////
	public void remoteObjects(Attributes attributes) 
	{
		// Its matching pop is the no-argument remoteObjects handler that follows the object
		// handlers.
		stack.push(REMOTE_OBJECTS_GROUP);		
	}

	///////////////
	// named-objects
	///////////////
	public void namedObjects(Attributes attributes) 
	{
		stack.push(NAMED_OBJECTS_GROUP);		
	}

	public void namedObjects() 
	{
		stack.pop();
		
	}
	
	///////////////
	// object
	///////////////
	public void object(Attributes attributes) 
	{
		// The third entry from the top must be remote-objects, so two group entries sit between
		// remote-objects and this object; otherwise no object is created.
		if (isParentAtDepth(REMOTE_OBJECTS_GROUP,  3) == true)
		{
			stack.push(OBJECT_GROUP);
			String name = attributes.getValue("name");
			if (name == null)
			{
				name = "";
			}

			// Children such as source, type, roles and the authentication flags write into this
			// object until it closes.
			currentObject = new ObjectConfiguration(name);
		}
		else
		{			
			Assert.testAssertion(false);
		}
	}
	
	///////////////
	// source
	///////////////
	public void source(Attributes attributes) 
	{
		// A buffer is opened only for a source inside an object or an unnamed whitelist entry;
		// anywhere else the text lands in the current buffer.
		if(stack.peek().equals(OBJECT_GROUP))
		{
			this.text = new StringBuffer(); 
		}
		else if(stack.peek().equals(UNNAMED_GROUP))
		{
			this.text = new StringBuffer();
		}
	}
	public void source() 
	{
		if(stack.peek().equals(OBJECT_GROUP))
		{
			this.currentObject.source = text.toString();
		
		}
		else if(stack.peek().equals(UNNAMED_GROUP))
		{
			// Whitelist sources are stored as char arrays on the remote objects configuration, not
			// as Strings.
			this.configurator.getRemoteObjectsConfiguration().getWhitelistSourceList().add(text.toString().toCharArray());
		}
	}

	///////////////
	// type
	///////////////
	public void type(Attributes attributes) 
	{
		if(stack.peek().equals(OBJECT_GROUP))
		{
			this.text = new StringBuffer();
		}
		else
		{	
			Assert.testAssertion(false);
		}
	}
	public void type() 
	{
		// Writes into currentObject directly; type opens a buffer only inside an object, so this
		// relies on an object being open.
		this.currentObject.type = text.toString();
	}

	///////////////
	// roles
	///////////////
	public void roles(Attributes attributes) 
	{
        // The size check keeps peek from throwing EmptyStackException; roles is grouped only
        // inside an object and ignored elsewhere.
        if (stack.size() > 0)
        {
            if(stack.peek().equals(OBJECT_GROUP))
            {
                stack.push(ROLES_GROUP);
            }          
        }
	}	
	public void roles() 
	{
	    if (stack.size() > 0)
        {
            if (stack.peek().equals(ROLES_GROUP))
            {
                stack.pop();
            }
        }
	}
    
    ///////////////
    // role
    ///////////////
    public void role(Attributes attributes) 
    {
        if (stack.size() > 0)
        {
            if(stack.peek().equals(ROLES_GROUP))
            {
                this.text = new StringBuffer();
            } 
        }        
    }   
    public void role() 
    {
        if (stack.size() > 0)
        {
            if (stack.peek().equals(ROLES_GROUP))
            {
                if (this.currentObject != null)
                {
                    // Each role is trimmed before it is added, and is skipped when no object is
                    // open.
                    this.currentObject.addRole(text.toString().trim());
                }    
                //set to empty string.  may be more roles to add.
                this.text = new StringBuffer(); 
            }
        }
    }
    
	///////////////
	// encoding
	///////////////
	public void encoding(Attributes attributes) 
	{
		if(stack.peek().equals(OBJECT_GROUP))
		{
			this.text = new StringBuffer(); 
        	// The tag is still accepted so old files parse, but only a warning is logged and its
        	// text is never used.
        	ServiceFactory.getLogger().logWarning("Configurator: The encoding tag is deprecated.");
		}
		else
		{	
			Assert.testAssertion(false);
		}
	}
	public void encoding() 
	{
	}
	
	///////////////
	// end object
	///////////////
	public void object() 
	{
		// Adds the finished object to the remote objects configuration, then clears it and pops
		// OBJECT so a sibling object starts fresh.
		this.configurator.getRemoteObjectsConfiguration().addObject(this.currentObject);
		
		currentObject = null;
		stack.pop();
	}
	
	///////////////
	// end remote-objects
	///////////////
	public void remoteObjects() 
	{
		stack.pop();
	}

	///////////////
	// logging
	///////////////
	public void logging(Attributes attributes) 
	{
		stack.push(LOGGING_GROUP);			
	}
	
	public void logging() 
	{
		stack.pop();
	}

	///////////////
	// console
	///////////////
	public void console(Attributes attributes) throws NoSuchMethodException 
	{
		// An unsupported console element throws NoSuchMethodException from inside the handler;
		// reflection wraps it, so startElement reports it through its InvocationTargetException
		// branch, not as a missing handler.
		if (this.parserHelper.isSupportedElement(CONSOLE_GROUP))
        {        
			stack.push(CONSOLE_GROUP);			
		}
        else
        {
            throw new NoSuchMethodException();
        }
	}
	
	public void console() 
	{
		stack.pop();
	}
	
	///////////////
	// event
	///////////////
	public void event(Attributes attributes) throws NoSuchMethodException
	{
		if (this.parserHelper.isSupportedElement(EVENT_GROUP))
        {        
			stack.push(EVENT_GROUP);			
		}
        else
        {
            throw new NoSuchMethodException();
        }
		
	}
	
	public void event() 
	{
		stack.pop();
	}

	///////////////
	// file
	///////////////
	public void file(Attributes attributes) 
	{
		// Unlike console and event, the file logger is not checked against the helper.
		stack.push(FILE_GROUP);					
	}
	
	public void file() 
	{
		stack.pop();
	}

	///////////////
	// level
	///////////////
	public void level(Attributes attributes) 
	{
		text = new StringBuffer(); 				
	}
	
	public void level() throws SAXParseException 
	{
		// Checked in lower case but stored as written, so for example "WARN" is accepted and
		// passed on as "WARN".
		String level = text.toString().toLowerCase();
		if (!level.equals("debug") && !level.equals("info") 
			&& !level.equals("warn") && !level.equals("error"))
		{
			// error throws at once; endElement rethrows the SAXException unchanged, so the message
			// and the locator's line reach parse.
			error (new SAXParseException("Configuration Error: level must be one of error, warn, info, debug", locator));	
		}
		else
		{
			configurator.getLoggingConfiguration().setLogLevel(text.toString());
		}
	}
	
	///////////////
	// file-name 
	///////////////
	public void fileName(Attributes attributes) 
	{
		text = new StringBuffer(); 
	}
	
	public void fileName() 
	{
		configurator.getLoggingConfiguration().setFileName(text.toString());	
	}

	///////////////
	// maximum-size
	///////////////
	public void maximumSize(Attributes attributes) 
	{
		text = new StringBuffer(); 	
	}
	
	public void maximumSize() 
	{
		// The size is passed on as text, unlike the backup count which is parsed as an int.
		configurator.getLoggingConfiguration().setFileMaximumSize(text.toString());
	}

	///////////////
	// maximum-backups
	///////////////
	public void maximumBackups(Attributes attributes) 
	{
		text = new StringBuffer(); 	
	}
	
	public void maximumBackups() 
	{
		// Non-numeric text throws NumberFormatException, which endElement reports as a fatal parse
		// error.
		int backups = Integer.valueOf(text.toString()).intValue();
		configurator.getLoggingConfiguration().setFileMaximumBackups(backups);
	}
	
	///////////////
	// fonts 
	///////////////
	public void fonts(Attributes attributes) 
	{
		// Besides the group push, fonts resets the buffer; its value children reset it again
		// themselves.
		text = new StringBuffer();
		stack.push(FONTS_GROUP);		
	}

	public void fonts() 
	{
		stack.pop();		
	}
	
	///////////////
	// max-cached-fonts 
	///////////////
	public void maxCachedFonts(Attributes attributes) 
	{
		text = new StringBuffer();
	}
	
	public void maxCachedFonts() 
	{
		// Trimmed before it is handed on, although characters already trims each chunk.
		configurator.getFontConfiguration().setMaxCachedFonts(text.toString().trim());		
	}
	
	///////////////
	// max-glyphs-per-face
	///////////////
	public void maxGlyphsPerFace(Attributes attributes) 
	{
		text = new StringBuffer();		
	}

	public void maxGlyphsPerFace() 
	{
		configurator.getFontConfiguration().setMaxGlyphsPerFace(text.toString().trim());		
	}

	///////////////
	// managers
	///////////////
	public void managers(Attributes attributes) 
	{
		// A new list per managers element; manager-class adds to it, so it needs an enclosing
		// managers element to have created the list.
		this.fontManagers = new ArrayList();
		stack.push(MANAGERS_GROUP);		
	}

	public void managers() 
	{
		// The whole list is handed over when the group closes, after every manager-class child has
		// been added.
		this.configurator.getFontConfiguration().setManagerClasses(this.fontManagers);
		stack.pop();		
	}
	
	///////////////
	// manager-class 
	///////////////
	public void managerClass(Attributes attributes) 
	{
		text = new StringBuffer();		
	}

	public void managerClass() 
	{
		// Class names are collected as raw text; nothing here loads or checks them.
		this.fontManagers.add(text.toString());		
	}
	
	///////////////
	// languages 
	///////////////
	public void languages(Attributes attributes) 
	{
		stack.push(LANGUAGES_GROUP);		
	}

	public void languages() 
	{
		stack.pop();		
	}
	
	///////////////
	// language-range 
	///////////////
	public void languageRange(Attributes attributes) 
	{		
		this.text = new StringBuffer();
		stack.push(LANGUAGE_RANGE_GROUP);		
	}

	public void languageRange() 
	{
		// lang and range fill the two slots; both are cleared after use, so an entry missing one
		// of them passes null for that part.
		this.configurator.getFontConfiguration().addLanguageRange(this.currentLanguageRange[0], this.currentLanguageRange[1]);		
		this.currentLanguageRange[0] = null;
		this.currentLanguageRange[1] = null;	
		stack.pop();		
	}

	///////////////
	// lang 
	///////////////
	public void lang(Attributes attributes) 
	{
		this.text = new StringBuffer();		
	}
	
	public void lang() 
	{
		// Slot 0 holds the language and slot 1 the range, as addLanguageRange expects.
		currentLanguageRange[0] = this.text.toString();
	}
	
	///////////////
	// range 
	///////////////
	public void range(Attributes attributes) 
	{		
		this.text = new StringBuffer();		
	}
	
	public void range() 
	{
		currentLanguageRange[1] = this.text.toString();
	}
	
	///////////////////////
	// End of custom start/end methods
	///////////////////////


	/**
	 * Converts a hyphenated xml element name into the camel-case name of the
	 * handler method, e.g. "flash-player" becomes "flashPlayer".
	 */
	private String getMethodName(String xmlElementName)
	{
		// For example "show-stacktraces-in-browser" gives "showStacktracesInBrowser";
		// StringTokenizer skips empty tokens, so "a--b" gives "aB" and a leading hyphen is
		// dropped.
		StringBuffer methodName = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer(xmlElementName, "-");
		
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (methodName.length() != 0)
			{
				// Only the first letter of each later token is upper-cased; the rest of the token
				// keeps its case.
				String firsLetter = token.substring(0,1);
				methodName.append(firsLetter.toUpperCase());
				methodName.append(token.substring(1));
			}
			else
			{
				// don't capitalize the first word.  this is a method.
				methodName.append(token);
			}
		}
		
		return methodName.toString();
	}
	
	/**
	 * Invoked by the SAX parser when the parser encounters a new start element.
	 * The matching handler is invoked through reflection using a
	 * variation of the xml node name as the method name and passing the
	 * attributes of the node as the single parameter of this method.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException 
	{
		try
		{
			// The qualified name is used, so a prefixed element name keeps its prefix and colon
			// and finds no handler.
			String methodName = this.getMethodName(qName);
			// getMethod searches public methods, inherited ones included, that take exactly one
			// Attributes argument.
			Method method = this.getClass().getMethod(methodName, attribArr);
			method.invoke(this, new Object[] { attributes });		
		} 
		catch (NoSuchMethodException e) 
		{
			// No handler means the element is unknown to this parser, and parsing stops with the
			// element named in the message.
			fatalError(new SAXParseException("no start handler for " + qName, locator));
		
		} 
		catch (IllegalAccessException e) 
		{
			fatalError(new SAXParseException(e.getMessage(), locator, e));
		} 
		catch (InvocationTargetException e) 
		{
			Throwable t = e.getTargetException();
			// A SAXException raised by a handler is rethrown unchanged so its message and location
			// survive.
			if (t instanceof SAXException) 
			{
				throw (SAXException) t;
			}
			
			// The stack trace is printed only when the Trace error flag is on; the error is raised
			// either way.
			if (Trace.error == true) 
			{
				t.printStackTrace();
			}
			fatalError(new SAXParseException(e.getMessage(), locator, e));
		}
	}

	/**
	 * Invoke the method corresponding to the current element.  This is done using
	 * introspection.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		try 
		{
			String methodName = this.getMethodName(qName);
			// End handlers are looked up with no parameters, so each element needs both overloads
			// even when one has nothing to do.
			Method method = this.getClass().getMethod(methodName);
			method.invoke(this);
		} 
		catch (NoSuchMethodException e) 
		{
			fatalError(new SAXParseException("no end handler for " + qName, locator));
		} 
		catch (IllegalAccessException e) 
		{
			fatalError(new SAXParseException(e.getMessage(), locator, e));
		} 
		catch (InvocationTargetException e) 
		{
			Throwable t = e.getTargetException();
			if (t instanceof SAXException) 
			{
				throw (SAXException) t;
			}
			else if (t instanceof Error)
			{
				throw (Error)t;
			}
			
			if (Trace.error == true)
			{
				t.printStackTrace(); 
			}
			// Only the target's message is kept here, so a NumberFormatException from a numeric
			// field becomes a parse error carrying that message.
			fatalError(new SAXParseException(t.getMessage(), locator));
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Each chunk is trimmed before it is appended, so a value split across chunks as "foo "
		// and "bar" is stored as "foobar", and chunks of only whitespace add nothing.
		String chars = new String(ch, start, length).trim();
	
		// If length <= 0 the chars string is empty.
		if (chars.length() > 0)
		{
			// Text read before the first buffer is created is dropped.
			if (text != null)
			{
				text.append(chars);
			}	
		}
	}

	public void setDocumentLocator(Locator locator) 
	{
		// Kept so that errors raised by the handlers can report the current line to parse.
		this.locator = locator;
	}

	/**
	 * Start parsing.  Conduct some environment specific checks.
	 */
	public boolean parse(String path) throws Exception 
	{
		
		// Standard JAXP property names for choosing W3C XML Schema and naming the schema source.
		String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
		String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
		String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
		 
		/**
		 * try to read the configuration file
		 */
		InputStream in = null;
		try
		{
			// Kept for the error message built when a SAXParseException reaches parse.
			this.docPath = path;
			in = new BufferedInputStream(new FileInputStream(path));
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validation with namespace awareness lets the schema set below check the file while
			// it is parsed.
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			
			SAXParser parser = factory.newSAXParser();
						
			try 
			{
		    	// A parser that does not recognize the schema-language property throws
		    	// SAXNotRecognizedException; validation is then switched off and a new parser is
		    	// built, while other exceptions are ignored.
		    	parser.setProperty (JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
				
				if (Trace.config == true)
				{
					Trace.trace("ConfiguratorParser: schema file = " + this.getClass().getResource(parserHelper.getSchemaFileName()).toExternalForm());
				}		    			   			
			}
			catch (Exception e)
			{
				if (e instanceof SAXNotRecognizedException)
				{
                    ServiceFactory.getLogger().logWarning("Configurator: schema validation not supported by XML parser.");
					factory.setValidating(false);
					parser = factory.newSAXParser();
				}
			}
			
			try
			{
				// The schema is a classpath resource found relative to this class; if it cannot be
				// set, parsing goes on without an explicit schema source.
				parser.setProperty(JAXP_SCHEMA_SOURCE, new InputSource(this.getClass().getResource(this.parserHelper.getSchemaFileName()).toExternalForm()));
			}
			catch (Exception e)
			{
				// no schema location specified
				// Nothing to do here.
			}
			
			// This object serves as the handler, so element callbacks and the warning, error and
			// fatalError handlers all run during this call.
			parser.parse(in, this);
		}
		
		catch (FileNotFoundException fe)
		{
			// A missing file is reported with its path instead of the raw stream exception.
			throw new InvalidConfigurationException("The configuration file could not be found at " + path);
		}		
		catch (Exception e)
		{
			
			if (e instanceof SAXParseException)
			{
				// Get the lower level message from the parser.
				SAXParseException pe = (SAXParseException)e;
				String message = "Invalid configuration at line " + pe.getLineNumber() + " in file " + docPath + " - " + pe.getMessage();
				throw new InvalidConfigurationException(message);
			}
			else
			{
				// Other exceptions, including InvalidConfigurationException from the file check,
				// propagate unchanged.
				throw e;
			}
		}
		finally
		{
			if (in!= null)
			{
				// Closed in finally so the stream is released on success and on every failure
				// path.
				in.close();
			}
		}
		// Success is always reported as true; every failure arrives as an exception.
		return true;
	}
	
	/**
	 * Default handling for a SAXParseException raised by the xml parser.
	 */
	public void warning(SAXParseException e) throws SAXParseException {
		// Warnings throw too, so even a parser warning ends the parse.
		throw e;
	}

	/**
	 * Default handling for a SAXParseException raised by the xml parser.
	 */
	public void error(SAXParseException e) throws SAXParseException {
		throw e;
	}

	/**
	 * Default handling for a SAXParseException raised by the xml parser.
	 */
	public void fatalError(SAXParseException e) throws SAXParseException {
		throw e;
	}    
    
    public void endDocument() throws SAXException
    {
        // Add the default plugin profile to the profile manager
        FlashPlayerConfiguration profile = configurator.getFlashPlayerConfiguration();
        // Built at end of document so that flash player values set anywhere in the file are
        // already in place when the profile is registered.
        PluginProfile.addPluginProfile("Default Profile", new PluginProfile(profile.getPluginDownloadUrl(),
                                                                            profile.getPluginDownloadHttpsUrl(),
                                                                            profile.getCodebase(),
                                                                            profile.getCodebaseHttps(),
                                                                            profile.getCodebaseVersion(),
                                                                            profile.getClassid(),
                                                                            profile.getRequiredVersion(),
                                                                            profile.getCompileFlags(),
                                                                            profile.getScriptRecursionLimit(),
                                                                            profile.getScriptTimeLimit()));
        // Deal with production mode.
        processProductionMode();
    }

    /**
     * If the application is running in production mode, there are several
     * security options we must turn off.
     */
    private void processProductionMode()
    {
        // For example production-mode true together with generate-debug-swfs true leaves debug SWF
        // generation off once the document ends.
        if (configurator.getApplicationConfiguration().isProductionMode())
        {
            DebuggingConfiguration debugging = configurator.getDebuggingConfiguration();
            debugging.setProcessDebugQueryParams(false);
            debugging.setGenerateDebugSwfs(false);
            debugging.setGenerateProfileSwfs(false);
            debugging.setKeepGeneratedAs(false);
            debugging.setKeepGeneratedSwfs(false);
            debugging.setShowAllWarnings(false);
            debugging.setShowOverrideWarnings(false);
            debugging.setShowBindingWarnings(false);
            debugging.setWebServiceProxyDebug(false);
            debugging.setHttpServiceProxyDebug(false);
            debugging.setRemoteObjectsDebug(false);
            debugging.setShowStacktrace(false);
            debugging.setCreateCompileReport(false);
            debugging.setShowSourceInCompilerErrors(false);
            debugging.setLogCompilerErrors(false);
        }
    }
}
