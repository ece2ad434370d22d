package macromedia.asc;

import flex.compiler.CompositeLoader;
import flex.compiler.CyclicalReferenceException;
import flex.compiler.parser.ASFile;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import macromedia.util.Assert;
import macromedia.util.Trace;

/*  
    This class is responsible for the creation and maintenance of AsPackage
    objects, which are symbol tables that hold the programs for various
    class files.  It also generates the bytecodes for the code 
    generation section.  As such, it is divided into two sections, one
    to create all the AsPackage objects, and the other to construct the
    bytecodes from the AsPackage objects.  Finally, it also has a number
    of book-keeping functions, such as where all the class files are
    stored (for fast lookups) and information about the classes.
*/

public abstract class AsPackageManager extends CompositeLoader implements CompileFlags
{
    public Map m_packageMap;        // AsPackages (canonical)
    public Map m_includesMap;       // The includes list, mapping include.as into names

    protected Set m_errorClassSet;  // Set of files with errors

    protected Set m_compileSet;     // Set of objects in the compile process
 
    private Set m_asLoadSet;        // Set of objects for archiver
    
    protected Map m_packageFlags; // Flags for packages used during various stages

    private AsPackageLevel m_globalPackageLevel;    // Top-level package level
    private AsPackageLevel m_intrinsicPackageLevel; // Another package level
    private  ActionScriptCompiler m_bytecodeCompiler;  // bytecode compiler
    private boolean m_errorsExist;                  // Set to true if compile errors
    private boolean m_inMainScript;                 // Or in the main compile loop
    /**
     * A one-element array so that callees can advance the shared counter. It is reset to {0} by
     * clear() and by the constructor.
     */
    private int m_nextImportOrder[];                // Static array for order
    private int m_compileFlags = 0;                 // Flags for the manager
    private Set m_classpathCache = new HashSet();   // cache for previous class names
    /**
     * Neither this set nor m_classpathCache is reset by clear(), so their entries outlive a clear.
     */
    private Set m_notFoundCache = new HashSet();    // cache for previous not found classes
    private Map globalFileTable; // caches (filename) => (file location, file text)

    private boolean inTopLevel = false;

    private String m_encoding;                      // Source encoding passed to compilers

    public abstract int getCurrentPlayerVersion();

    // Constants for the result values of AsPackageManager.loadAsPackage
    
    // The abscense of all the flags signifies success.
    
    public static final int kLoadErrorSuccess         = 0;

    // Class was possibly spotted, but could not be loaded. The error parameter
    // is returned as kLoadErrorNotLoaded and the result AS class is null.
    
    public static final int kLoadErrorNotLoaded       = 1;

    // Class has a dependency on itself, and no class vtable was written
    // for the value. The result on the AS class is null.
    
    public static final int kLoadErrorCircular        = 2;

    // Class had an error somewhere in its hierarchy, so its ancestor
    // SHOULD already be in the error set. The class itself, however,
    // may not have had any errors.

    public static final int kLoadErrorHadErrors       = 3;

    // Wildcard import statements are not loaded directly.
    
    public static final int kLoadErrorIsWildcard      = 4; 
                                                     
                                                     
    protected void clear()
    {
        m_packageMap.clear();
        m_errorClassSet.clear();
        m_compileSet.clear();
        m_asLoadSet.clear();
        m_packageFlags.clear();
        m_globalPackageLevel = new AsPackageLevel("_global");
        m_intrinsicPackageLevel = new AsPackageLevel("_global");
        m_bytecodeCompiler = null;
        m_errorsExist = false;
        m_inMainScript = true;
        m_nextImportOrder = new int[]{0};
        inTopLevel = false;
        m_mainScriptClassSet.clear();
        asoMap.clear();
    }

    public abstract ActionScriptCompiler getNewActionScriptCompiler(int compileFlags,
                                                                    AsActionsContainerInfo acInfo,
                                                                    int optimizeFlags,
                                                                    boolean includeGeneration,
                                                                    boolean asArchives);

    public ActionScriptCompiler getNewActionScriptCompiler(int compileFlags, AsActionsContainerInfo acInfo)
    {
        ActionScriptCompiler compiler = getNewActionScriptCompiler( compileFlags, acInfo,
                                                                    5,
                                                                    false,
                                                                    false);

        return compiler;
    }

    public void setEncoding(String e) { m_encoding = e; }
    public String getEncoding() { return m_encoding; }

    // Dump compile errors for a compiler object.  This dumping is specific to
    // the platform, so each platform responds differently to the error messages
    
    public abstract boolean dumpErrors(ActionScriptCompiler csc, String errorPrefix);

    // Return the min debugging bitmap for the platform.
    // We allow platforms to use a min bitmap so the type of debugging
    // can be more specific for the runtime.
    
    public abstract int getDebuggerBitmap();

    boolean errorsExist() { return m_errorsExist; }

	public Map getGlobalFileTable() { return globalFileTable; }
    
    public boolean isInTopLevel()
    {
        return inTopLevel;
    }

    public void setInTopLevel(boolean inTopLevel)
    {
        this.inTopLevel = inTopLevel;
    }
    
    public AsPackageManager()
    {
        m_packageMap = new HashMap();
        m_includesMap = new HashMap();
        m_errorClassSet = new HashSet();
        m_compileSet = new HashSet();
        m_asLoadSet = new HashSet();
        m_packageFlags = new PackageFlagMap();
        m_globalPackageLevel = new AsPackageLevel("_global");
        m_intrinsicPackageLevel = new AsPackageLevel("_global");
        m_bytecodeCompiler = null;
        m_errorsExist = false;
        m_inMainScript = true;
        m_nextImportOrder = new int[]{0};
		globalFileTable = new HashMap();
    }

    // Ensure that the AsPackage object has been fully loaded, which is needed to successfully
    // return results from the loader.  The flag parameter tells the compile system
    // if this was included in the main loop.  Each class must have precisely one
    // loaded tree from one or multiple files that are always included.

    private Set m_mainScriptClassSet = new HashSet();

    /**
     * Resolution runs in a fixed order: classpath check, the already-loaded map, the not-found
     * cache, an existing ASO, then a compile followed by a second ASO load. Results come back
     * through the one-element arrays: error[0] always, and alreadyLoaded[0] only when the package
     * was already in the map, so callers must preset it to false.
     */
    protected AsPackage getAsPackage(String classname, boolean[] alreadyLoaded, int[] error, boolean load, int importOrder, boolean compileIfNeeded)
    {
    	// findClassName is consulted only for names not yet cached. Once a name has been seen,
    	// later calls skip the lookup.
    	if (!m_classpathCache.contains(classname) && !findClassName(classname))
            return null;
    	else
	    	m_classpathCache.add(classname);

        AsPackage pkg = (AsPackage)(m_packageMap.get(classname));
        BitSet flag = (BitSet)m_packageFlags.get(classname);

        if (pkg != null)
        {
            // The package is already loaded, but may be included in this
            // filelist for the first time, so any imporths must be updated

            if (!flag.get(3) && load)
            {
                flag.set(3); // requires import
                registerPackageName(classname, new StringBuffer(), pkg.getIntrinsicFlag());
            }

            // Notify that the file already exists
            alreadyLoaded[0] = true;
            error[0] = kLoadErrorSuccess;
            if( m_inMainScript ) {
            	m_mainScriptClassSet.add( classname );
            }
            return pkg;
        }
        
        // The map is checked before this cache, so a package put in through addPackage after a
        // failed lookup is still returned.
        if (m_notFoundCache.contains(classname))
        {
        	return null;
        }

        // All incoming files are classes, therefore a class must be loaded
        
        AsPackageName pname = new AsPackageName(classname);

        // We try, if necessary, to load the ASO file, and then continue,
        // or return early under special cases.... not found.
        // If ASO is successful, the classList already exists.
        
        error[0] = loadObjectFile(classname, load, null);
        
        // Success with no map entry means the ASO could not actually be installed. In that case
        // the flow continues to a compile instead of returning.
        if (error[0] == kLoadErrorSuccess)
        {
        	Object found = m_packageMap.get(classname);
        	
        	// Someone called loadAsPackage on something with an asoMap link,
        	// but that AsPackage couldn't actually be loaded; in that case
        	// continue as if the classname weren't linked.
        	
        	if (found != null)
        	{
        		if( m_inMainScript ) {
        			m_mainScriptClassSet.add(classname);
        		}
        		return (AsPackage)found;
        	}
        }
        
        // If some error occured with the circular reference, don't go on 
        else if (error[0] == kLoadErrorCircular || error[0] == kLoadErrorHadErrors)
            return null;
        
        // So we do not successfully load an ASO at this point, and we must either
        // return, or we must initiate an actual compile by setting the error set
        
        if (!compileIfNeeded)
            return null;
        
        //
        // NEED TO COMPILE THE AS FILE
        //
        
        ASFile a;

        try
        {
            a = findSource(classname, false);
            if (a == null)
                return null;// Although - could be filed in error or already loaded?
            if (a.text == null && a.tree == null && !a.isInternal)
            {
                a = findSource(classname, false);
            }
        }
        catch (CyclicalReferenceException e)
        {
            // Cycles are reported as Circular and are not cached as not-found, so the class can be
            // retried once the cycle unwinds.
            error[0] = kLoadErrorCircular;
            return null;
        }

        if (Trace.asc)
            Trace.trace(classname + ": tree? " + (a.tree != null) + " internal? " + a.isInternal);
        
        // We must provide the relative package name for debugging purposes
        //  This will prevent the collision of variable names during debugging...
        String relativePackagePath = classname.replace('.', java.io.File.separatorChar) + (a.location.endsWith(".as")?".as":".asi");
        // For example, "a.b.C" located at a path ending in ".as" gives "a/b/C.as" on Unix, and any
        // other location gives "a/b/C.asi". A source that already carries a tree skips compiling
        // and counts as success.
        error[0] = (a.tree == null) ? compileASFile(a.location, a.text, pname, relativePackagePath) : kLoadErrorSuccess;
        
        if (error[0] == kLoadErrorSuccess)
        {
            // We created an ASO file, now we have to see whether it can be loaded, or
            // if it is a failure.
            
            error[0] = loadObjectFile(classname, load, a);
            if (error[0] == kLoadErrorSuccess)
            {
            	AsPackage asPackage = (AsPackage)m_packageMap.get(classname);
            	
            	if (asPackage != null)
            	{
            		if (m_inMainScript)
            			m_mainScriptClassSet.add(classname);
            		
            		// Flag 64 follows isInternal on every load, so a package keeps no stale value
            		// from an earlier source.
            		if (a.isInternal)
            			asPackage.setFlags(64);
            		else
            			asPackage.clearFlags(64);
            		
            		return asPackage;
            	}
            }
            // If some error occured with the circular reference, don't go on 
            else if (error[0] == kLoadErrorCircular || error[0] == kLoadErrorHadErrors)
                return null;
        }
        // If some error occured with the circular reference, don't go on 
        else if (error[0] == kLoadErrorCircular || error[0] == kLoadErrorHadErrors)
            return null;
        
        // Failed to load ASO file after compile.... indicate not found.
        
        if (!m_notFoundCache.contains(classname))
        	m_notFoundCache.add(classname);
        
        error[0] = kLoadErrorNotLoaded;
        
        return null;
    }

    /**
     * The preset NotLoaded is what the caller sees when getAsPackage returns early, either for a
     * name not on the classpath or for a cached not-found name.
     */
    public AsPackage loadAsPackage(String classname, int[] error)
    {
        // Load the AsPackage.  Because this is a global call (not as part
        // of a file list search), we load the file in the main loop.
        
        error[0] = kLoadErrorNotLoaded;
        // load is true here, so a newly loaded class is marked for generation and its name
        // registered.
        return getAsPackage(classname, new boolean[]{false}, error, true, -1, true);
    }

    public AsPackage getAsPackageComplete(String classname) throws CodeGenException
    {
        return getAsPackageComplete(classname, true);
    }

    // So we have to regenerate the package data, and then return the object
    // from the map after loading.
    
    public AsPackage getAsPackageComplete(String classname, boolean throwErrors) throws CodeGenException
    {
        if (m_packageMap.containsKey(classname))
            return (AsPackage)m_packageMap.get(classname);
        else
        {
            // Hapless recompile.  Start by building a topLevel compiler.
            
            ActionScriptCompiler m_importCompiler = null;
            if (m_importCompiler == null)
            {
                // Starts from the manager's own flags, then adds the two bits noted below.
                int cf = getCompileFlags();
                cf |= 0x80000;  // load classes
                cf |= 0x20000;  // Not topvar
                m_importCompiler = getNewActionScriptCompiler(cf, null,
                                                              1, true, true);
            }
            else
                m_importCompiler.cleanCompiler();
            
            // Fake a compile by importing the class name.
            
            m_importCompiler.compile(classname + ";", false);
            if (throwErrors)
                dumpErrors(m_importCompiler, "");
            
            if (m_packageMap.containsKey(classname))
                return (AsPackage)m_packageMap.get(classname);
            
            return null;
        }
     }

    public AsPackage lookupPackage(String classname)
    {
        return (AsPackage)m_packageMap.get(classname);
    }

    /**
     * Null map values are skipped, and so are packages with flag 0x20 set.
     */
    void loadTypeIDs(AsSymbolTable symbolTable)
    {
        for (Iterator iterator = m_packageMap.values().iterator(); iterator.hasNext();)
        {
            AsPackage asPackage = (AsPackage)iterator.next();
            if (asPackage == null)
                continue;

            if((asPackage.getFlags() & AsPackage.kFlagTypechecked) == 0)
            	asPackage.getPackageNode().loadTypeIDs(symbolTable.getTypeTable(), symbolTable.getClassScopeMap(), asPackage.getImportTable());
        }
    }
    
    // returns 0 if success, error code otherwise
    
    int importPackage(String classname, Map wmap, boolean[] misusedWildcard)
    {
        String classnameStr = classname;

        // If we are a wildcard (and we should be no more than 1)
        // then we must load all the associated definitions, if we can
        // find their files
        
        int index = classnameStr.indexOf('*');

        if (index > -1 && index != classnameStr.length()-1)
        {
        	misusedWildcard[0] = true;
        	return kLoadErrorNotLoaded;
        }
        
        if (classnameStr.charAt(classnameStr.length()-1) == '*')
        {
            findClassNameByWildcard(classnameStr, wmap);
            return kLoadErrorIsWildcard;
        }
        else
        {
            boolean[] alreadyLoaded = { false };
            int[] error = { kLoadErrorSuccess };
            
            // load is false, so a freshly loaded class gets its requires-import bit cleared
            // instead of being registered.
            getAsPackage(classname, alreadyLoaded, error, false, -1, true);
            
            // Circular and HadErrors still count as success here when the class name can be found.
            if (error[0] == kLoadErrorSuccess
            	|| error[0] == kLoadErrorCircular
            	|| error[0] == kLoadErrorHadErrors)
	        {
            	// Test again to see if the ASO file is actually loaded or not.
            	// Weakness that getASPackage does not return load status.
                return (findClassName(classname)) ? kLoadErrorSuccess : kLoadErrorNotLoaded;
	        }

            return error[0];
        }
    }
    
    // Add the package name to the global package map (does not
    // add it to the compile map... must do that explicitly, so that
    // topLevel namespaces don't get added.

    boolean registerPackageName(String name, StringBuffer conflictName, boolean intrinsic)
    {
        // We start by looking up the package, and if there's an error we give up.
        
        if (!lookupPackageName(name, conflictName, false))
        {
            // Create the names used by the nodes, and then figure out which
            // package level to insert it into.  Intrinsic packages go into the
            // intrinsic package level unless they conflict there, in which case
            // they go into the global package level like all other packages.
            
            AsPackageName pname = new AsPackageName(name);
            AsPackageName pname2 = new AsPackageName(name);
        
            if (!intrinsic || m_intrinsicPackageLevel.lookupName(pname, conflictName))
                m_globalPackageLevel.insertName(pname2);
            else
                m_intrinsicPackageLevel.insertName(pname2);
            
            return true;
        }
        return false;
    }

    // Remove the package name, if it's in the package list
    
    void removePackageName(String name)
    {
        // Get a package name, and try removing it from the global
        // level first.  If it's not found there, then search the
        // intrinsic level
        
        AsPackageName pname = new AsPackageName(name);

        // The intrinsic level is tried only when the global level held no such name, so a name is
        // removed from at most one level.
        if (!m_globalPackageLevel.removeName(pname))
        {
            AsPackageName pname2 = new AsPackageName(name);
            m_intrinsicPackageLevel.removeName(pname2);
        }
    }

    int getPackageCount()
    {
        return m_packageMap.size();
    }

    // Clear the global compile maps.  This function is called before the global compile
    // phase.  Due to recursive compiles for dependencies (which must all the added), we
    // just kill those items in the compile list before we start.
    // For packages which need to be completely removed, utilize cleanClassASO() below.
    
    void clearGlobalCompileMaps()
    {
        m_compileSet.clear();
        m_asLoadSet.clear();
        m_mainScriptClassSet.clear();
    }

    // Update the package flags for a particular class.
    //  This is a little better than requiring so many member methods in AsPackage.
    
    void modifyPackageFlags(String classname, int flags, boolean clear)
    {
        AsPackage pkg = (AsPackage)m_packageMap.get(classname);
        if (pkg != null)
            pkg.modifyFlags(flags, clear);
    }
    
    // Clear all the flags set for packages
    
    void clearPackageFlag(int flag)
    {
        for (Iterator it = m_packageFlags.values().iterator(); it.hasNext();)
        {
            BitSet bf = (BitSet)it.next();
            bf.clear(flag);
        }
    }

    // Clean out the ASO from Map, and before the compile or tree building process
    // begins for that package.  Also kill the package name, so that we don't have
    // a name collision crash.
    
    void cleanClassASO(String classname)
    {
        asoMap.remove(classname);
        removePackageName(classname);
    }
    
    // Cascading error list for found errors during bytecode creation
    
    void addToErrorClassMap(String classname)
    {
        if (!m_errorClassSet.contains(classname))
            m_errorClassSet.add(classname);
    }

    public void setCompileFlags(int flags)
    {
        m_compileFlags = flags;
    }
    
    public int getCompileFlags()
    {
        return m_compileFlags;
    }
    
    // So now we need to verify that all the classes are not violating the
    // runtime dependency list.  Returns the list of offending classes, or
    // null if all dependencies are fine.
    
    String checkRuntimeDependencies()
    {
        clearPackageFlag(4);
    
        Set runtimeDepSet = new HashSet();
        
        for (Iterator it = m_packageMap.values().iterator(); it.hasNext();)
        {
            AsPackage pkg = (AsPackage)it.next();
            if (!pkg.checkRuntimeDependencies(runtimeDepSet, m_packageFlags))
            {
                StringBuffer circularClasses = new StringBuffer();
                
                Iterator it2 = runtimeDepSet.iterator();
                while (it2.hasNext())
                {
                    String classname = (String)it2.next();
                    circularClasses.append("\n");
                    circularClasses.append(classname);
                }
                return circularClasses.toString();
            }
        }
        return null;
    }
    
    // So we've loaded all our classnames, and now we're trying to sort them out.  Each
    // class will generally have 1+ dependencies, which means in the first pass we have
    // to peel 1+ packages until we get one that has no dependencies (Object).  After
    // that, we start coming back into each package name, unwinding the dependency list
    // but peeling out the baseclasses.
    //
    // That's the goal, anyway.  The data's jumbled when we get here.  We may reach
    // "Object" and add it and THEN try to add something that IT depends on and then
    // the package with Object and other things get jumbled up.  The most deeply nested
    // dependent of base jumps to the top of the list....
    //
    //  Classes -> Sprite -> Movie -> Array -> String -> Object
    //
    // The way that this technically works is at some point we end up adding Array to
    // the package list, and then comes String and places String before Array.  String
    // then depends on Object and we add Object.  Final results show:
    //
    //  Object -> String -> Array -> Movie -> Sprite -> Classes
    //
    // Yikes!!  So we have to rejigger this in the NEXT pass, where we ONLY re-jigger
    // if something actually goes afoul of those "test if already added" rules.
    
    void registerDependencies(Set dependencies, Set classesToTypecheck)
    {
        // Iterates over a snapshot because p.registerDependencies receives this manager and can
        // load more classes, which adds to m_mainScriptClassSet. Classes added during the pass are
        // not visited here.
        Object[] keys = m_mainScriptClassSet.toArray();
        for( int i=0; i < keys.length; i++ )  {
        	Object className = keys[i];
	        if (m_packageMap.containsKey(className))
	        {
	            AsPackage p = (AsPackage)m_packageMap.get(className);
	            BitSet flag = (BitSet)m_packageFlags.get(className);
	            
	            // m_nextImportOrder is shared by all packages, so import order numbers keep
	            // increasing across the whole pass. A package whose registration fails has its
	            // requires-import bit cleared.
	            if (!p.registerDependencies(this, m_nextImportOrder, dependencies, classesToTypecheck))
	                flag.clear(3);
	        } else {
	        	Assert.testAssertion( false ); // if we get here, the classes that we know about should be defined
	        }
        } 
    }

    // Methods for getting ordered info and the importTable
    
    List getOrderedDepsForClass(String classname)
    {
        AsPackage p = (AsPackage)m_packageMap.get(classname);
        return (p != null) ? p.getOrderedDeps() : null;
    }

    AsImportTable getImportTable(String classname)
    {
        AsPackage p = (AsPackage)m_packageMap.get(classname);
        return (p != null) ? p.getImportTable() : null;
    }

    /**
     * Works as a worklist. The loop re-reads errorClasses.size(), so classes added during the pass
     * are scanned too, and the closure is transitive. For example, if the errors start as {A}, B
     * depends on A and C depends on B, then B is added while scanning A and C while scanning B.
     */
    void cascadeCompilerErrors()
    {
        ArrayList errorClasses = new ArrayList();
        errorClasses.addAll(m_errorClassSet);
        final int numOriginals = errorClasses.size();

        for (int index = 0; index < errorClasses.size(); index++)
        {
            Iterator piter = m_packageMap.entrySet().iterator();
            while (piter.hasNext())
            {
                Map.Entry e = (Map.Entry)piter.next();
                String name = (String)e.getKey();
                AsPackage aspackage = (AsPackage) e.getValue();
                
                if (m_errorClassSet.contains(name))
                    continue;
                
                if (aspackage.isDependency((String)errorClasses.get(index)))
                {
                    m_errorClassSet.add(name);
                    errorClasses.add(name);
                }
            }
        }

        // Only the cascaded classes, from index numOriginals on, are purged here. The original
        // error classes already had their names removed when their own compile failed.
        for (int i = numOriginals; i < errorClasses.size(); i++)
        	cleanClassASO((String)errorClasses.get(i));
    }

    //===============================================================================
    // HashMap loader methods
    //===============================================================================

    // Keep separate map of ASO file loads...
    
    protected HashMap asoMap = new HashMap();

    /**
     * An ASO in asoMap takes precedence over f.tree. The map is keyed by the package's own name,
     * not by classname. Recording the path in m_asLoadSet makes compileASFile refuse that path
     * afterwards.
     */
    private int loadObjectFile(String classname, boolean generate, ASFile f)
    {
        // Try to load the ASO instance data into ASFile.  If one does not exist (asoMap
        // and f.tree both could not be found), then we just return "no such file".
        
        if (!asoMap.containsKey(classname) && (f == null || f.tree == null))
            return kLoadErrorNotLoaded;

        AsPackage asPackage = (AsPackage)asoMap.get(classname);
        
        if (asPackage == null)
            asPackage = f.tree;

        m_asLoadSet.add(asPackage.getFullASPath());
        m_packageMap.put(asPackage.getPackageName(), asPackage);
        
        BitSet flag = (BitSet)m_packageFlags.get(asPackage.getPackageName());
        
        // Classes are only marked for generation (and their names registered)
        // when requested; otherwise the flag is cleared.
        
        if (generate)
        {
            StringBuffer conflictName = new StringBuffer();

        	flag.set(3);
            registerPackageName(asPackage.getPackageName(), conflictName, asPackage.getIntrinsicFlag());
        }
        else
            flag.clear(3);
        
        int error;
        if ((error = importDependencies(asPackage)) != kLoadErrorSuccess)
            return error;
        
        return kLoadErrorSuccess;
    }

    /**
     * Also marks the name as found on the classpath, so getAsPackage will not call findClassName
     * for it. Flags and the registered name are left untouched.
     */
    public int addPackage(AsPackage asPackage)
    {
        // Hook up the dependencies and then return.
        
        // Completely override any existing package.
        m_packageMap.put(asPackage.getPackageName(), asPackage);
        m_classpathCache.add(asPackage.getPackageName());
        return importDependencies(asPackage);
    }
    
    /**
     * Stub packages stay in both maps. Any other name is removed from both maps even if absent,
     * and m_classpathCache keeps it.
     */
    public void removePackage(String packageName)
    {
        if(m_packageMap.containsKey(packageName))
        {
            AsPackage pkg = (AsPackage)m_packageMap.get(packageName);
            if(pkg.isStub)
                return; // never remove stubs
        }
        
        m_packageMap.remove(packageName);
        asoMap.remove(packageName);
    }
    
    /**
     * The checks run in this order: a path already loaded as an ASO gives NotLoaded, a class
     * already in error gives HadErrors, and a path already being compiled gives Circular. The last
     * case is how a recursive compile that reaches its own file is detected.
     */
    private int compileASFile(String asFilePath, String asFileSource, AsPackageName pname,
                              String relativePackagePath )
    {
        // Get the name, AS path, and then assert that we don't have a duplicate ASPATH in the
        // compile or class list (somehow easy to do).

        if (m_asLoadSet.contains(asFilePath))
            return kLoadErrorNotLoaded;

        String qualifiedClassname = pname.getName(); // Qualified packagename, same as classname at this point.
        
        // If the class is already in error, don't go through it again
        
        if (m_errorClassSet.contains(qualifiedClassname))
            return kLoadErrorHadErrors; // An error exists at file or ancestor.

        else if (m_compileSet.contains(asFilePath)) // isCircular - nothing to do here
            return kLoadErrorCircular;

        // Just add the file to the compile list.  If there are any compile
        // errors, or if one of its dependencies is an error, then the item will
        // be added to the error list.
        
        m_compileSet.add(asFilePath);
        
        try
        {
            int error = kLoadErrorSuccess;

            // Then just compile the contents
            
            AsActionsContainerInfo acInfo = new AsActionsContainerInfo(1 + (int)(Math.random() * Integer.MAX_VALUE),
                                                                       asFilePath, true);

            ActionScriptCompiler m_importCompiler;           
            m_importCompiler = getNewActionScriptCompiler(1024, acInfo);
                
            // Loads triggered while this file is compiled are not main-script loads, so they stay
            // out of m_mainScriptClassSet.
            boolean prevState = m_inMainScript;
            m_inMainScript = false;

            m_importCompiler.setPackageManager(this);
        
            m_importCompiler.setEncoding(m_encoding);
            
            m_importCompiler.buildASArchives(asFilePath, asFileSource, relativePackagePath, pname.getName());
            
            m_inMainScript = prevState;
            
            String errorPrefix = asFilePath + ": ";
            boolean hadErrors = dumpErrors(m_importCompiler, errorPrefix);

            if (hadErrors)
            {
                m_errorClassSet.add(qualifiedClassname);
                removePackageName(qualifiedClassname);
            }

            // Sticky: once any compile has failed, later successes leave this true until clear().
            m_errorsExist = m_errorsExist || hadErrors;
            
            return (!hadErrors) ? error : kLoadErrorHadErrors;
        }
        finally
        {
            // Then delete from the compile set
            
            if (m_compileSet.contains(asFilePath))
                m_compileSet.remove(asFilePath);
        }
    }
    /**
     * Every class scope's dependency map (name to Integer import order) is merged into the
     * package. Scopes without a map are skipped. Sorting happens once, after all names are added.
     * Only a null package gives NotLoaded.
     */
    private static int importDependencies(AsPackage asPackage)
    {
        if (asPackage == null)
            return kLoadErrorNotLoaded;

        // Import each dependency into the symbol table
        
        AsClassScopeMap classScopeMap = asPackage.getSymbolTable().getClassScopeMap();

        for (Iterator iter = classScopeMap.values().iterator(); iter.hasNext();)
        {
            AsClassScope classScope = (AsClassScope)iter.next();
            Map depMap;
            
            if ((depMap = classScope.getDependencyMap()) == null)
                continue;
            
            for (Iterator diter = depMap.entrySet().iterator(); diter.hasNext();)
            {
                Map.Entry entry = (Map.Entry)diter.next();
                String depClassName = (String)entry.getKey();
                int importOrder = ((Integer)entry.getValue()).intValue();
                asPackage.addDependencyName(depClassName, importOrder);
                
                // We need to keep track of runtime dependencies, so for each
                // dependency we look up in the class scope whether it is a
                // runtime dependency.
                
                if (classScope.lookupRuntimeDependency(depClassName))
                    asPackage.setRuntimeDependency(depClassName);
            }
        }

        // Then essentially sort the dependency vector - done whenever all dependencies added
        
        asPackage.sortDependencyNames();

        return kLoadErrorSuccess;
    }
    
    //
    // Normalized package name - initialize the set with string name.
    //

    public boolean lookupPackageName(String name, StringBuffer conflictName)
    {
        return lookupPackageName(name, conflictName, true);
    }

    /**
     * With checkIntrinsic false, only the global level is searched. registerPackageName relies on
     * this, so a name existing only at the intrinsic level does not block it.
     */
    private boolean lookupPackageName(String name, StringBuffer conflictName, boolean checkIntrinsic)
    {
        AsPackageName pname = new AsPackageName(name);

        boolean success = m_globalPackageLevel.lookupName(pname, conflictName);
        if (checkIntrinsic && !success)
        {
            AsPackageName pname2 = new AsPackageName(name);
            success = m_intrinsicPackageLevel.lookupName(pname2, conflictName);
        }
        return success;
    }

    /**
     * Bit 1 is cleared in every flag set before packages are appended, so each call starts fresh.
     * Packages are appended in PackageComparator order.
     */
    public void getAS2ClassInfo(ArrayList classInfo)
    {
        clearPackageFlag(1);
        ArrayList pVec = new ArrayList(m_packageMap.values());
        Collections.sort(pVec, new PackageComparator());
        Iterator i = pVec.iterator();
        while (i.hasNext())
        {
            AsPackage p = (AsPackage)i.next();
            p.appendClass(classInfo, m_packageFlags);
        }
    }
    
    //===============================================================================
    // Bytecode Generation methods - not inserted until last moment...
    //===============================================================================
    
    // Get the debug data for a particular offset.

    public byte[] getClassDebugData(int posoffset)
    {
        return m_bytecodeCompiler.getDebugData(posoffset);
    }
    
    private static AsNode getClassWrapper(AsPackageNode classnode)
    {
        // [user tree] -> 
        //
        // if (!global.classname)
        // [user tree]
        
        AsNode ifExpr = AsCodeGen.buildArrayReference("_global." + classnode.getClassName());
        AsOper ifCond = new AsOper(AsOper.kCNotOp, ifExpr);
        AsIf ifState = new AsIf(ifCond, classnode);
        ifState.setStatement();
        return ifState;
    }
    
    // Create a tree node set that assigns a new global value for the
    // classname.  Namespaces are not currently supported (and must be
    // imported [if its a package], or added using _global.classname,
    // which is covered in another method).

    private static AsNode getClassnameWrapper(String classname)
    {
        AsPackageLevel globalLevel = new AsPackageLevel("_global");
        AsPackageName pname = new AsPackageName(classname);
        AsList listNode = new AsList();
        
        // Insert the name into a fresh global level, and append the
        // classname global value.
        
        globalLevel.insertName(pname);
        globalLevel.appendChildrenObjects(new AsVariable(new AsString("_global")), listNode);
        return listNode;
    }

    // Get the bytecode for a single class, wrapped with its global
    // classname definition.
    
    public byte[] getClassBytecode(String classname) throws CodeGenException
    {
        AsPackage c = (AsPackage)m_packageMap.get(classname);
        
        if (c != null)
        {
            AsNode classnameNode = getClassnameWrapper(classname);
            AsNode classNode = getClassWrapper(c.getPackageNode());
            AsList listNode = new AsList();
            
            listNode.append(classnameNode);
            listNode.append(classNode);
            if (m_bytecodeCompiler.generatePackage(listNode))
                return m_bytecodeCompiler.getAsBytesCopy();
            else
                Assert.testAssertion(false);
        }
        
        return null;
    }
    
    // Initialize the compiler used for bytecode generation.  After initialization
    // the classes should be added, followed by a linker pass.  Use
    // generatePackage to add a class.

    public void initializeGeneration(boolean generateDebugInfo)
    {
        // Debug info is only requested by passing a non-null container.
        AsActionsContainerInfo m_acInfo = null;
        if (generateDebugInfo)
            m_acInfo = new AsActionsContainerInfo(0, null, generateDebugInfo);
	
        m_bytecodeCompiler = getNewActionScriptCompiler(getCompileFlags(), m_acInfo,
                                                        5,
                                                        false, true);
    }

    // This should be called after the ASO entries have all been registered.  It
    // dumps the generation errors and, if requested, generates the debug info.
    
    public byte[] concludeGeneration(int offset)
    {
        // print errors
        String errorPrefix = null;
        dumpErrors(m_bytecodeCompiler, errorPrefix);

        if (offset != 0 && getPackageCount() > 0)
        {
            // Add the scripts for the debugger, but only for the
            // non-intrinsic packages.
        
            m_bytecodeCompiler.clearDebugRecorder();
            Iterator it = m_packageMap.values().iterator();
			while(it.hasNext()) {
                AsPackage pkg = (AsPackage) it.next();
				
				if(!pkg.getIntrinsicFlag()) {
						
	                String moduleName = pkg.getFullASPath();
	                String packageName = pkg.getPackageName();
	
					String text; // source code text is needed for the debugger
					if(moduleName != null) {
					
						ASFile asFile = findSource(pkg.getPackageName());
	                    text = "";
						if(asFile != null && asFile.text != null)
							text = asFile.text;
	                    // Module names take the form "pkg: path", or "synthetic: pkg" for packages
	                    // without a path. Text defaults to "" when no source is found.
	                    moduleName = pkg.getPackageName() + ": " + moduleName;
	                    
					} else {
					
						moduleName = "synthetic: " + pkg.getPackageName();
					
						// get the source from asFileTable
						ASFile asFile = (ASFile)globalFileTable.get(packageName);
						text = "";
						
						if(asFile == null) {
							String msg = "AsPackageManager: Missing " + packageName + " in globalFileTable!";
							System.err.println(msg);
							// The lookup result is cached even when it is null, so the warning
							// prints once per package.
							asFile = findSource(packageName);
							globalFileTable.put(packageName, asFile);
						}
						
						if(asFile != null && asFile.text != null)
							text = asFile.text;
					}
				
	                m_bytecodeCompiler.addScript(pkg.getModule(), moduleName, text, getDebuggerBitmap());
	                int nCount = pkg.getNumScripts();
	                for(int i=0; i<nCount; i++) {
	                    AscAsScript as = pkg.getScript(i);
	                    m_bytecodeCompiler.addScript(as.m_module, as.m_name, as.m_text, getDebuggerBitmap());
	                }
				}
            }
            m_bytecodeCompiler.generateDebugInfo();
            return m_bytecodeCompiler.getDebugData(offset);            
        }
        
        return null;
    }

	protected abstract String getTopLevelString();
}
