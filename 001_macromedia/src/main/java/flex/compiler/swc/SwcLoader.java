package flex.compiler.swc;

import flex.compiler.linker.ResourceLoader;
import flex.compiler.parser.ASFile;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SwfLoader;
import flex.compiler.reflect.Type;
import flex.services.ServiceFactory;
import flex.util.PathResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/**
 * A resource loader for handling SWC files. SWC files can also be loaded from
 * directories, which contain a collection of 'root' SWC files.
 *
 **/
public class SwcLoader extends SwfLoader implements ResourceLoader
{
    // Cache of which files we've loaded, keyed by filename, with long values
    // being the last-modified date (for compare).
    private HashMap loaded = new HashMap();  // String => Long

    // Cache of package's to Class's
    private String2MapMap wildcardMap = new String2MapMap();

    /**
     * SWC file extension
     */
    public static final String SWC_EXTENSION = ".swc";
    
    /**
     * SWO file extension
     */
    public static final String SWO_EXTENSION = ".swo";
    public static final String GENSWC_EXTENSION = "-generated.swc";
    
    /**
     * If true, load .as files instead of .asi files if they are available
     */
    private boolean preferSource = false;

    public ThreadLocal parentLocal = null;

    /**
     * Initialize an empty SWC loader 
     */
    public SwcLoader () 
    {
        this(false);
    }

    /**
     * Initialize an empty SWC loader with 
     * <code>preferSource</code> set appropriately
     * @param preferSource true if .as files should be loaded instead of .asi files
     */
    public SwcLoader (boolean preferSource)
    {
        this.preferSource = preferSource;
    }

    /** 
     * Get true if .as source files are being preferred to .asi files
     * @return true if .as source files are being preferred to .asi files
     */
    final public boolean isPreferSource()
    {
        return preferSource;
    }
            
    /**
     * @return The map of key value pairs of loaded path to Long, where the long is the last-modified date
     * of that path.
     */
    public Map getLoaded()
    {
        return loaded;
    }

    public Definition load( String typeName,
                            String location,
                            String uqcn )
    {
        Definition result = null;

        // We only care about handling "application/x-macromedia-swc" resources,
        // and if the type is already defined, then we're good to go.
        if (canHandleResourceType(typeName))
        {
            // An existing definition is returned without touching the file.
            result = getDefinition(uqcn);
            if (result == null)
            {
                boolean serviceAvailable = load(location);
                if (serviceAvailable)
                {
                    // A new definition is created and marked implicit only when loading succeeded;
                    // otherwise null is returned.
                    result = new Definition( uqcn, this );
                    result.setImplicit(true);
                    define(result);
                }
            }
        }
        
        return result;
    }

    private static String[] mimeTypes = new String[] { "application/x-macromedia-swc" };

    /**
     * Resource types that we can handle 
     * @return one resource type that we can handle, an SWC resource
     */
    public String[] resourceTypes()
    {
        return mimeTypes;    
    }

    public boolean canHandleResourceType( String type )
    {
        // A null type gives false, since equals(null) is false.
        return mimeTypes[0].equals(type);    
    }

    /**
     * Load an SWC file from the disk.
     * @param filename filename of the SWC to be loaded
     * @return true if the Definitions could be loaded
     * @throws IllegalStateException thrown when an I/O error occurs
     */
    public boolean load(String filename) throws IllegalStateException
    {
    	boolean result = false;
    	PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
    	Object location = pathResolver.resolveLocation( filename );
    	try 
    	{
    	    // A location that is neither a File nor a URL, null included, falls through and
    	    // returns false.
    	    if (location instanceof File)
    	    {
    		    File file = (File) location;
		        // SWC file or a directory containing SWC files?
		        if (file.isDirectory() && file.canRead())
		        {
		            result = loadDirectory(file);
                }
                else
                {
		            InputStream in = new BufferedInputStream(new FileInputStream(file));
		            // The canonical path is the key, so different spellings of the same file share
		            // one map entry.
		            String canonicalFilename = file.getCanonicalPath();
		            long lastModified = file.lastModified();
		            boolean isDirectory = file.isDirectory();
		            try
		            {
				        result = load(in, canonicalFilename, lastModified, isDirectory);
		            }
		            finally
		            {
		                in.close();
		            }
                }
            } else if (location instanceof URL)
            {
        	    URL url = (URL) location; 
        	    // The URL's path is checked as a local file, so a URL naming a readable local
        	    // directory is scanned like a directory.
        	    File urlAsFile = new File(url.getFile());
		        // SWC file or a directory containing SWC files?
		        if (urlAsFile.isDirectory() && urlAsFile.canRead())
		        {
		            result = loadDirectory(urlAsFile);
                }
                else
                {
					URLConnection urlc = url.openConnection();
					InputStream in = urlc.getInputStream();
					// The URL text is the key here, so the same file reached as a File and as a
					// URL gets two entries.
					String canonicalFilename = url.toString();
					long lastModified = urlc.getLastModified();
					boolean isDirectory = false;
					try
					{
				        result = load(in, canonicalFilename, lastModified, isDirectory);
					}
					finally
					{
					    in.close();
					}
                }
	        }
		    return result;
		    // UNDONE: Test for corruption and for recovering from corruption
        }
        catch (IOException ioe)
        {
            if (Trace.error) ioe.printStackTrace();
            throw new IllegalStateException("Error occurred while loading " + filename + ": " +
                                            ioe.getLocalizedMessage());
        } 
    }

	private ThreadLocal loading = new ThreadLocal();

    /**
	 * Loads the <code>String</code> filename.
	 * @param filename is either the canonical url or file path
	 * @return true if the file is already loaded or if we were able to
	 *		   successfully load it.
     * @throws IllegalStateException thrown when the SWC cannot be read
	 */
	public boolean load( InputStream in, String filename, long lastModified, boolean isDirectory)
	        throws IllegalStateException
	{
    	// A name already in the map returns true without reading the stream. The stored
    	// last-modified time is not compared here, so a changed file on disk is not reloaded.
    	if (loaded.containsKey( filename ))
    	{
     		return true;
        }

		HashSet loadingSet = null;
		try { loadingSet = (HashSet) loading.get(); } catch (Exception ex) { }
		// Guards against re-entry: a nested call on this thread for a file still being parsed
		// returns false instead of parsing it again.
		if (loadingSet != null && loadingSet.contains(filename))
		{
			return false;
		}

        if (Trace.swc) Trace.trace("Loading components from " + filename);
        try
        {
			if (loadingSet == null)
			{
				loadingSet = new HashSet();
			};
			loadingSet.add(filename);
			loading.set(loadingSet);

            Catalog catalog = new Catalog( this, in, filename, lastModified, isDirectory);
            boolean parsed = catalog.parse();
            if (!parsed)
            {
                ServiceFactory.getLogger().logWarning("Swc Loader: Unable to load SWC " + filename);
                return false;
            }
            else
            {
                // Recorded only after a successful parse, so a file that failed to parse is tried
                // again on the next call.
                loaded.put( filename, new Long( lastModified ) );
                return true;
            }
 	    }
        catch (ZipException ze)
        {
            if (Trace.error) ze.printStackTrace();
            throw new IllegalStateException("SWC loading error: " + filename + " is not a valid archive.");
        }
        catch (IOException ioe)
        {
            if (Trace.error) ioe.printStackTrace();
            throw new IllegalStateException("SWC I/O error when reading " + filename);
        }
        catch (Exception e)
        {
            if (Trace.error) e.printStackTrace();
            throw new IllegalStateException("SWC exception " + e.getLocalizedMessage());
		} finally {
			// Clears the whole set for this thread, not just this filename, so entries added by an
			// enclosing call are dropped as well.
			loading.set(null);
		}
    }

    /**
     * Find an SWC file within the given directory and then load all SWCs in that directory.
     * @param dir The directory
     */
    private boolean loadDirectory(File dir) throws IllegalStateException
    {
        boolean result = false;
        if (dir.isDirectory())
        {
            File[] files = FileUtils.listFiles(dir);
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                // Make sure it's a file and readable.
                if (file.isDirectory() || !file.canRead())
                    continue;

                String lower = file.getName().toLowerCase();
                // Matches .swc and .swo without regard to case. Names ending in -generated.swc are
                // skipped even though they also end in .swc.
                if (!lower.endsWith(GENSWC_EXTENSION)
                    && (lower.endsWith(SWC_EXTENSION) || lower.endsWith(SWO_EXTENSION)))
                {
         		    try
        		    {
        		        InputStream in = new FileInputStream(file);
        		        // One successful file is enough for the directory to count as loaded, but
        		        // an I/O error on any file aborts the rest of the scan. Keys here are
        		        // absolute paths, not canonical ones.
        		        try
        		        {
        		            result |= load(in, file.getAbsolutePath(), file.lastModified(), false);
        		        }
        		        finally
        		        {
        		            in.close();
        		        }
                    } catch (IOException ioe) {
			            if (Trace.error) ioe.printStackTrace();
			            throw new IllegalStateException("Error occurred while loading " + file + ": " +
			                                            ioe.getLocalizedMessage());
                    }
                }
            }			        

            // The directory itself is recorded only when at least one SWC in it loaded.
            if (result)
                loaded.put( dir.getAbsolutePath(), new Long(dir.lastModified()) );
		}            

        return result;
    }

    /**
     * Get the source for the given type.
     * @param uqcn the unqualified class name
     * @param sourceOnly if true, don't load the parse tree but only the source
     */
    public ASFile getSource(String uqcn, boolean sourceOnly)
    {
        return getSource(uqcn, sourceOnly, false);
    }

    /**
     * Get the source for the given type.
     * @param uqcn the unqualified class name
     * @param sourceOnly if true, don't load the parse tree but only the source
     * @param skipPreferSource if true, reload the source, not the intrinsics
     */
    public ASFile getSource(String uqcn, boolean sourceOnly, boolean skipPreferSource)
    {
        Type type = getType(uqcn);
        if (type != null && type instanceof SwcType)
        {
            SwcType swcType = (SwcType) type;
            ASFile result = new ASFile();
            // Scaled by 1000 to compare with the millisecond times below. 1000L makes the product
            // a long, so a version of 3,000,000 gives 3,000,000,000 without int overflow.
            result.lastModified = swcType.getVersion() * 1000L;
            if (!sourceOnly)
                result.tree = getParseTree(uqcn);
        
            // A cached tree older than the SWC type is stale. It is dropped from the result and
            // from the cache, so the intrinsics text is used instead.
            if (result.tree != null && result.lastModified > result.tree.getCreationTime())
            {

                result.tree = null;
                removeParseTree(uqcn);
            }

            if (result.tree == null)
            {
                result.text = swcType.getIntrinsics();
            }

            result.isInternal = false;
            result.location = swcType.getLocation();

            if (result.tree != null)
            {
                // Tell the parse tree if it's from an SWC so it knows to use
                // the swc loader, not the file system;
                result.tree.setIntrinsicFlag(true);
                //WARNING: When we load SWC _source_, the ClassDefinition
                // may be new, so we want to allow overrides. Since we
                // don't (and probably cannot) tell the difference between
                // SWC intrinsics and SWC sources, I guess the best we can do
                // is just allow any code that calls "getSource" to set/reset
                // the aliases for ClassDefinitions.
            }
                    
            result.loader = this;
            
            // Instead of expanding to string then literal parse tree, just use as
            // a string and tag as from a loader.
            String dir = new File(result.location).getParent();
            // Points at an .as file beside the SWC, following the package path. For example,
            // location /lib/a.swc and uqcn mx.core.View give /lib/mx/core/View.as.
            result.location = dir + File.separator + uqcn.replace('.', File.separatorChar) + ".as";
            if (preferSource && !skipPreferSource)
            {
                File srcFile = new File(result.location);
                long lastModified = srcFile.lastModified();
                // With no .as file on disk, the intrinsics result stands unchanged.
                if (!srcFile.exists())
                {
                	// nothing to do here, really
                } else
                if (swcType.getSource() == null)
                {
                	// No cached source, load from file
                    updateSwc(swcType, result, srcFile, lastModified, uqcn);
                    updateASFile(swcType, result);
                } else
                if (result.tree == null)
                {
                	// No cached parse tree, check cached source
                    if (lastModified > swcType.getSourceTime())
                    {
                    	// disk more recent than cached source, load from file
                        updateSwc(swcType, result, srcFile, lastModified, uqcn);
                    }
                    updateASFile(swcType, result);
                } else 
                {
                	// Have cached and parsed source
                    Assert.testAssertion(result.tree.getCreationTime() > swcType.getSourceTime());
                    // The file is reread only when it is newer than the parse tree; otherwise the
                    // cached tree is kept.
                    if (lastModified > result.tree.getCreationTime())
                    {
                    	// disk more recent than cached and parsed source, load from file
                        updateSwc(swcType, result, srcFile, lastModified, uqcn);
                        updateASFile(swcType, result);
                    }
                }
            }
            return result;
        }
        return null;
    }
    
    private void updateSwc(SwcType swcType, ASFile result, File srcFile, long lastModified, String uqcn)
    {
        try 
        {
             // The read comes first, so a failed read leaves the source, location and time
             // unchanged.
             swcType.setSource(FileUtils.readFile(srcFile, null));
             swcType.setSourceLocation(result.location);
             swcType.setSourceTime(lastModified);
             // Drops any tree parsed from the older text so it cannot outlive the new source.
             removeParseTree(uqcn);
        } catch (IOException ioe)
        {
            if (Trace.swc) Trace.trace("Problem loading " + result.location + "... " + ioe.getMessage() + ". Using .asi instead");
        }
    }

    private void updateASFile(SwcType swcType, ASFile ast)
    {
        ast.isInternal = false;
        ast.tree = null;
        ast.text = swcType.getSource();
        ast.location = swcType.getSourceLocation();
        ast.lastModified = swcType.getSourceTime();
    }
    
    protected boolean hasClassName(String uqcn)
    {
        return getType(uqcn) != null;
    }

    public boolean hasPackageName(String packageName)
    {
        // The trailing dot stops "mx.co" from matching "mx.core.View". Classes in nested packages
        // still match, and classes with no package never do.
        String packagePrefix = packageName + ".";
        // UNDONE: What about stuff on the root?
        for (Iterator ii = getSymbolTable().getDefinitionIterator(); ii.hasNext(); )
        {
            Definition d = (Definition) ii.next();
            if (d instanceof Type &&
                ((Type)d).getClassName().startsWith(packagePrefix))
            {
                return true;
            }
        }
        return false;
    }
    
    public Iterator getComponentIterator(String[] unqualifiedClassNames)
    {
        // The names are ignored; all components are returned.
        return getComponentIterator();
    }
    
    /**
     * Get the wildcard map, a mapping from package names to sets
     * of class names
     * @return Map the wildcard map
     */
    public Map getWildcardMap()
    {
        return wildcardMap;
    }
    
    /**
     * Get the package map for a specific wildcard.
     * Add to the existing partial result map
     * @param wildCard wildcard, or Astrix (*)
     */
    public void getClassNameByWildcard( String wildCard, Map packageMap )
    {
        // Only the "package.*" form is handled. Any other string, including a bare "*", adds
        // nothing.
        if (wildCard.endsWith(".*"))
        {
            // For example, "mx.core.*" becomes "mx.core".
            String wildPackage = wildCard.substring(0, wildCard.length()-2);
            Map matchPackage = (Map) wildcardMap.get(wildPackage);
            if (matchPackage == null) return;
            Iterator i = matchPackage.entrySet().iterator();
            while ( i.hasNext() )
            {
                Map.Entry e = (Map.Entry) i.next();
                String uqcn = (String) e.getKey();
                // Values are merged into a set per key, so calls for several wildcards or loaders
                // accumulate in one map.
                Set classNameSet = (Set) packageMap.get(uqcn);
                if (classNameSet == null)
                {
                    classNameSet = new HashSet();
                }
                classNameSet.add(e.getValue());
                packageMap.put(uqcn, classNameSet);
            }
        }
    }
    
    public String toString()
    {
        return "SwcLoader: " + loaded;
    }
    
}
