/*
 * Tracks one compiled package: its symbol and import tables, the names it imports, the runtime
 * references found in its tree, and the dependency graph built from these. registerDependencies
 * walks the imports depth-first through the package manager, links AsPackage objects into m_depMap
 * and numbers each package in the order it is first visited. appendClass later walks that graph to
 * emit package names in dependency order and to fill the ordered, runtime and compile-time
 * dependency lists. Per-walk visited marks live in BitSets kept outside the object and keyed by
 * package name, while kFlagTypechecked and kFlagSystemPackage are masks in m_flags.
 * checkRuntimeDependencies reports cycles among runtime references, and reset returns the object
 * to its freshly built state for reuse.
 */
package macromedia.asc;

import flex.compiler.reflect.CustomAttribute;
import flex.compiler.swc.IntrinsicsParser;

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

public class AsPackage
{
    /**
     * kFlagAppending through kFlagInRegisterDeps are used in this class only as bit positions in
     * the per-package BitSet taken from the package-flags map, while kFlagTypechecked and
     * kFlagSystemPackage are single-bit masks tested against m_flags.
     */
    public static final int kFlagAppending  = 1;
    public static final int kFlagAddedImported = 2;
    public static final int kFlagGenerate   = 3;
    public static final int kFlagCheckRuntime = 4;
    public static final int kFlagInRegisterDeps = 5;
    public static final int kFlagTypechecked = 32;
    public static final int kFlagSystemPackage = 64;

    public boolean isStub;
    AsSymbolTable   m_symbolTable;
    AsImportTable   m_importTable;
    private AsPackageNode m_packageNode;
    private String m_packageName;
    boolean                                 m_intrinsic;
    boolean                                 m_loaderCache;

    String                                  m_asFile;
    private String                          m_fullASPath;
    private int                             m_module;
    private int                             m_importOrder;	// order in which this package was imported
    private long                            creationTime; // time that this package was created or reset
    /**
     * Packages linked by registerDependency, keyed by package name; every graph walk below follows
     * these values, so one name maps to at most one package.
     */
    Map<String, AsPackage>                       m_depMap = new HashMap<String, AsPackage>();
    List<Dependency>                        m_depImportVector = new ArrayList<Dependency>();	// the kinds of import statements found in the source code
    List<String>                            m_depImportSet = new ArrayList<String>();	// vector that says which classes have we have seen
														// so far, just a hint
    // list of dependencies determined by traversing the AST looking for identifiers, etc.
    Set<String>                             m_runtimeDepSet = new HashSet<String>();

    List<String>                            m_orderedDeps = new ArrayList<String>();	// dependencies in sorted order
    List<String>                            m_runTimeDependencies = new ArrayList<String>();	// runtime dependencies in sorted order
    List<String>                            m_nonRunTimeDependencies = new ArrayList<String>();// compile time only dependencies in sorted order

    List<AscAsScript>                        m_debugScripts = new ArrayList<AscAsScript>();
    /**
     * Bit mask changed by setFlags, modifyFlags and clearFlags; registerDependencies tests
     * kFlagTypechecked in it and appendClass tests kFlagSystemPackage.
     */
    int                                     m_flags;
    /**
     * Set at the end of appendClass; together with the loader cache flag it makes a later
     * appendClass return at once.
     */
    boolean                                 m_processed;

    /**
     * Starts with no import order (-1), no flags and unprocessed; the intrinsic mark is copied
     * from the node, so packageNode must not be null.
     */
    AsPackage(AsSymbolTable symbolTable,
              AsImportTable importTable,
              AsPackageNode packageNode,
              String packageName,
              String asFile,
              String fullASPath,
              int module)
    {
        m_symbolTable = symbolTable;
        m_importTable = importTable;
        m_packageNode = packageNode;
        m_packageName = packageName;
        m_asFile = asFile;
        m_fullASPath = fullASPath;
        m_module = module;
        m_importOrder = -1;
        m_processed = false;
        m_flags = 0;
        creationTime = System.currentTimeMillis();
        m_intrinsic = packageNode.getIntrinsicFlag();
    }

    /**
     * Reinitializes the object while keeping its name, source file, full path and module; the
     * dependency lists and script list are cleared in place, so lists obtained earlier from
     * getters such as getOrderedDeps are emptied too.
     */
    void reset(AsSymbolTable symbolTable,
               AsImportTable importTable,
               AsPackageNode packageNode)
    {
        m_symbolTable = symbolTable;
        m_importTable = importTable;
        m_packageNode = packageNode;
        m_importOrder = -1;
        m_processed = false;
        m_flags = 0;
        creationTime = System.currentTimeMillis();
        m_intrinsic = packageNode.getIntrinsicFlag();
        isStub = false;
        m_loaderCache = false;
        m_depMap.clear();
        m_depImportVector.clear();
        m_depImportSet.clear();
        m_runtimeDepSet.clear();

        m_orderedDeps.clear();
        m_runTimeDependencies.clear();
        m_nonRunTimeDependencies.clear();
        m_debugScripts.clear();
    }

    public int getFlags()
    {
        return m_flags;
    }

    public String getPackageName()
    {
        return m_packageName;
    }

    public void setFullASPath(String fullASPath)
    {
        m_fullASPath = fullASPath;
    }

    public String getFullASPath()
    {
        return m_fullASPath;
    }

    /**
     * Returns the name of the source file that defines this package.
     *
     * @return the name of the source file that defines this package.
     */
    String getAsFile()
    {
        return m_asFile;
    }

    public AsSymbolTable getSymbolTable()
    {
        return m_symbolTable;
    }

    public AsPackageNode  getPackageNode()
    {
        return m_packageNode;
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    void setImportOrder(int order)
    {
        m_importOrder = order;
    }

    int getImportOrder()
    {
        return m_importOrder;
    }

    /**
     * Replaces any package registered earlier under the same name.
     */
    public void registerDependency(AsPackage dep)
    {
        m_depMap.put(dep.getPackageName(), dep);
    }

    /**
     * Returns the names of the referenced packages, in sorted order.
     *
     * @return the names of the referenced packages, in sorted order.
     */
    List<String> getOrderedDeps()
    {
        return m_orderedDeps;
    }

    /**
     * Registers dependencies by inspecting the current packages imports and looking for any new classes
     * that have not already been registered - this step uses kFlagInRegisterDeps as to avoid visiting the same package twice.
     */
    boolean registerDependencies(AsPackageManager pm,
                                 int[] importOrder,
                                 Set<String> dependencies,
                                 Set<String> classesToTypecheck)
    {
        boolean     success;
        BitSet      flag;

        // The BitSet for this package, and for every package reached, must already be in
        // pm.m_packageFlags; a missing entry makes flag.get throw NullPointerException.
        flag = (BitSet) pm.m_packageFlags.get(m_packageName);
        // Returning true for an already visited package ends cycles: with A importing B and B
        // importing A, the walk from A reaches B, B's walk comes back to A and stops here,
        // reporting success.
        if (flag.get(kFlagInRegisterDeps))
            return true;
        flag.set(kFlagInRegisterDeps);

        // importOrder is a one-element array used as a counter shared by the whole recursion; each
        // package takes the next number on its first visit and keeps it, so an importer gets a
        // lower number than packages first reached through it.
        if (m_importOrder == -1)
            m_importOrder = importOrder[0]++;
        
        if (!((m_flags & kFlagTypechecked) != 0))
        {
            classesToTypecheck.add(m_packageName);
        }
        
        // Whether missing packages may be generated follows this package's own generate bit.
        boolean generate = flag.get(kFlagGenerate);
        int numDepImports = m_depImportVector.size();
        success = true;	
        for (int i = 0; i < numDepImports; i++) 
        {
            // One-element arrays act as out parameters for getAsPackage; their values are not read
            // afterwards.
            boolean[] alreadyLoaded = new boolean[1]; 
            alreadyLoaded[0] = false;
            int[] error = new int[1];
            error[0] = 0;
            Dependency dependency = m_depImportVector.get(i);
            AsPackage dep = pm.getAsPackage(dependency.getDependencyName(), alreadyLoaded, error, generate, -1, true);

            if (dep != null)
            {
                registerDependency(dep);

                // add the package name to the vector
                dependencies.add(dep.getPackageName());

                // A failed subtree clears only that dependency's generate bit; the loop goes on,
                // so every import is still visited and the failure reaches the caller through
                // success.
                if (!dep.registerDependencies(pm, importOrder, dependencies, classesToTypecheck))
                {
                    // we didn't successfully typecheck this depdendency, so let's flag it as ungenerateable
                    flag = (BitSet) pm.m_packageFlags.get(dep.getPackageName());
                    flag.clear(kFlagGenerate);
                    success = false;
                }
            }
            else
            {
                // A name the package manager cannot resolve counts as failure but does not stop
                // the remaining imports.
                success = false;
            }
        }

        return success;
    }

    /**
     * Keeps only the first entry for each name, with the import order given then; the check is a
     * linear scan of the list.
     */
    void addDependencyName(String depName, int importOrder)
    {
        // did we already see this name?
        if (!m_depImportSet.contains(depName))
        {
            // we haven't so lets add it
            m_depImportVector.add(new Dependency(depName, importOrder));
            m_depImportSet.add(depName);
        }
    }

    void sortDependencyNames()
    {
        // The order comes from Dependency's own comparison.
        Collections.sort(m_depImportVector);
    }

    void setFlags(int flags)
    {
        setFlags(flags, false);
    }

    /**
     * Returns early when every requested bit is already set, which also ends propagation around
     * cycles; a package that already has all the bits is not descended into, even when its
     * dependencies lack some.
     */
    void setFlags(int flags, boolean setDeps)
    {
        if ((m_flags & flags) == flags)
        {
            return;
        }

        m_flags |= flags;

        if (setDeps)
        {
            Iterator it = m_depMap.values().iterator();

            while (it.hasNext())
            {
                AsPackage dep = (AsPackage)it.next();
                dep.setFlags(flags, true);
            }
        }
    }
    
    /**
     * Sets or clears the bits with no early return and no propagation to dependencies.
     */
    void modifyFlags(int flags, boolean clear)
    {
        if (clear)
        {
            m_flags &= ~flags;
        }
        else
        {
            m_flags |= flags;
        }
    }

    void clearFlags(int flags)
    {
        clearFlags(flags, false);
    }

    void clearFlags(int flags, boolean setDeps)
    {
        // Returns early only when none of the requested bits is set, so a partial overlap still
        // clears and propagates; once cleared, a package revisited through a cycle stops here.
        if ((m_flags & flags) == 0)
        {
            return;
        }

        m_flags &= ~flags;

        if (setDeps)
        {
            Iterator it = m_depMap.values().iterator();

            while (it.hasNext())
            {
                AsPackage dep = (AsPackage)it.next();
                dep.clearFlags(flags, true);
            }
        }
    }

    void appendClass(List<String> classInfo, Map packageFlags)
    {
    	    // Intrinsic packages, loader-cached packages already processed, packages without the
    	    // generate bit and packages never given an import order add nothing to classInfo and
    	    // leave their dependency lists unchanged.
    	    if(getIntrinsicFlag())
    	    	   return;

    	    if(m_processed && getLoaderCacheFlag())
        		return;
    	
        BitSet  flag = (BitSet) packageFlags.get(m_packageName);
        if (!flag.get(kFlagGenerate))
            return;

        if(m_importOrder == -1)
            return;

        BitSet pmFlag = (BitSet) packageFlags.get(m_packageName);

        // if we're already appended, we can get out of here...
        if (pmFlag.get(kFlagAppending)) 
            return;

        // The appending bit is never cleared here, so within one flags map a package is appended
        // at most once, even when several importers or a cycle reach it.
        pmFlag.set(kFlagAppending);

        // ok, we're not already in the list, so let's check out our dependenencies...
        m_orderedDeps.clear();
        m_runTimeDependencies.clear();
        m_nonRunTimeDependencies.clear();
        // run the dependencies that are found during tree walking
        List<AsPackage> packages = new ArrayList<AsPackage>();

        // Only runtime names that registerDependencies linked into m_depMap are followed; other
        // names in the set are ignored.
        for (Iterator it = m_runtimeDepSet.iterator(); it.hasNext();)
        {
            String classname = (String)it.next();

            AsPackage dep = m_depMap.get(classname);

            if (dep != null)
            {
                packages.add(dep);
            }
        }

        int size = packages.size();

        // sort them by import order
        Collections.sort(packages, new PackageComparator());

        for(int i = 0;i<size;i++)
        {
            AsPackage aspackage = packages.get(i);
            // Recursing before adding this package places each runtime dependency's own chain
            // ahead of it in classInfo, giving a post-order list.
            aspackage.appendClass(classInfo, packageFlags);
            m_orderedDeps.add(aspackage.getPackageName());
            // A dependency is left out of the runtime list only when it is both intrinsic and
            // marked kFlagSystemPackage in its m_flags.
            if( !aspackage.getIntrinsicFlag()  || (aspackage.getFlags() & kFlagSystemPackage) == 0)
            {
                m_runTimeDependencies.add(aspackage.getPackageName());
            }
        }

        // finally, add ourself to the end of the list
        classInfo.add(m_packageName);

        packages.clear();

        // run the dependencies specified in the imports
        for (Iterator it = m_depMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            String classname = (String)entry.getKey();
            // Packages already handled as runtime dependencies are skipped, so each linked package
            // appears once in m_orderedDeps, runtime ones first; for A with runtime dependency B
            // and import C, m_orderedDeps is [B, C], runtime [B], non-runtime [C].
            if (m_runtimeDepSet.contains(classname))
                continue;
            AsPackage dep = (AsPackage)entry.getValue();
            packages.add(dep);
        }

        // sort them by import order
        Collections.sort(packages, new PackageComparator());

        size = packages.size();

        for (int i = 0;i<size;i++)
        {
            AsPackage aspackage = packages.get(i);

            // we don't need to recurse on these dependencies during appendClass since if any of these items are in a chain
            // of dependencies from a runtime dependecy, they will get appended
            m_orderedDeps.add(aspackage.getPackageName());
            if( !aspackage.getIntrinsicFlag()  || (aspackage.getFlags() & kFlagSystemPackage) == 0)
            {
                m_nonRunTimeDependencies.add(aspackage.getPackageName());
            }
        }

        // all types have been accounted for
        m_processed = true;
    }

    static long getModTime(String filename)
    {
        File file = new File(filename);
        // File.lastModified returns 0 when the file does not exist or cannot be read.
        return file.lastModified();
    }
    
    boolean checkRuntimeDependencies(Set<String> runtimeDepMap, Map packageFlags)
    {
        // Depth-first search over runtime references with runtimeDepMap holding the current path;
        // only non-intrinsic packages carrying both the generate and check-runtime bits take part,
        // and the rest count as passing without being descended into.
        BitSet flag = (BitSet) packageFlags.get(m_packageName);
        if (getIntrinsicFlag() || !flag.get(kFlagGenerate))
            return true;

        if (!flag.get(kFlagCheckRuntime))
            return true;

        // we've already been here on this path, so the runtime dependencies form a cycle
        if (runtimeDepMap.contains(getPackageName()))
            return false;

        runtimeDepMap.add(getPackageName());

        for(Iterator iterator = m_runtimeDepSet.iterator(); iterator.hasNext();)
        {
            String classname = (String)iterator.next();

            AsPackage dep = m_depMap.get(classname);

            if (dep != null)
            {
                // The search stops at the first cycle and returns false without removing names, so
                // runtimeDepMap then still holds the path that led to it.
                boolean success = dep.checkRuntimeDependencies(runtimeDepMap, packageFlags);

                if (!success)
                    return false;
            }
        }

        // Removing the name on the way out lets another branch reach the same package without a
        // false cycle: with A referencing B and C, both referencing D, D is removed after B's
        // branch, so C's visit to D passes.
        if (runtimeDepMap.contains(getPackageName()))
        {
            runtimeDepMap.remove(getPackageName());
        }
        else
        {
            Assert.testAssertion(false);
        }

        return true;
    }

    void addImportedPackageNames(AsImportTable importTable, Map packageFlags)
    {
        // Registers this package and, transitively, every linked dependency with the import table;
        // the added-imported bit limits each package to one registration and stops cycles.
        BitSet flag = (BitSet)packageFlags.get(m_packageName);

        if (flag.get(kFlagAddedImported))
            return;

        flag.set(kFlagAddedImported);

        importTable.registerFullName(m_packageName);

        Iterator it = m_depMap.values().iterator();
        while (it.hasNext())
        {
            AsPackage dep = (AsPackage)it.next();
            dep.addImportedPackageNames(importTable, packageFlags);
        }
    }

    public List<String> getRuntimeDependencies()
    {
        return m_runTimeDependencies;
    }
    
    public List<String> getNonRuntimeDependencies()
    {
        return m_nonRunTimeDependencies;
    }

    void setRuntimeDependency(String classname)
    {
        m_runtimeDepSet.add(classname);
    }

    public AsImportTable getImportTable()
    {
        return m_importTable;
    }

    public int getModule()
    {
        return m_module;
    }

    public AsClassScope getClassScope()
    {
        // The package name is used as the type name looked up in the symbol table's type table.
        int typeID = m_symbolTable.getTypeTable().lookupType(m_packageName);
        return m_symbolTable.getClassScopeMap().lookupClassScope(typeID);
    }

    boolean isDependency(String classname)
    {
        // Tests the names recorded by addDependencyName, not the linked packages in m_depMap.
        return m_depImportSet.contains(classname);
    }

    public int getNumScripts()
    {
        return m_debugScripts.size();
    }

    void addScript(AscAsScript script)
    {
        m_debugScripts.add(script);
    }

    public AscAsScript getScript(int index)
    {
        return m_debugScripts.get(index);
    }

    public void setIntrinsicFlag(boolean b)
    {
        m_intrinsic = b;
    }

    public boolean getIntrinsicFlag()
    {
        return m_intrinsic;
    }

    public void setLoaderCacheFlag(boolean b)
    {
        m_loaderCache = b;
    }

    public boolean getLoaderCacheFlag()
    {
		return m_loaderCache;
    }    

    public void prune()
    {
    }


    boolean hasAttribute(String attributeName, String parameterName)
    {
		boolean hasAttribute = false;

		// A null package node or attribute list gives false.
		if(m_packageNode != null)
		{
			AsList customAttrs = m_packageNode.getCustomAttributes();
			if(customAttrs != null)
			{
				int count = customAttrs.getCount();
				for(int i=0 ; i< count; i++)
				{
					// Each custom attribute child is cast to AsString, so any other node type
					// would throw ClassCastException.
					String str = ((AsString)customAttrs.getChild(i)).getString();
					// Any attribute text beginning with attributeName is parsed; the parsed
					// attribute then only has to carry parameterName for the result to be true.
					if(str.startsWith(attributeName))
					{
						IntrinsicsParser parser = new IntrinsicsParser(str);
		                CustomAttribute attr = parser.parseCustomAttribute();
						if(attr != null && attr.hasParameter(parameterName))
		                {
							hasAttribute = true;
							break;
						}
					}
				}
			}
		}

		return hasAttribute;
	}

}
