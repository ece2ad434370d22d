/*
 * Keeps an LRU cache of PageState objects keyed by page URI, tied to one shared
 * FileWatcherService, and uses them to decide whether a page or component must be recompiled.
 * createChecker builds the single static instance and calls init, which restores the cache from
 * the file on disk and starts polling; destroy stops polling and writes the cache back. Compilers
 * call registerDependencies, which turns a SymbolTable into a map of file locations to
 * modification times and hands it to the page's state. createChecker must run before getChecker,
 * registerDependencies or any lookup, because the static checker field stays null until then.
 */
package flex.server.j2ee.cache;

import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SymbolTable;
import flex.compiler.reflect.Type;
import flex.compiler.swc.SwcType;
import flex.services.ServiceFactory;
import flex.services.config.Configurator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import macromedia.util.Assert;
import macromedia.util.LRUCache;
import macromedia.util.Trace;

/**
 * The DependencyChecker persists configuration data to disk so that a quick
 * comparison of file names and their modification dates can be made without 
 * parsing the files themselves. 
 */
public class DependencyChecker
{

    /**
     * Set by createChecker as the directory plus "cache.dep" with no separator inserted, so the
     * directory must already end with one: "/tmp/flex/" gives "/tmp/flex/cache.dep". Being static,
     * it is shared by every instance's load and store.
     */
    private static String dependencyFile;

    /**
     * Bounded cache of page key to PageState; fetch builds a state for a key and
     * handleLRUElementPurged destroys a state when it is evicted.
     */
    class PageStateCache extends LRUCache
    {

        PageStateCache(int initial, int max)
        {
            super(initial, max, 1);
        }

        /**
         * Copies the entries under the cache's lock and unwraps each LRUListEntry, giving a plain
         * key-to-PageState map. storeDependencies serializes exactly this shape, and
         * loadDependencies casts what it reads back to it.
         */
        synchronized Map getPageStates()
        {
            Map map = new HashMap();

            Iterator i = entrySet().iterator();

            while (i.hasNext())
            {
                Map.Entry e = (Map.Entry)i.next();
                Object key = e.getKey();
                LRUListEntry value = (LRUListEntry)e.getValue();

                map.put(key, value.getValue());
            }

            return map;
        }

        /**
         * Each new state is bound to the outer checker's file watcher, and the key must be a
         * String.
         */
        protected Object fetch(Object key)
        {
            PageState s = new PageState(fileWatcherService, (String)key);
            if (Trace.dependency)
                Trace.trace("DependencyChecker: Adding " + key);
            return s;
        }

        // this element got booted because there were too many mxml files.
        protected void handleLRUElementPurged(Object key, Object value)
        {
            // Destroying the evicted state lets it let go of whatever it holds; the size in the
            // trace is the outer checker's capacity.
            PageState pageState = (PageState)value;
            if (pageState != null)
            {
                if (Trace.dependency)
                    Trace.trace("DependencyChecker: Reached the mxml-size limit (" 
                                + size + "). Purged " + key);
                pageState.destroy();
            }
        }

    }

    private FileWatcherService fileWatcherService;
    private PageStateCache pages;

    private boolean restricted;
    private int size;
    private long configurationVersion;

    /**
     * The single instance returned by getChecker; replaced each time createChecker runs.
     */
    static DependencyChecker checker;

    /**
     * creates a DependencyChecker
     * 
     * @param dependencyDir the directory we store cache.dep
     * @param configurator the configuration source, may be null for defaults
     */
    public static void createChecker(String dependencyDir,
                                     Configurator configurator)
    {
        dependencyFile = dependencyDir + "cache.dep";

        // Without a configurator the defaults are non-production, a 1-second poll, version -1 and
        // a capacity of 500 + 500 = 1000.
        boolean production = (configurator == null) ? false : configurator
                        .getApplicationConfiguration().isProductionMode();
        int pollInterval = (configurator == null) ? 1 : configurator
                        .getCacheConfiguration().getFileWatcherInterval();

        long version = (configurator == null) ? -1 : configurator.getVersion();

        int mxmlSize = (configurator == null) ? 500 : configurator
                        .getCacheConfiguration().getMxmlSize();
        int contentSize = (configurator == null) ? 500 : configurator
                        .getCacheConfiguration().getContentSize();

        // Do we restrict evaluation of mxml/css if expired
        boolean restricted = true;
        // When the license is not timeout-restricted, the two PageState statics are zeroed and
        // restricted becomes false, so needsRecompile never consults isTO.
        if (!ServiceFactory.getLicenseService().isTimeoutRestricted())
        {
            PageState.TOI = 0;
            PageState.TOID = 0;
            restricted = false;
        }

        // The cache capacity is the sum of both limits, e.g. mxml 300 and content 200 give 500
        // entries.
        checker = new DependencyChecker(production, pollInterval, version,
                                        mxmlSize + contentSize, restricted);
        checker.init();
    }

    public static DependencyChecker getChecker()
    {
        return checker;
    }

    public DependencyChecker(boolean production, int pollInterval,
                             long configurationVersion, int size,
                             boolean restricted)
    {
        // The cache starts empty; loadDependencies may replace it with a restored one.
        fileWatcherService = new FileWatcherService(production, pollInterval);
        this.configurationVersion = configurationVersion;
        pages = new PageStateCache(0, size);
        this.size = size;
        this.restricted = restricted;
    }

    /**
     * Loading runs before the watcher starts, so restored states are already attached when sweeps
     * begin.
     */
    public void init()
    {

        // dependency persistence and file watching are skipped on the CLR platform
        if (System.getProperty("flex.platform.CLR") == null)
        {
            loadDependencies();
            fileWatcherService.start();
        }
    }

    public void destroy()
    {

        // dependency persistence and file watching are skipped on the CLR platform
        if (System.getProperty("flex.platform.CLR") == null)
        {
            // Stopping the timer first keeps further sweeps from running while the map is being
            // written.
            fileWatcherService.stop();
            storeDependencies();
        }
    }

    /**
     * Adds dependencies to the page state for the given key.
     */
    public void addDependencies(String key, HashMap dependencies)
    {
        // A key that no longer has a state gets its dependencies dropped, with only a trace
        // message.
        PageState pageState = (PageState)pages.get(key);
        if (pageState != null)
        {
            pageState.addDependencies(dependencies);
        }
        else
        {
            if (Trace.dependency)
                Trace.trace("DependencyChecker: " + key + " already purged.");
        }
    }

    /**
     * remove the entry for the specified URI.
     */
    public void removePage(String key)
    {

        PageState pageState = null;
        // Lookup and removal happen under the cache's lock so they act on the same entry; the
        // state is destroyed after the lock is released.
        synchronized (pages)
        {
            pageState = (PageState)pages.get(key);
            pages.remove(key);
            if (Trace.dependency)
                Trace.trace("DependencyChecker: Removed " + key);
        }

        if (pageState != null)
        {
            pageState.destroy();
        }

    }

    /**
     * returns the lastModified value of the page state for the given key.
     */
    public long getLastModified(String dependencyKey)
    {
        // Callers must pass a key that has a state, since the result is dereferenced without a
        // null check.
        PageState pageState = (PageState)pages.get(dependencyKey);
        return pageState.getLastModified();
    }

    /**
     * loads a configured list of (local) dependencies (filenames / mod dates)
     */
    private void loadDependencies()
    {
        // The file holds a long configuration version, a boolean restriction flag and then the
        // serialized map, in that order. Only when both header values match the current ones is
        // the map restored; otherwise the current cache is kept and the stored data is ignored.
        ObjectInputStream ois = null;
        try
        {
            ois = new ObjectInputStream(new FileInputStream(dependencyFile));
            long lastConfiguration = ois.readLong();
            boolean wasTimeoutRestricted = ois.readBoolean();
            if ((lastConfiguration == configurationVersion) && (wasTimeoutRestricted == restricted))
            {
                Map map = (Map)ois.readObject();
                if (Trace.cache)
                {
                    Trace.trace("DependencyChecker: load dependencies");
                    Iterator i = map.keySet().iterator();
                    while (i.hasNext())
                    {
                        String key = (String)i.next();
                        Trace.trace(key + " = " + map.get(key));
                    }
                }
                // A fresh cache is created so the restored entries are its only content.
                pages = new PageStateCache(0, size);

                Iterator pageIter = map.keySet().iterator();
                while (pageIter.hasNext())
                {
                    String pageKey = (String)pageIter.next();
                    PageState pageState = (PageState)map.get(pageKey);
                    // Each deserialized state is reattached to this checker's watcher before it is
                    // cached.
                    pageState.init(fileWatcherService);
                    pages.put(pageKey, pageState);
                }
                return;
            }
            if (Trace.cache)
                Trace.trace("DependencyChecker: invalidating dependencies because configuration changed");

        }
        catch (FileNotFoundException e)
        {
            // A missing file is normal on first start and is logged only at debug level.
            ServiceFactory.getLogger().logDebug(
                            "Dependency Checker: No dependency information "
                                            + "found in " + e.getMessage());
            return;
        }
        catch (Exception e)
        {

            if (Trace.error)
                e.printStackTrace();

            // Any other failure, such as a truncated file or a class that no longer matches, is
            // logged and the checker carries on without restored data.
            ServiceFactory.getLogger().logInfo("Dependency Checker: "
                            + "No existing dependency information.");
        }
        finally
        {
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    /**
     * True when there is no state, when the recorded time differs in either direction from
     * ifModifiedSince, or, under restriction, when the state reports isTO. Recorded 5000 against a
     * caller's 4000 gives true; equal values give false unless timed out.
     */
    public boolean needsRecompile(String uri, long ifModifiedSince)
    {
        PageState pageState = (PageState)pages.get(uri);

        boolean noPageState = pageState == null;
        boolean hasChanged = ((pageState != null) && (pageState
                        .getLastModified() != ifModifiedSince));
        boolean hasTimedOut;

        if (restricted) {
            hasTimedOut = ((pageState != null) && (pageState.isTO()));
        } else {
            hasTimedOut = false;
        }

        return  (noPageState || hasChanged || hasTimedOut);
    }

    /**
     * Only a strictly newer recorded time counts here: recorded 4000 against 5000 gives false,
     * where needsRecompile would give true.
     */
    public boolean componentNeedsRecompile(String uri, long ifModifiedSince)
    {
        PageState pageState = (PageState)pages.get(uri);
        return (pageState == null)
            || (pageState.getLastModified() > ifModifiedSince);
    }

    /**
     * stores a configured list of (local) dependencies (filenames / mod dates)
     */
    private void storeDependencies()
    {
        ObjectOutputStream oos = null;

        try
        {
            // The header is written in the order loadDependencies reads it; changing one side
            // alone makes every stored file fail to load. A write failure is only logged and can
            // leave a partial file behind.
            oos = new ObjectOutputStream(new FileOutputStream(dependencyFile));
            oos.writeLong(configurationVersion);
            oos.writeBoolean(restricted);
            oos.writeObject(pages.getPageStates());
        }
        catch (Exception e)
        {
            ServiceFactory.getLogger().logWarning(
                            "Dependency Checker: Dependency information could "
                                            + "not be stored.");
        }
        finally
        {
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Builds a map of file location to modification time. Synthetic, internal and external
     * definitions are skipped; a SwcType with a source records its source location and time, any
     * other definition its own location and time. Include files of each Type are added, and the
     * caller's includes last, so a repeated key keeps the last value put.
     */
    public static HashMap getDependencies(SymbolTable symtab, Map includes)
    {
        HashMap dependencies = new HashMap();
        Iterator iter = symtab.getDefinitionIterator();
        while (iter.hasNext())
        {
            Definition d = (Definition) iter.next();
            if (d.isSynthetic() || d.isInternal())
                continue;
            
            if (symtab.needsExternal(d.getName()))
                continue;

            if (d instanceof SwcType && ((SwcType) d).getSource() != null)
            {
                SwcType swcDefinition = (SwcType) d;
                if (Trace.cache)
                    Trace.trace("DependencyChecker: symbol = " + d.getName() + 
                                "; dependency file = " + swcDefinition.getSourceLocation() +
                                "; lastModified = " + swcDefinition.getSourceTime());
                Assert.testAssertion(swcDefinition.getSourceLocation() != null);
                dependencies.put(swcDefinition.getSourceLocation(), new Long(swcDefinition.getSourceTime()));
            }
            else
            {
                if (Trace.cache)
                    Trace.trace("DependencyChecker: symbol = " + d.getName() + 
                                "; dependency file = " + d.getLocation() +
                                "; lastModified = " + d.getLocationTime());
                Assert.testAssertion(d.getLocation() != null);
                // A SwcType without source whose location ends in ".swo" is reported on standard
                // output but still recorded.
                if (d instanceof SwcType && d.getLocation().endsWith(".swo"))
                {
                    // a swc definition without source should not point at a .swo file
                    System.out.println("INVALID Dependency on " + ((SwcType) d).getSourceLocation() + " " + d.getLocation());
                }
                dependencies.put(d.getLocation(), new Long(d.getLocationTime()));
            }

            if (d instanceof Type)
            {
                Map includeFiles = ((Type)d).getIncludes();

                // A Type without includes skips only the include step; its own location is already
                // recorded.
                if (includeFiles == null)
                    continue;

                Iterator i = includeFiles.entrySet().iterator();

                while (i.hasNext())
                {
                    Map.Entry e = (Map.Entry) i.next();

                    if (Trace.cache)
                        Trace.trace("DependencyChecker: includes: dependency file = " + e.getKey() + 
                                    "; lastModified = " + e.getValue());

                    Assert.testAssertion(e.getKey() != null);
                    dependencies.put(e.getKey(),  e.getValue());
                }
            }
        }

        // A null includes map is allowed and simply adds nothing.
        if (includes == null)
               return dependencies;

        Iterator includesIterator = includes.entrySet().iterator();

        while (includesIterator.hasNext())
        {
            Map.Entry include = (Map.Entry) includesIterator.next();
            if (Trace.cache)
                Trace.trace("DependencyChecker: includes: dependency file = " + include.getKey() + 
                            "; lastModified = " + include.getValue());
            Assert.testAssertion(include.getKey() != null);
            dependencies.put(include.getKey(),  include.getValue());
        }

        return dependencies;
    }

    public static String[] getDependenciesAsArray(SymbolTable symtab, Map includes)
    {
        HashMap dependencies = getDependencies(symtab, includes);
        // Only the file names are returned, in the HashMap's iteration order.
        return (String[]) dependencies.keySet().toArray(new String[0]);
    }

    public static void registerDependencies(String dependencyKey, SymbolTable symtab, Map includes)
    {
        if (Trace.cache)
            Trace.trace("DependencyChecker: The following is a list of dependencies for " + dependencyKey);
        HashMap dependencies = getDependencies(symtab, includes);
        // Relies on createChecker having run; with no checker this call fails on a null reference.
        DependencyChecker dependencyChecker = getChecker();
        dependencyChecker.addDependencies(dependencyKey, dependencies);
    }
    
}
