/*
 * Builds and holds the compiler's shared state: namespace manifests, the builtin class package
 * manager, normalized library and ActionScript paths, and a cache of SWC library loaders. The
 * constructor must run first; it loads manifests, parses the system classes into
 * builtinPackageManager, and canonicalizes paths. For each compile, initStage then builds a
 * per-stage CompilerPackageManager whose loaders handle application source, shared ActionScript
 * path source, SWC libraries and resources, with the builtin manager as the parent. loadLibrary
 * serves the SWC loaders from loaderCache under a read/write lock and rebuilds a loader when any
 * file it came from is missing, unreadable or newer.
 */
package flex.compiler;

import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import flex.compiler.linker.Loader;
import flex.compiler.parser.BuiltinLoader;
import flex.compiler.reflect.CompositeResourceLoader;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SwfLoader;
import flex.compiler.reflect.Type;
import flex.compiler.swc.SwcLoader;
import flex.services.ServiceFactory;
import flex.tools.Benchmark;
import flex.util.PathResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import macromedia.asc.CompileFlags;
import macromedia.fonts.FontManager;
import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/** 
 * Maintain state for the MXML Compiler.
 */
public final class MxmlManager
{
    /** Path to to the user's code. */
    private String[] asPath;

    /** Built-ins such as Array and Error. */
    private String topLevel;

    /**
     * Handles embedded fonts
     */
    private FontManager fontManager;
    
    /**
     * Namespace manifest files. 
     */
    private NamespaceResolver namespaces;

    /**
     * Package manager for the builtin classloaders 
     * (TopLevel, BuiltinLoader, CompositeLoader, namespace manifests, etc.).
     */
    private CompilerPackageManager builtinPackageManager;
    
    /** Show warnings when a superclass method is being overriden. */
    private boolean showOverrideWarnings = true;
    
    /** Show deprecation warnings. */
    private boolean showDeprecationWarnings = true;
    
    /** Disable register allocation? */
    private boolean disableRegisterAllocation = false;

    /** Path to SWC libraries. */
    private String[] libPath = null;
    
    /** Debug versions of path to SWC libraries. */
    private String[] debugLibPath = null;
    
    /** Generated library output location */
    private String genLibDir = null;

    /** Whether SWC loaders should prefer source definitions. */
    private boolean preferSource = false;
    
	/** Resource resolution order */
    private static final int RESOURCE_PRIORITY = 1;
    
    /** Library resolution order */
    private static final int LIBRARY_PRIORITY = 2;
    
    /** Debug Library resolution order */
    private static final int DEBUG_LIBRARY_PRIORITY = 3;

	/** User source code resolution order */
    private static final int SOURCE_PRIORITY = 5;
	
    /** Theme resolution order */
    private static final int THEME_PRIORITY = 50;

	/** Builtin resolution order */
    private static final int BUILTIN_PRIORITY = 100;
    
    /** SWF version used for the builtin classes. */
    public static final int SWF_VERSION = 7;
        
    /**
     * manifestMap must map each namespace URI string to a LinkedList of manifest location strings,
     * and must not be null, because loadNamespaces iterates over it directly. systemClasses may be
     * null, in which case a default location is resolved.
     */
    public MxmlManager(String[] asPathArg, 
                       String systemClasses, 
                       String[] libPathArg, 
                       String[] debugLibPathArg, 
                       boolean preferSource, 
                       boolean headlessServer, 
                       FontManager fontManager, 
                       Map manifestMap, 
                       boolean showOverrideWarnings, 
                       boolean disableRegisters)
    {
        super();
        
        // The order of these steps matters. The flags and namespaces must be set before
        // setupBuiltinLoader reads them, and fixLibPath copies asPath entries before
        // setupActionScriptClasspath rewrites them in place, so default lib path entries keep the
        // uncanonicalized asPath strings.
        this.asPath = asPathArg;
        this.fontManager = fontManager;
        this.showOverrideWarnings = showOverrideWarnings;
        this.disableRegisterAllocation = disableRegisters;
        this.preferSource = preferSource;
        // The manifests are loaded into this resolver, which the builtin loader, every SwcLoader
        // built by loadLibrary, and each stage's NamespaceResolver are built from.
        this.namespaces = new NamespaceResolver();
        this.loadNamespaces(manifestMap);
        // libraryBuilder is final and declared further down; it is given this manager before the
        // path fields are filled in.
        this.libraryBuilder = new LibraryBuilder(this);
        
        // System classes entry
        systemClasses = setupBuiltinLoader(systemClasses);
        
        // libPath entry
        this.libPath = fixLibPath(libPathArg, "frameworks");
        // Each of the two paths falls back separately, so an empty debug lib path becomes
        // frameworks_debug plus the ActionScript path, even when a lib path was given.
        this.debugLibPath = fixLibPath(debugLibPathArg, "frameworks_debug");
 
        // asPath entry
        setupActionScriptClasspath();
            
        // Set java.awt.headless=true if -headless-server is set.
        if (headlessServer)
        {
            // Setting the JVM-wide system property affects every component in this process, not
            // just this manager. A SecurityManager may forbid it, and that is only logged.
            try 
            {
                // System.getProperties returns the live Properties object, so put already changes
                // it; setProperties installs that same object again.
                Properties systemProps = System.getProperties();
                systemProps.put("java.awt.headless", "true");
                System.setProperties(systemProps);
            }
            catch (SecurityException se)
            {
                ServiceFactory.getLogger().logWarning("Mxml Manager: Unable to set " +
                           "java.awt.headless due to a security exception.  " +
                           "Please set it manually via the command line.");
            }
        }

        if (Trace.mxml)
        {
            Trace.trace("MxmlManager: system path = " + systemClasses);
            // The loop guards check for null, so any of the three path arrays may be absent
            // without causing a NullPointerException.
            for (int i = 0; (libPath != null) && (i < libPath.length); i++)
                Trace.trace("MxmlManager: libpath = " + libPath[i]);
            for (int i = 0; (debugLibPath != null) && (i < debugLibPath.length); i++)
                Trace.trace("MxmlManager: debug libpath = " + debugLibPath[i]);
            for (int i = 0; (asPath != null) && (i < asPath.length); i++)
                Trace.trace("MxmlManager: user path = " + asPath[i]);
            Trace.trace("MxmlManager: showOverrideWarnings = " + showOverrideWarnings);
        }
    }
    
    /**
     * Returns curLibPath unchanged when it has entries. Otherwise it returns a new array: slot 0
     * holds the default directory and the asPath entries follow. For example, asPath {"a","b"}
     * gives {canonical(flexDir/frameworks), "a", "b"}.
     */
    private String[] fixLibPath(String[] curLibPath, String defaultName) 
    {
        // If no library path was given, default to the named directory
        // followed by the ActionScript path entries.
        if ((curLibPath == null) || (curLibPath.length == 0))
        {
            // If the default directory cannot be resolved or canonicalized, slot 0 is left null,
            // so callers of getLibPath can see a null first entry.
            int length = 1;
            if (asPath != null) length += asPath.length;
            curLibPath = new String[length];
                    
            // Default to 'frameworks' dir as the lib-path
            PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
            // The default directory is taken relative to the Flex read path of the current
            // thread's PathResolver, so the result depends on which thread builds the manager.
            String flexDir = pathResolver.getFlexReadPath();
            Object defaultDirectory;                
            if(System.getProperty("flex.platform.CLR") != null){
                defaultDirectory = pathResolver.resolveLocation(
                                               flexDir + File.separator +
                                               defaultName);
            }
            else {
                defaultDirectory = pathResolver.resolveLocation(
                                               flexDir + File.separator +
                                               defaultName);
            }
            if (defaultDirectory != null)
            {
                try
                {
                    File defaultDir = (File)defaultDirectory;
                    curLibPath[0] = defaultDir.getCanonicalPath();
                }
                catch (IOException ex)
                {        
                    ServiceFactory.getLogger().logError("Mxml Manager: Library path not found: " + defaultDirectory);
                }
            }

            // Reads asPath before setupActionScriptClasspath canonicalizes it, so the copied
            // entries are the strings as the caller passed them.
            for (int i = 0; (asPath != null) && (i < asPath.length); i++)
                curLibPath[i+1] = asPath[i];
        }
        // When the caller supplied a non-empty array, the same array instance is returned and
        // stored.
        return curLibPath;
    }

    /**
     * Only initStage and loadLibrary-era stages see this change; the builtin package manager's
     * flags were already fixed in the constructor with the value at that time (true).
     */
    public void showDeprecationWarnings(boolean show)
    {
        this.showDeprecationWarnings = show;
    }

    /**
     * Like showDeprecationWarnings, this updates a field that setupBuiltinLoader already read
     * during construction, so the builtin flags do not change. Per-stage register allocation comes
     * from stage.disableRegisterAllocation instead.
     */
    public void disableRegisterAllocation(boolean disable)
    {
        this.disableRegisterAllocation  = disable;
    }
    
    /**
     * Stored only for callers of getGeneratedLibDirectory; nothing else in this class reads it.
     */
    public void setGeneratedLibDirectory(String dir)
    {
        this.genLibDir = dir;
    }
    
    public String getGeneratedLibDirectory()
    {
        return genLibDir;
    }

    /**
     * Read the top level definitions and load the system classes.
     * Returns the canonical system classes path, or null on failure.
     */
    private String setupBuiltinLoader(String systemClasses)
    {
        Benchmark.reset();
                
        // -- Read system source 
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        
        // An explicit systemClasses location is tried first; otherwise a default location is
        // resolved, which depends on whether the flex.platform.CLR system property is set.
        Object systemPath = null;
        if (systemClasses != null)            
        {
            systemPath = pathResolver.resolveLocation(systemClasses);
        }
        else{
            if( System.getProperty("flex.platform.CLR") != null ) {
                systemPath = pathResolver.resolveLocation("/bin/flex/system_classes");
            }
            else {
                systemPath = pathResolver.resolveLocation(pathResolver.getFlexReadPath()+File.separator+"system_classes");
                }
        }
        
        File systemPathFile = null;
        // resolveLocation may return a File, a URL, or something else (for example null). Anything
        // other than a File or URL falls through to the final error and a null result.
        if (systemPath instanceof File)
        {
            systemPathFile = (File)systemPath;
        }
        else if (systemPath instanceof URL)
        {
            // Is this really local?
            URL systemPathURL = (URL)systemPath;
            // Only the path component of the URL is kept, so a URL that does not point to local
            // storage yields a File that fails the directory check below.
            systemPathFile = new File(systemPathURL.getFile());
        }
            
        if (systemPathFile != null)
        {
 
        // The system classes must be a directory, because toplevel.as and the class files are read
        // from inside it.
        if (!systemPathFile.isDirectory())
        {
            ServiceFactory.getLogger().logError("Mxml Manager: System classes could not be loaded: " + systemPath);
            return null;
        }

        String canonicalPath = null;
        try
        {
            // topLevel is shared state: every CompilerPackageManager built later, including each
            // stage's manager in initStage, receives this same source text.
            canonicalPath = systemPathFile.getCanonicalPath(); 
            String topLevelPath = canonicalPath + File.separator + "toplevel.as";
            topLevel = FileUtils.readFile(topLevelPath, null);
        }
        catch (IOException ex)
        {
            if (Trace.error) ex.printStackTrace();
            ServiceFactory.getLogger().logError("Mxml Manager: File not found: toplevel.as");
            return null;
        }
        
        // The flags start from a fixed base value, and options are ORed in. The embed flag is
        // always set for the builtin classes.
        int compileFlags = 9;
		if (!showOverrideWarnings)
			compileFlags |= CompileFlags.kCompileSuppressOverrideWarnings;
        if (!showDeprecationWarnings)
            compileFlags |= CompileFlags.kCompileSuppressDeprecationWarnings;

        if (disableRegisterAllocation)
            compileFlags |= CompileFlags.kCompileDisableRegisters;
            
        compileFlags |= CompileFlags.kCompileEmbed;
                    
        // builtinPackageManager is created before the loader below. If constructing that loader
        // throws IOException, the manager still exists but has no builtin loader attached.
        builtinPackageManager = new CompilerPackageManager(SWF_VERSION, topLevel, compileFlags);
                
        // Read each classfile off disk and parse it, then add to system loader.
        try
        {
            // Calls getCanonicalPath a second time because the earlier canonicalPath local lives
            // in a different try block. An IOException here is logged, but the canonical path is
            // still returned.
            BuiltinLoader builtinLoader = new BuiltinLoader(new String[] {systemPathFile.getCanonicalPath()});
            builtinLoader.setNamespaceResolver(namespaces);
            builtinLoader.setDefaultPriority(BUILTIN_PRIORITY);
            // The loader gets the package manager both as its pm field and as its parent, and it
            // is registered with that manager before load() runs.
            builtinLoader.pm = builtinPackageManager;
            builtinLoader.setParent(builtinPackageManager);
            builtinPackageManager.addLoader(builtinLoader);
            builtinLoader.load();
            Benchmark.time("Loaded system classes");
        }
        catch (IOException ex)
        {
            ServiceFactory.getLogger().logError("Mxml Manager: System path not found: " + systemPathFile);
        }

        // The returned canonical path goes back to the constructor only for trace output; a null
        // return means the builtin setup was aborted before the package manager was created.
        return canonicalPath;
        }
            
        // Reached only when resolveLocation gave neither a File nor a URL; systemClasses here is
        // the caller's argument, possibly null.
        ServiceFactory.getLogger().logError("Mxml Manager: System classes could not be loaded: " + systemClasses + " does not exist.");
        return null;
    }

    /**
     * Rewrites each asPath element in place with its canonical path. Entries that cannot be
     * resolved are logged and left as given, so they still reach the ASClassLoader and MxmlLoader
     * that initStage builds.
     */
    private void setupActionScriptClasspath()
    {
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();

        for (int i = 0; (asPath != null) && (i < asPath.length); i++)
        {
        	// The ActionScript path uses the same thread-local PathResolver as the other lookups,
        	// so relative entries resolve against that thread's context.
        	Object location = pathResolver.resolveLocation(asPath[i]);
            if ( location instanceof File)
            {
                try
                {
                    File file = (File)location;
                    asPath[i] = file.getCanonicalPath();
                }
                catch (IOException ex)
                {
                    ServiceFactory.getLogger().logError("Mxml Manager: ActionScript path not found: " + asPath[i]);
                }
            }
            else if (location instanceof URL)
            {
                // A URL entry is accepted only if its path part names an existing local file;
                // otherwise it is rejected as remote and left unchanged.
                URL url = (URL)location;
                File file = new File(url.getFile());
                
                // An IOException from canonicalization here trips an assertion rather than being
                // logged.
                if (file.exists())
                {
                    try
                    {
                        //-- If this is a local file, use it as is.
                        asPath[i] = file.getCanonicalPath();
                    }
                    catch (IOException io)
                    {
                        Assert.testAssertion(false);
                   }
                }
                else
                    ServiceFactory.getLogger().logError("Mxml Manager: Remote URL based ActionScript paths not supported: " + url);

            }
            else
                ServiceFactory.getLogger().logError("Mxml Manager: ActionScript path not found: " + asPath[i]);
        }
    }
        
    /**
     * Returns the manager-wide resolver. Each stage works on its own NamespaceResolver built from
     * this one in initStage.
     */
    public NamespaceResolver getNamespaceResolver()
    {
        return this.namespaces;
    }
        
    /**
     * Every manifest for every URI is loaded into the shared resolver, so this can also be called
     * after construction to add more namespaces to later stages.
     */
    public void loadNamespaces(Map manifestMap)
    {
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        // An empty map loads nothing; a null map throws NullPointerException here.
        Iterator uriIterator = manifestMap.keySet().iterator();
        String uri;
        while (uriIterator.hasNext())
            {
            uri = (String) uriIterator.next();
            // The cast requires each value to be a LinkedList; another List type would throw
            // ClassCastException outside the try block.
            LinkedList manifestList = (LinkedList) manifestMap.get(uri);
            Iterator manifestIterator = manifestList.iterator();
            String manifestUri;
            while (manifestIterator.hasNext())
            {
                manifestUri = (String) manifestIterator.next();

                Object location = pathResolver.resolveLocation(manifestUri);
                try
                {
                    if (location instanceof URL){
                        URL url = (URL)location;
                        URLConnection urlConnection = url.openConnection();
                        InputStream inputStream = urlConnection.getInputStream();
                        getNamespaceResolver().loadManifest(uri, inputStream, url.toString());
                    }
                    else if (location instanceof File){
                    	File file = (File)location;
                        InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                        getNamespaceResolver().loadManifest(uri, inputStream, file.getCanonicalPath());
                    }
                    else{
                        ServiceFactory.getLogger().logError("Mxml Manager: Unable to locate manifest file: " + manifestUri);
                    }
                }
                catch(Exception e)
                {
                    // Errors from earlier manifests in a URI's list are swallowed. For example,
                    // with manifests {m1, m2} for one URI, a failure on m1 alone is silent, while
                    // a failure on m2 is logged with m2's location. A missing location is logged
                    // by the else branch above instead.
                    if (!manifestIterator.hasNext()) // Only report a failure of the last manifest for this namespace
                        ServiceFactory.getLogger().logError("Mxml Manager: Unable to load manifest file, " + uri + " from: " + manifestUri);
                }
            }
        }
    }
        
    /** Set up the chain of loaders to compile a specific MXML file. */
    public void initStage(Stage stage, String appRoot)
    {
        // Must be called before the stage compiles. It fills stage.manager, namespaces,
        // resourceLoader, libraryLoader, mxmlLoader and loader, and reads stage.client,
        // stage.encoding, stage.globalCssUrl and the stage's debug settings.
        stage.manager = this;
                
        // The canonical appRoot is passed to loadLibrary below and becomes that SWC loader's cache
        // key.
        appRoot = FileUtils.canonicalPath(appRoot);
          
        String encoding = stage.encoding;
		
        // Setup stylesheets
        if (stage.globalCssUrl != null)
        {
            Definition srcDef;
            srcDef = null;
            // The global stylesheet becomes an implicit, internal, non-synthetic definition in the
            // stage's symbol table; a load failure is logged and compilation setup continues.
            try
            {
                srcDef = new Definition(stage.globalCssUrl, null);
                srcDef.setLocationFromSource(stage.globalCssUrl);
                srcDef.setSynthetic(false);
                srcDef.setInternal(true);
                srcDef.setImplicit(true); // Do not output as option value in SAT data
                stage.symtab.define(srcDef);
            }
            catch (IOException io)
            {        
                ServiceFactory.getLogger().logError("Mxml Manager: Failed to load global stylesheet: " + stage.globalCssUrl);
            }
        }
        
        // Copies the manager-level setting onto the stage at this moment; later calls to
        // showDeprecationWarnings affect only stages initialized afterwards.
        stage.showDeprecationWarnings = this.showDeprecationWarnings;

        // Each stage gets its own resolver built from the manager's, and every loader created
        // below is given this per-stage instance.
        stage.namespaces = new NamespaceResolver(namespaces);
                                
        // -- Component resources
        stage.resourceLoader = new CompositeResourceLoader();
        stage.resourceLoader.setNamespaceResolver(stage.namespaces);
        stage.resourceLoader.setParent(builtinPackageManager);
        stage.resourceLoader.setDefaultPriority(RESOURCE_PRIORITY );
        stage.resourceLoader.setComponentLoader(false);

        // The five resource loaders share one configuration: builtin parent, resource priority,
        // the stage namespaces and non-component mode. They are grouped under
        // stage.resourceLoader, which is also added to the library composite at the end.
        Loader[] resourceLoaders = new Loader[5];
        resourceLoaders[0] = new SwfLoader();
        resourceLoaders[1] = new ImageLoader();
        resourceLoaders[2] = new SwcLoader();
        resourceLoaders[3] = new SVGLoader();
        resourceLoaders[4] = new SoundLoader();        

        // The loop covers every entry in resourceLoaders, so a new resource type needs only a new
        // array slot of the right size.
        for (int i = 0; i < resourceLoaders.length; i++)
        {
            resourceLoaders[i].setParent(builtinPackageManager);
            resourceLoaders[i].setDefaultPriority(RESOURCE_PRIORITY );
            resourceLoaders[i].setNamespaceResolver(stage.namespaces);
            resourceLoaders[i].setComponentLoader(false);
            stage.resourceLoader.addLoader(resourceLoaders[i]);
        }
        // Setup the application and library resources
        int compileFlags = stage.client.compileFlags;
                
        // These three flags are always added to the client's flags; the remaining flags depend on
        // the manager's warning settings and the stage's debug and speed options.
        compileFlags |= CompileFlags.kCompileAllowInternalImport;
        compileFlags |= CompileFlags.kCompileAutoGenProperties;
        compileFlags |= CompileFlags.kCompileEmbed;
                
        if (!showDeprecationWarnings)
            compileFlags |= CompileFlags.kCompileSuppressDeprecationWarnings;              
        if (stage.disableRegisterAllocation)
            compileFlags |= CompileFlags.kCompileDisableRegisters;              
        if (stage.optimizeForSpeed)
            compileFlags |= CompileFlags.kCompileBytecodeOp;
        // Code coverage tracing needs both SWD output and the flex.CodeCoverageTrace system
        // property; setting the property alone adds nothing.
        if ((stage.needSwd()) && (System.getProperty("flex.CodeCoverageTrace") != null))
            compileFlags |= CompileFlags.kCompileCCTrace;
        if (stage.needSwd())
            compileFlags |= CompileFlags.kCompileExportDebug; // Generate debug info in SWF
		if (!showOverrideWarnings)
			compileFlags |= CompileFlags.kCompileSuppressOverrideWarnings;

        // Unlike the builtin manager, this one uses the client's SWF version and the per-stage
        // flags, while sharing the same toplevel source.
        CompilerPackageManager appPackageManager = new CompilerPackageManager(stage.client.swfVersion, topLevel, compileFlags);
        appPackageManager.setEncoding(encoding);
        
        // appLib's parent is the builtin manager, not appPackageManager, even though it is added
        // to appPackageManager below.
        LibraryLoader appLib = new LibraryLoader();
        appLib.setDefaultPriority(SOURCE_PRIORITY);
        appLib.setNamespaceResolver(stage.namespaces);
        appLib.setParent(builtinPackageManager);
        stage.libraryLoader = appLib;
        
        // Set up a mxml loader for the application source.
        MxmlLoader appMxml = new AppRootMxmlLoader(stage, this, appPackageManager);
        // The application MXML loader is parented to appPackageManager, so lookups it cannot
        // resolve go through that manager and then, through its parent, to the builtin classes.
        appMxml.setDefaultPriority(SOURCE_PRIORITY);
        appMxml.setNamespaceResolver(stage.namespaces);
        appMxml.setResourceLoader(stage.resourceLoader);
        appMxml.setParent(appPackageManager);
        stage.mxmlLoader = appMxml;

        // Set up a Class loader for the application source.
        ASClassLoader appAS = new AppRootASClassLoader(stage, appPackageManager);
        // debug follows needSwd, so ActionScript is compiled with debug information exactly when
        // the stage produces SWD output.
        appAS.pm = appPackageManager;
        appAS.debug = stage.needSwd();
        appAS.setDefaultPriority(SOURCE_PRIORITY);
        appAS.setNamespaceResolver(stage.namespaces);
        appAS.setResourceLoader(stage.resourceLoader);
        appAS.setParent(appPackageManager);
        // The parent link is set before loaders are added. Loaders are registered in the order
        // library, application MXML, application ActionScript, then shared MXML and ActionScript,
        // and finally libraries.
        appPackageManager.setParent(builtinPackageManager);
        appPackageManager.addLoader(appLib);
        appPackageManager.addLoader(appMxml);
        appPackageManager.addLoader(appAS);

        // The shared loaders are added only when asPath has entries. Both loaders receive the same
        // asPath array, which was canonicalized in place in the constructor.
        if (asPath != null && asPath.length > 0)
        {
        	boolean isBuiltin = false;
        	ASClassLoader sharedAS = new ASClassLoader(asPath, isBuiltin, stage, appPackageManager);
        	sharedAS.pm = appPackageManager;
            sharedAS.debug = stage.needSwd();
        	sharedAS.setDefaultPriority(SOURCE_PRIORITY);
    		sharedAS.setNamespaceResolver(stage.namespaces);
            sharedAS.setResourceLoader(stage.resourceLoader);
    		sharedAS.setParent(appPackageManager);
    		
            // The shared MXML loader is registered before the shared ActionScript loader, the
            // reverse of the application root pair above.
            MxmlLoader sharedMxml = new MxmlLoader(stage, this, asPath, appPackageManager);
        	sharedMxml.setDefaultPriority(SOURCE_PRIORITY);
        	sharedMxml.setNamespaceResolver(stage.namespaces);
        	sharedMxml.setResourceLoader(stage.resourceLoader);
    		sharedMxml.setParent(appPackageManager);
        	appPackageManager.addLoader(sharedMxml);
        	
        	appPackageManager.addLoader(sharedAS);
		}
        
        // Libraries (lowest priority)
        Benchmark.reset();
    	
    	// Every SWC library and the stage's resource loader are grouped under this one composite,
    	// which is added to appPackageManager last.
    	VersioningCompositeLoader vcl = new VersioningCompositeLoader();
        vcl.setParent(appPackageManager);
                        
        // Each library path entry goes through loadLibrary, so unchanged SWCs come from the cache;
        // entries that fail to load are skipped. This includes a null slot 0 left by fixLibPath.
        if (libPath != null)
        {
            for (int i = 0; i < libPath.length; i++)
            {
                SwcLoader libLoader = this.loadLibrary(libPath[i], stage, LIBRARY_PRIORITY);
                if (libLoader != null)
                {
            		libLoader.setBuiltin(true);
                    vcl.addLoader(libLoader);
                }
            }
        }
        // Debug libraries are added only for stages that produce SWD output, after the regular
        // libraries in the composite.
        if (stage.needSwd())
        {
            if (debugLibPath != null)
            {
                for (int i = 0; i < debugLibPath.length; i++)
                {
                    SwcLoader debugLibLoader = this.loadLibrary(debugLibPath[i], stage, DEBUG_LIBRARY_PRIORITY);
                    if (debugLibLoader != null)
                    {
                        debugLibLoader.setBuiltin(true);
                        vcl.addLoader(debugLibLoader);
                    }
                }
            }
        }

        // The application root is also tried as a SWC location; unlike the library path entries,
        // this loader is not marked builtin.
        SwcLoader appSwc = this.loadLibrary(appRoot, stage, LIBRARY_PRIORITY);
        if (appSwc != null)
        {
            vcl.addLoader(appSwc);
        }
        
        // Add standalone resources
        vcl.addLoader(stage.resourceLoader);
        // The timer started by Benchmark.reset above measures only the library loading section.
        Benchmark.time("Loaded SWC libraries");
        // Because the resource loader was added to vcl, it is reachable both through vcl and
        // through stage.resourceLoader.
        appPackageManager.addLoader(vcl);
        
        // stage.loader is the single entry point for the stage's class lookups; the builtin
        // manager is reached through its parent link.
        stage.loader = appPackageManager;

    }
    
    /**
     * The theme loader hangs off the builtin manager rather than a stage's package manager. A
     * false return from load(stage.theme) makes this return null, so callers must check.
     */
    public ThemeLoader loadTheme(Stage stage)
    {
        ThemeLoader themeLoader = new ThemeLoader();
        themeLoader.setNamespaceResolver(stage.namespaces);
        themeLoader.setParent(builtinPackageManager);
        themeLoader.setDefaultPriority(THEME_PRIORITY);
        themeLoader.setComponentLoader(false);
        // Nothing is cached here: each call builds and loads a new ThemeLoader.
        if(!themeLoader.load(stage.theme)) return null;
        return themeLoader;
    }
    
    /**
     * A null FontManager passed to the constructor is replaced on first call with one created from
     * the JRE font manager class name; after that the same instance is returned.
     */
    public FontManager getFontManager(){
        if (fontManager == null){       		
        	fontManager = FontManager.create(new String[]{"macromedia.fonts.JREFontManager"}, null);
        }            
        return fontManager;
    }
    
    
    /**
     * Guards loaderCache: cache reads and staleness checks run under the read lock, and building
     * and inserting a new loader runs under the write lock.
     */
    private WriterPreferenceReadWriteLock rwlock = new WriterPreferenceReadWriteLock();    
    /**
     * Final, so it must be assigned in the constructor, which passes this manager to the builder.
     */
    private final LibraryBuilder libraryBuilder;
    
    public LibraryBuilder getLibraryBuilder()
    {
    	return libraryBuilder;
    }
    
    /**
     * Keyed by the path string exactly as given to loadLibrary, with SwcCacheInfo values.
     * Different spellings of one location are therefore cached separately.
     */
    private Map loaderCache = new HashMap();
    
    /**
     * A cached SWC loader together with the modification times of the
     * files it was built from.
     */
    private class SwcCacheInfo
    {
        /** Reference to a SWCLoader */
        public SwcLoader loader;
        /**
         * Maps file location strings to Long modification times; needsReload compares these
         * against the current file dates.
         */
        public HashMap locations;
        
        /**
         * Records the loader's files and their times at the moment of caching. When the loader
         * prefers source, it also records each non-implicit, non-synthetic definition's source and
         * its supertypes up to the first one from a builtin loader.
         */
        SwcCacheInfo(SwcLoader swcLoader)
        {
            locations = new HashMap();

            this.loader = swcLoader;
        
            // When preferring source, record the dates of the defined classes
            // and of their non-builtin supertypes.
            if( swcLoader.isPreferSource() )
            {
                // A definition's own location is recorded even if it is not a Type; only Types
                // have their superclass chain walked.
                Iterator it = loader.getSymbolTable().getDefinitionIterator();
                while (it.hasNext())
                {
                    Definition d = (Definition)it.next();
                    // exclude implicits too, since we don't trust these dates
                    if( !d.isImplicit() && !d.isSynthetic() )
                        locations.put(d.getLocation(),new Long(d.getLocationTime()));
                    if (d instanceof Type)
                    {
                        // check and see if this thing is inherited from outside the swc.
                        Type t = ((Type)d).getSuperType();
                        // The walk stops at the first supertype whose loader is builtin, so
                        // framework classes never mark a library stale.
                        while( (t != null) && !t.getLoader().isBuiltin() )
                        {
                            // exclude implicits too, since we don't trust these dates
                            if( !t.isImplicit() && !t.isSynthetic() )
                                locations.put(t.getLocation(),new Long(t.getLocationTime()));
                            t = t.getSuperType();
                        }
                    }
    	        }
            }
            // getLoaded entries are added last, so for a location that appears twice, the time
            // from getLoaded wins.
            Map loaded = loader.getLoaded();
            Iterator it = loaded.keySet().iterator();
            while( it.hasNext() )
            { 
                String path = (String) it.next();
                locations.put(path,loaded.get(path));
            }
        }
        
        /**
         * Returns true if nothing was recorded, or if any recorded file is missing, unreadable, or
         * modified later than recorded.
         */
        public boolean needsReload()
        {
            // An empty map forces a rebuild, so a loader that recorded no files is never reused.
            if( locations.size() == 0 )
                return true;
            Iterator it = locations.keySet().iterator();
            while( it.hasNext() )
            {
                String location = (String)it.next();
                long date = ((Long)locations.get(location)).longValue();
                // Round dates to whole seconds
                date = date - (date % 1000);
                // Both times are truncated to whole seconds before comparing. For example,
                // recorded 1234567 and current 1234999 both become 1234000 and count as unchanged,
                // while current 1235001 becomes 1235000 and triggers a reload.
                File f = new File(location);
                long compareDate = f.lastModified();
                // Round dates to whole seconds
                compareDate = compareDate - (compareDate % 1000);
                // Only a strictly newer file forces a reload; a file whose date moved back in time
                // counts as unchanged.
                if( !f.exists() || !f.canRead() || compareDate > date  )
                {
                    return true;
                }
            }
            return false;
        }
        
    }

    /**
     * Uses the builtin manager as parent and records the library's files as stage dependencies.
     */
    public SwcLoader loadLibrary(String path, Stage stage, int priority)
    {
    	return loadLibrary(path, stage, priority, builtinPackageManager, true);
    }
    
    /**
     * Returns a loader for path, reused from the cache when it is not stale. It returns null if
     * loading fails or the thread is interrupted while waiting for the lock.
     */
    public SwcLoader loadLibrary(String path, Stage stage, int priority, Loader parent, boolean recordDeps)
    {
            
        SwcCacheInfo info = null;
        // Reuse the cached loader for this path unless its files have changed.
        try
        {
            // The cache lookup and the needsReload file checks both run under the read lock, so
            // several stages can check the same library at once.
            rwlock.readLock().acquire();
            
            info = (SwcCacheInfo) loaderCache.get(path);
            if (info != null)
            {
                // A stale entry is not removed here; it stays in the map until a successful reload
                // replaces it with put.
                if( info.needsReload() )
                {
                    if (Trace.mxml)
                        Trace.trace("Need to reload library path " + path);
                    info = null;
                }
                else
            {
                    if (Trace.mxml)
                        Trace.trace("Already loaded library path " + path);
            }
        }
        }
        catch (InterruptedException interrupted) 
        {
            // An interrupt returns null, and callers such as initStage treat that the same as a
            // library that failed to load.
            return null;
        }
        finally {
            rwlock.readLock().release();
        }
        // The read lock is released before the write lock is taken, so another thread may build
        // the same path in the meantime; the last put wins.
        if (info == null)
        {            
            try
            {
                rwlock.writeLock().acquire();
                
        // Preferring source is fixed when the loader is built. Because the cache key is only the
        // path, a later stage with a different preferSource setting reuses this loader until it
        // goes stale.
        SwcLoader newLoader = new SwcLoader(stage.preferSource || preferSource);
        newLoader.setNamespaceResolver(namespaces);
       	newLoader.setParent(parent);
        newLoader.setDefaultPriority(priority);
            
                if (Trace.mxml) Trace.trace("New library path " + path);
                // The loader is cached only if load succeeds, so a failed path is retried on the
                // next call.
                boolean success = newLoader.load(path);
                if (success)
        {
                    info = new SwcCacheInfo(newLoader);
            
                    // The SwcCacheInfo constructor captures file times right after loading, so
                    // files changed during the load are compared against post-load dates.
                    loaderCache.put(path, info);
        		}
            
        
                    
            }
            catch (InterruptedException interrupted) 
            {
                return null;
            }
            finally {
                rwlock.writeLock().release();
            }
        }
        // From here on no lock is held, and the cached loader is shared between stages.
        if (info != null)
        {
	        // Every file the loader read is added to the stage's libs, whether or not recordDeps
	        // is set.
	        stage.libs.addAll(info.loader.getLoaded().keySet());
            // The shared cached loader is given this call's parent, so the last caller decides the
            // parent for every stage that holds it.
            info.loader.setParent(parent);
            
            // With recordDeps set, each loaded file and its modification time are copied into
            // stage.includes, so the stage's document depends on the library files.
            if (recordDeps)
            {
                Map loaded = info.loader.getLoaded();
                Iterator it = loaded.keySet().iterator();
                while (it.hasNext())
                {
                    String dependency = (String) it.next();
                    if (Trace.mxml) Trace.trace( "Recording " + dependency + " as a document dependency" );
                    Long lastModified = (Long)loaded.get(dependency);
                    // Duplicate paths overwrite earlier entries, so the stage keeps the time from
                    // the most recently loaded library.
                    stage.includes.put(dependency, lastModified);
                }
            }
            return info.loader;
        }
        else
        {
            // Reached when the load failed; nothing was cached and nothing was added to the stage.
            return null;
        }
    }
    
    /**
     * Returns the stored array itself, possibly with a null first slot from fixLibPath, so changes
     * made by the caller are visible to later initStage calls. The same holds for the two getters
     * below.
     */
    public String[] getLibPath()
    {
    	return libPath;
    }
    
    public String[] getDebugLibPath()
    {
    	return debugLibPath;
    }
    
    public String[] getAsPath()
    {
    	return asPath;
    }
}
