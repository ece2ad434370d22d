package flex.compiler;

import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import flex.compiler.linker.Loader;
import flex.compiler.parser.ASFile;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SymbolTable;
import flex.compiler.reflect.Type;
import flex.compiler.swc.SwcExporter;
import flex.compiler.swc.SwcLoader;
import flex.server.j2ee.cache.DependencyChecker;
import flex.services.ServiceFactory;
import flex.services.logging.Logger;
import flex.tools.Benchmark;
import flex.util.PathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import macromedia.asc.AsPackage;
import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/*
 * A loader that loads components from SWOs or source and creates new
 * SWOs for components that were loaded from source.
 */
public abstract class CachedComponentLoader extends Loader
{
    /** the .swo loader */
    protected SwcLoader swoLoader;

    /** the logger */
    private static Logger logger = ServiceFactory.getLogger();

    /*  loop detector put into a threadlocal so we
   * can support multithreaded compiles
   */
    private static ThreadLocal exporting = new ThreadLocal();

    /**
     * Maps canonical swo paths to the read-write lock shared by all threads that read or write
     * that file.
     */
    private static Map componentAccess = new HashMap();


    /** the current stage */
    protected Stage stage;

    /*
   * System testcase use only!
   * Set this property value to always export components as swo's when
   * defaultCacheSwos is true. That way any time a swo is expected to be
   * used in the stats the swo will be there.
   */
    private static boolean alwaysExport = System.getProperty("flex.swo.alwaysExport") != null;

    private static boolean readableDir = System.getProperty("flex.swo.readableDir") != null;

    /**
   * Construct a new loader to load from either source or SWOs
   */
    public CachedComponentLoader (Stage stage, CompilerPackageManager loader)
    {
        this.stage = stage;

        // Swo caching needs a parent loader, a stage and stage.cacheSwos; otherwise swoLoader
        // stays null and every swo path is skipped.
        if (loader != null && stage != null && stage.cacheSwos)
        {
            swoLoader = new SwcLoader(false);
            swoLoader.setParent(loader);
        }
    }

    /*
   * Loads the component if a class name is provided and then proceeds to set
   * it's NamespaceResolver so that class dependencies that are outside it's
   * own hierarchy can be resolved.
   */
    protected final Component loadComponent (String uri, String localName)
    {
        // Are we already in progress on this class?
        Component c = getLoadedComponent(uri, localName);
        if (c != null)
            return c;

        // Not a class name.
        String className = getNamespaceResolver().getClassName(uri, localName);
        // A name the resolver does not map to a class cannot be loaded, so null is returned.
        if (className == null)
            return null;

        return getComponent(className, false);
    }

    /*
   * Gets the specified definition from the list of loaded resources, and loads
   * it if it is not found.
   */
    protected final Definition loadDefinition (String exportName)
    {
        Definition d = getLoadedDefinition(exportName);
        if (d != null)
            return d;

        // Names of the form "__Packages.<class>" map to the type of that class's component; any
        // other unloaded name returns null.
        if (exportName.startsWith("__Packages."))
        {
            Component c = getComponent(exportName.substring("__Packages.".length()), false);
            if (c != null)
                return c.getType();
        }

        return null;
    }

    /*
   * Loads the source of exportName if it is a valid class name.
   */
    protected final ASFile loadSource (String className, boolean sourceOnly)
    {
        if (getClassName(className))
        {
            File sourceFile = createSourceFile(className, getFilenameExtension());
            Assert.testAssertion(sourceFile != null);

            return source2ASFile(sourceFile, className, sourceOnly);
        }

        return null;
    }

    /*
   * Parse the given source file into an AS File.
   *
   * @return an ASFile parse tree if the parse was successful; otherwise null.
   */
    protected abstract ASFile source2ASFile (File sourceFile,  String className, boolean sourceOnly);

    /*
   * Returns the component that corresponds to the specified name.  The
   * name can either be a class name or a sprite tag name.
   */
    protected abstract Component loadComponent (String uri, String localName, File sourceFile);

    /*
   * Returns the component that corresponds to the specified class name.
   *
   * If a SWO is available for the component, then the SWO cached version is
   * returned.
   *
   * If a SWO is not available and swoOnly is false, then the component is
   * loaded from source.
   *
   * Otherwise null is returned.
   */
    protected final Component getComponent (String className, boolean swoOnly)
    {
        if (getClassName(className))
        {
            File sourceFile = createSourceFile(className, getFilenameExtension());

            Assert.testAssertion(sourceFile != null);

            String uri = null,
                localname = className;
            if (getNamespaceResolver() != null)
            {
                uri = getNamespaceResolver().getUri(className);
                localname = getNamespaceResolver().getLocalName(className);
            }

            // A component already loaded from a swo is reused before touching the file system for
            // the swo.
            Component c = getLoadedCachedComponent(uri, localname);
            if ( c == null)
            {
                // not loaded from a swo yet, so try the swo cache
                File swo = createSwoFilename(sourceFile, className);
                c = getCachedComponent(swo, sourceFile, uri, localname);
            }
            // With swoOnly true, only a cached swo component is returned and source is never
            // parsed.
            if (c == null && !swoOnly)
                return loadComponent(className, uri, sourceFile);
            else
                return c;
        }

        return null;
    }

    /*
   * Looks for and loads the class if necessary.
   */
    public final Component getComponent (String uri, String localName)
    {
        Component c = (swoLoader == null) ? null : swoLoader.getComponent(uri, localName);
        if (c != null)
            return c;

        return loadComponent(uri, localName);
    }

    /*
   * If the source specified by className has an swo, then the source will be found in the swo.
   * Otherwise the parser will be called to parse the source.
   */
    public final ASFile getSource (String className, boolean sourceOnly)
    {
        ASFile file = null;

        // The swo component must load first; getCachedComponent does that as a side effect before
        // swoLoader is asked for the source.
        if (swoLoader != null )
            if ( getCachedComponent(className) != null )  // this call should have caused the swo to be loaded
                file = swoLoader.getSource(className, sourceOnly, true);

        if (file != null)
            return file;

        return loadSource(className, sourceOnly);
    }

    /*
   * Returns the component that corresponds to the specified name. The
   * only case this differs from getComponent is that it won't check to
   * see if the component is a source file.
   */

    public final Component getCachedComponent (String className)
    {
        return getComponent(className, true);
    }

    /*
   * Returns an iterator over the components loaded by either SWO or source.
   */
    public Iterator getComponentIterator()
    {
        // Without a swo loader only source-loaded components exist; otherwise both sets are copied
        // into one list, source-loaded first.
        if ( swoLoader == null )
            return super.getComponentIterator();

        LinkedList list = new LinkedList();
        Iterator it = super.getComponentIterator();
        while ( it.hasNext() )
            list.add(it.next());

        it = swoLoader.getComponentIterator();
        while ( it.hasNext() )
            list.add(it.next());

        return list.iterator();
    }

    /*
   * Gets a definition. The definition may be an actual component for a
   * class or a variable definition that comes from an export directive
   * (eg, __Packages.Rectangle.variableName)
   */
    public final Definition getDefinition (String exportName)
    {
        Definition d = (swoLoader == null) ? null : swoLoader.getDefinition(exportName);
        if (d != null)
            return d;

        return loadDefinition(exportName);
    }

    /*
   * Searches for an existing component within the set of components loaded
   * by either SWO or source.
   */
    public final Component getLoadedComponent (String uri, String localName)
    {
        Component c = getLoadedCachedComponent(uri, localName);
        if (c != null)
            return c;

        return super.getLoadedComponent(uri, localName);
    }

    /*
   * Searches for an existing component within the set of components loaded
   * by SWO.
   */
    public final Component getLoadedCachedComponent (String uri, String localName)
    {
        return (swoLoader == null) ? null : swoLoader.getLoadedComponent(uri, localName);
    }
   /*
   * Searches for an existing definition within the set of components loaded
   * by either SWO or source.
   */
    // getLoadedDefinition( ) only meant to search loaded stuff
    public final Definition getLoadedDefinition (String exportName)
    {
        Definition d = (swoLoader == null) ? null : swoLoader.getLoadedDefinition(exportName);
        if (d != null)
            return d;

        return super.getLoadedDefinition(exportName);
    }

    public final void setNamespaceResolver (NamespaceResolver namespaces)
    {
        // Both loaders must share the resolver so names resolve the same way from swo or source.
        if (swoLoader != null) swoLoader.setNamespaceResolver(namespaces);
        super.setNamespaceResolver(namespaces);
    }

    public final SymbolTable getSymbolTable()
    {
        // Returns an aggregated copy of all symbol tables.
        SymbolTable symtab = new SymbolTable();
        symtab.merge(super.getSymbolTable());
        if (swoLoader != null) symtab.merge(swoLoader.getSymbolTable());

        return symtab;
    }

    public final AsPackage getParseTree (String className)
    {
        AsPackage pack = (swoLoader == null) ? null : swoLoader.getParseTree(className);
        if (pack == null)
            pack = super.getParseTree(className);

        return pack;
    }

    /**
   * The temporary cache has a file name hierarchy that really is
   * a two level scheme: a directory derived from the source file's
   * extension and parent directory, and a file named after the source
   * file. So if a abs file is passed in in the form,
   *
   * c:\a\r\c\g.as
   *
   * The returned file will be something like,
   *
   * generated\hash\g.swo
   *
   */
    protected File createSwoFilename (File file, String className)
    {
        // don't return a valid swo filename if caching is turned off, or we
        // are trying to get the top level application class
        if ( swoLoader == null || stage == null || !stage.exportSwc || className == null ||
            className.equals (stage.className ) )
            return null;

        // break out early on recursion, which can happen if the user wrote a class that
        // isn't isn't really a class
        String export = (String)exporting.get();
        // The file being exported on this thread gets no swo name, so loading it again during its
        // own export falls back to source instead of recursing into another export.
        if ( export != null && export.equals(file.getAbsolutePath()) )
            return null;

        file = FileUtils.getAbsoluteFile (file);

        // Grab just the name without extension
        String fileName = file.getName();
        String type = "";
        // Only the last dot splits the extension, so "g.as" gives name "g" and type "as"; a name
        // with no dot keeps an empty type.
        int index = fileName.lastIndexOf (".");
        if (index != -1)
        {
            type = fileName.substring(index + 1);
            fileName = fileName.substring(0, index);
        }

        String parentDir = null;
        if ( readableDir )
        {
            // Grab the directory part. This is the whole absolute filepath
            // minus the filename. Do this to make debugging
            // easier as the directory structure maps directly to the physical
            // structure of the file sys.
            parentDir = type + file.getParent();

            // replace path separators and drive colons so the result is a single directory name
            parentDir = parentDir.replace('/', 'D').replace('\\', 'D').replace(':', 'D');
        } else
        {

            // The directory name is the hash of the extension glued to the parent path, so "as"
            // plus "c:\a\r\c" gives one number per source directory and type; distinct paths can
            // collide.
            parentDir = "" + (type + file.getParent()).hashCode();
        }
        // avoid a leading minus sign in the directory name
        if (parentDir.startsWith ("-"))
        {
            // Folds a leading minus into a digit so the name never starts with '-'; a hashCode of
            // -12345 gives "012345". Two negative and positive hashes with equal digits can
            // therefore share a directory.
            parentDir = "0" + parentDir.substring(1);
        }

        // differentiate between debug and non-debug swo's, if the user has
        // requested a debug build
        if ( stage.debug )
        {
            // Debug and non-debug builds get separate directories, e.g. "g012345", so one build
            // never loads the other's swo.
            parentDir = "g" + parentDir;
        }

        // Now look it up using this directory in the generated dir.
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        String flexDir = pathResolver.getFlexWritePath();
        File genDir;
        if (flexDir != null)
        {
            // Swos go under "generated" in the Flex write path when one is set, otherwise under
            // the current working directory.
            genDir = new File(flexDir + File.separator + "generated" + File.separator + parentDir);
        }
        else
        {
            genDir = new File(".", "generated" + File.separator + parentDir);
        }
        return new File(genDir, fileName + ".swo");
    }

    protected Component getCachedComponent (File swo, File sourceFile, String uri, String localName)
        {
            Component c = null;
            // With flex.swo.alwaysExport set, existing swos are ignored so every component is
            // rebuilt and exported.
            if (swo != null && swo.exists() && !alwaysExport)
            {
                DependencyChecker checker = DependencyChecker.getChecker();

                sourceFile = FileUtils.getAbsoluteFile(sourceFile);
                // A missing checker is treated like a stale swo: it forces a load from source
                // rather than trusting the cache.
                if (checker == null || checker.componentNeedsRecompile(sourceFile.toString(), swo.lastModified()))
                {
                    return null;
                }

                // Load the swo
                if (Trace.swo) Trace.trace("Getting component " + localName);
                try
                {
                    if (Trace.swo) Benchmark.reset2("get cached " + swo);
                    c = (swoLoader == null) ? null : getSwcComponent(swo, uri, localName);
                    if (c != null)
                    {
                        // A component read from a swo is marked as not to be exported again, and
                        // its class and sprite types are flagged as coming from a swo.
                        c.setExport(false, this, swo, sourceFile);
                        c.setSwo(true);

                        Type t = (c.getClassName() == null) ? null : swoLoader.getType(c.getClassName());
                        if (t != null) t.setSwo(true);

                        t = (c.getSpriteName() == null) ? null : swoLoader.getType(c.getSpriteName());
                        if (t != null) t.setSwo(true);

                        if (Trace.swo) Benchmark.time2("get cached " + swo);
                        if (Trace.swo) Trace.trace("Found component: " + c.getName());
                    }
                }
                catch (Exception t)
                {
                    logger.logWarning("Cached Component Loader: Could not get cached component " + localName + " from " + swo, t);
                    if (Trace.swo || Trace.error)
                    {
                        t.printStackTrace();
                    }
                }
            }

            return c;
        }

        private Component getSwcComponent (File swfFile, String uri, String localName)
        {
            // Don't call the SwcLoader until you have a read lock for the appropriate
            // SWO file
            Component c = null;
            boolean worked = false;
            WriterPreferenceReadWriteLock lock = null;

            try
            {
                // Readers hold the per-file read lock while the swo is loaded so a concurrent
                // export, which takes the write lock, cannot rewrite the file mid-read.
                lock = getComponentLock(swfFile);
                (lock.readLock()).acquire();
                InputStream swfInputStream = new FileInputStream(swfFile);
                worked = swoLoader.load(swfInputStream, swfFile.getAbsolutePath(),
                                        swfFile.lastModified(), swfFile.isDirectory());

                if (Trace.swo) Trace.trace("reading " + swfFile.getAbsolutePath() +
                                        (worked ? ": success" : ": failed"));
            }
            catch (Exception e)
            {
                logger.logWarning("Cached Component Loader: Error creating cached component", e);
            }
            finally
            {
                // Release the read lock
                if ( lock != null )
                    lock.readLock().release();
            }

            // The component is fetched only after a successful load; on failure null is returned.
            if ( worked )
                c = swoLoader.getComponent(uri, localName);

            return c;
        }

        private WriterPreferenceReadWriteLock getComponentLock (File swf)
        throws IOException
        {
            // Locks are keyed by canonical path so different spellings of the same file share one
            // lock. Entries are never removed from the map.
            String path = swf.getCanonicalPath();
            WriterPreferenceReadWriteLock lock = null;

            // Lookup and insert happen together under the map's monitor so two threads cannot
            // create separate locks for one file.
            synchronized (componentAccess)
            {
                //get the lock from the file name to file lock map
                lock = (WriterPreferenceReadWriteLock)componentAccess.get(path);

                //if there is no file lock in the map, create one and add it.
                if ( lock == null)
                {
                    lock = new WriterPreferenceReadWriteLock();
                    componentAccess.put(path, lock);
                }
            }

            return lock;
        }


    /**
   * Given a class name and stage make its component report that a swo
   * should be exported for it.
   */

    protected void setupForExport(Component c, File swo, File orig, Stage stage)
    {
        if ( c != null && swo != null && orig != null && stage != null )
        {
            c.setExport(true, this, swo, orig);
            stage.customComponents.put(c.getName(), c);
        }
    }

    /*
   * Exports the given component as a swo into the temp cache, using a copy
   * of the current stage with the library loader disabled.
   *
   * We have to be careful to not export our export.
   *
   * If the export fails, any partially written swo is deleted.
   */
    public void exportCachedComponent(Component c, File swo, File origFile)
    {
        // The top level application class, components without a type and interfaces are never
        // cached as swos. c.getClassName() must not be null here.
        if ( c == null || swoLoader == null || stage == null || !stage.exportSwc || c.getClassName().equals(stage.className) ||
            c.getType() == null || c.getType().isInterface())
            return;

        // top level application component and interfaces are not cached

        WriterPreferenceReadWriteLock lock = null;

        try
        {
            if (Trace.swo) Trace.trace("Trying to export: " + c.getName());

            if (Trace.swo) Benchmark.reset2("export " + swo);

            lock = getComponentLock(swo);
            (lock.writeLock()).acquire();

            // Marks the source file as in export on this thread before exporting;
            // createSwoFilename checks this value to stop recursion. The finally block always
            // clears it.
            exporting.set(origFile.getAbsolutePath());

            File parentFile = FileUtils.getParentFile(swo);
            parentFile.mkdirs();
            Assert.testAssertion( parentFile.isDirectory() );

            // Turn this one into a list of definitions.
            LinkedList components = new LinkedList();
            components.add(c);

            Stage swoStage = stage.fullCopy();
            swoStage.description = "SWO " + swo;


            boolean enabled = swoStage.libraryLoader.isEnabled();
            // The export runs against a full copy of the stage with its library loader disabled.
            swoStage.libraryLoader.setEnabled(false);


            // Swaps in a console handler for the export so its messages are kept apart from the
            // caller's handler; the old handler is restored in the inner finally even if export
            // throws.
            MessageHandler mh = MessageHandler.setThreadLocalMessageHandler(new ConsoleOutputHandler(null,null));
            MessageHandler.getThreadLocalMessageHandler().setSuppressMessages(!Trace.swo);
            try
            {
                SwcExporter exporter = new SwcExporter(components, swo, swoStage, false);
                exporter.setFlexMode(true);
                exporter.export();
            }
            finally
            {
                MessageHandler.setThreadLocalMessageHandler(mh);
                // Restores the enabled flag on the stage's library loader, read from the copy
                // before it was disabled.
                stage.libraryLoader.setEnabled(enabled);
            }

            String origFileStr = origFile.getAbsolutePath();

            // Ensure that we have an entry for this compilation unit.
            DependencyChecker checker = DependencyChecker.getChecker();
            // Called for its side effect of making sure the checker has an entry for this source
            // file; the return value is unused.
            checker.getLastModified ( origFileStr );

            // Records what the new swo depends on so getCachedComponent can later tell whether it
            // is out of date.
            DependencyChecker.registerDependencies(origFileStr, swoStage.output, c.getFileDependencyMap());

            if (Trace.swo) Benchmark.time2("export " + swo);

        }
        catch(Throwable t)
        {
            logger.logInfo("Cached Component Loader: component " + c.getName() + " cannot be cached.");
            // missing dependencies break swo so just delete it if it exists and give up
            if (swo.exists())
                swo.delete();

            if (Trace.swo || Trace.error)
            {
                t.printStackTrace();
            }

            // If it is error don't trap.
            if (t instanceof Error)
                throw (Error)t;
        }
        finally
        {
            exporting.set(null);

            // Release the write lock
            if ( lock != null )
                lock.writeLock().release();
        }
    }

    /**
   * Create the source file, if possible.
   */
    protected File createSourceFile(String className, String fileExtension)
    {
        // Convert the class name into a path fragment.
        String path = className.replace('.', File.separatorChar);

        // Walk through the class path and find the source file.
        String[] dirs = getClassPath();
        String relativePath = File.separator + path + fileExtension;
        for (int i = 0; i < dirs.length; i++)
        {
            File sourceFile = null;
            try
            {
                // Class path entries that are URLs can make the File constructor throw an Error;
                // such entries are skipped.
                sourceFile = new File(dirs[i] + relativePath);
            }
            catch (Error nf)
            {
                // map namespace is a URL and calling the File constructor on URL's that
                // java doesn't understand throws an error
            }

            // Besides existing, the file's real on-disk case must match the requested name, so
            // "Foo.as" is not accepted for class "foo" on case-insensitive file systems.
            if (sourceFile != null && sourceFile.isFile() &&
                casesMatch(relativePath, sourceFile))
            {
                return sourceFile;
            }
        }

        // Failed to find the source file.
        return null;
    }

    /*
   * create a full path to file in the application root or returns null
   * if not found
   */
    protected File createSourceFileAppRoot(String className, String fileExtension)
    {
        // Convert the class name into a path fragment.
        String path = className.replace('.', File.separatorChar);

        String relativePath = path + fileExtension;

        // see if the className is in the application root
        File sourceFile;
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();

        // resolveFile takes a path relative to the start of the server (root)
        sourceFile = pathResolver.resolveFile(relativePath, false);
        // resolveFile is tried with the path as given, then with a leading "/".
        if ( sourceFile == null )
            sourceFile = pathResolver.resolveFile("/" + relativePath, false);

        if (sourceFile != null && sourceFile.isFile()
            && casesMatch(relativePath, sourceFile))
        {
            return sourceFile;
        }


        // Failed to find the source file.
        return null;
    }

    /**
   * Create a File object representing the source directory corresponding
   * to the given package name.
   */
    protected File createSourceDirectory(String packageName)
    {
        // Convert the package name into a path fragment.
        String path = packageName.replace('.', File.separatorChar);

        // Walk through the class path and find the source directory.
        String[] dirs = getClassPath();
        String relativePath = File.separator + path;
        for (int i = 0; i < dirs.length; i++)
        {
            File packageDir = null;
            try
            {
                packageDir = new File(dirs[i] + relativePath);
            }
            catch (Error nf)
            {
                //  map namespace is a URL and calling the File constructor on URL's that
                //  java doesn't understand throws an error
            }

            if (packageDir != null &&
                packageDir.isDirectory() && casesMatch(relativePath, packageDir))
            {
                return packageDir;
            }
        }

        return null;
    }

    /*
   * Create a full path to directory in the application root or returns null
   * if not found
   */
    protected File createSourceDirectoryAppRoot(String packageName)
    {
        // Convert the package name into a path fragment.
        String path = packageName.replace('.', File.separatorChar);

        File sourceFile;
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();

        // resolveFile takes a path relative to the start of the server (root)
        sourceFile = pathResolver.resolveFile(path, false);
        if ( sourceFile == null )
            sourceFile = pathResolver.resolveFile("/" + path, false);

        if ( sourceFile != null && sourceFile.isDirectory() && casesMatch(path, sourceFile))
        {
            return sourceFile;
        }

        return null;
    }


    /**
   * Checks that the real (case-correct) path of <code>sourceFile</code>
   * ends with the leaf name in <code>className</code>.
   * <p>
   * When the <code>flex.platform.CLR</code> system property is set, the
   * case check is skipped and this method always returns true.
   */
    protected boolean casesMatch(String className, File sourceFile)
    {
        // Figure out the name of sourceFile and strip off the leaf filename.
        boolean match = false;

        int index = className.lastIndexOf(File.separatorChar);
        String leafName = className;
        // The leaf keeps its leading separator, so "\\a\\B.as" checks the suffix "\\B.as"; with no
        // separator past index 0, the whole name is checked.
        if (index > 0)
        {
            leafName = className.substring(index);
        }

        // With flex.platform.CLR set, the case check is skipped and every file matches.
        if (System.getProperty("flex.platform.CLR") != null)
        {
            // don't compare casing in the real filesystem
            match = true;
        }
        else
        {
            // use the real case on file name
            String realPath =
                FileUtils.getTheRealPathBecauseCanonicalizeDoesNotFixCase(sourceFile);
            if (realPath.endsWith(leafName))
            {
                match = true;
            }
        }
        return match;
    }


    /**
   * @param wildcard A String that contains a wildcard that ends with ".*"
   *
   * @param wildcardMap A Map whose keys are leaf class names (String) and
   * whose values are java.util.Set objects of fully qualified class names.
	 * <p>
	 * This method will add entries to <code>wildcardMap</code> such that
	 * the keys in <code>wildcardMap</code> will be the leaf names of the
	 * files accepted by {@link #getFilenameFilter()} in the package directory
	 * specified by <code>wildcard</code> on the class path.
	 * </p>
	 */
	public void getClassNameByWildcard(String wildcard,
									   Map wildcardMap)
	{


		// Check for and handle non-recursive wildcard.
		if (!wildcard.endsWith(".*"))
			return;

		FilenameFilter filter = getFilenameFilter();
		String extension = getFilenameExtension();

		String packageName = wildcard.substring(0, wildcard.length() - 2);
		String path = packageName.replace('.', File.separatorChar);
		String[] dirs = getClassPath();
		for (int i = 0; i < dirs.length; i++)
		{
			File asDir = new File(dirs[i] + File.separator + path);
			try
			{
				// The canonical path must end with the package path, so a directory whose case
				// differs is skipped.
				if (asDir.isDirectory() && asDir.getCanonicalPath().endsWith(path))
				{
					File[] list = FileUtils.listFiles(asDir, filter);
					for (int f = 0; list != null && f < list.length; f++)
					{
						// Strip off the file extension.
						String leafName = list[f].getName();
						// Assumes every listed file ends with the package's extension, so
						// "Button.as" minus ".as" gives key "Button" and value "<package>.Button".
						leafName = leafName.substring(0, leafName.length() - extension.length());

						// Get the existing set of entries for leafName.  If
						// there is none then create one and add it to
						// wildcardMap.
						Set existingEntries = (Set)wildcardMap.get(leafName);
						// Several class path entries can hold the same leaf name; the set collects
						// each qualified name once.
						if (existingEntries == null)
						{
							existingEntries = new HashSet();
							wildcardMap.put(leafName, existingEntries);
						}

						existingEntries.add(packageName + "." + leafName);
					}

				}
			}
			catch (IOException ioe)
			{
				// unreadable directories are ignored
			}
		}
	}

	public void createClassNameByWildcardAppRoot(String wildcard,
									   Map wildcardMap)
	{


		// Check for and handle non-recursive wildcard.
		if (!wildcard.endsWith(".*"))
			return;


		String packageName = wildcard.substring(0, wildcard.length() - 2);
		String path = packageName.replace('.', File.separatorChar);

		PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();

		// resolveFile takes a path relative to the start of the server (root)
		File directory = pathResolver.resolveFile(path, false);
		if (directory == null)
			directory = pathResolver.resolveFile("/" + path, false);

		if (directory == null || !directory.isDirectory())
			return;

		FilenameFilter filter = getFilenameFilter();
		String extension = getFilenameExtension();

		File[] list = FileUtils.listFiles(directory, filter);
		for (int i = 0; list != null && i < list.length; i++)
		{
			// Strip off the file extension.
			String leafName = list[i].getName();
			leafName = leafName.substring(0, leafName.length() - extension.length());

			// Get the existing set of entries for leafName.  If
			// there is none then create one and add it to
			// wildcardMap.
			Set existingEntries = (Set)wildcardMap.get(leafName);
			if (existingEntries == null)
			{
				existingEntries = new HashSet();
				wildcardMap.put(leafName, existingEntries);
			}

			existingEntries.add(packageName + "." + leafName);
		}
	}

    /**
   * Test whether or not a given className represents either a class in
   * this package.
   *
   * @param className the className to test.
   * @return true if the given class is valid
   */
    protected boolean hasClassName(String className)
    {
        // A class counts if the swo loader knows it or a source file is found on the class path.
        boolean hasClassName = (swoLoader == null) ? false : swoLoader.getClassName(className);

        if (!hasClassName)
            hasClassName = (createSourceFile(className, getFilenameExtension()) != null);

        return hasClassName;
    }

    /**
   * Test whether or not a given packageName represents a package in
   * this package.
   *
   * @param packageName the packageName to test.
   * @return true if the given package is valid
   */
    public boolean hasPackageName(String packageName)
    {
        boolean hasPackageName = (swoLoader == null) ? false : swoLoader.getPackageName(packageName);
        if ( !hasPackageName)
            hasPackageName = (createSourceDirectory(packageName) != null);

        return hasPackageName;
    }

    /**
   * If anything bad happened while processing/loading this className, we want to add it
   * to any bad list
   * before stopping.
   * @param className The class we are processing
   */
    protected final void checkErrors(String className)
    {
        MessageHandler h = MessageHandler.getThreadLocalMessageHandler();
        // Errors on this thread's handler mark the class as bad.
        if (h != null && h.errorsExist())
            h.addBadClass(className);
    }

    /**
   * @return the filename filter for this package.
   */
    protected abstract FilenameFilter getFilenameFilter ();

    /**
   * @return the filename extension (normally '.as' or '.swf') for this package.
   */
    protected abstract String getFilenameExtension ();

    /**
   * @return the classpath.
   */
    protected abstract String[] getClassPath ();

}
