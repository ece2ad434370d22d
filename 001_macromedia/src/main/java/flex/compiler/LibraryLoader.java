/*
 * Presents several library loaders as one loader and keeps per-library details beside each of
 * them. addLibrary appends a loader, its LibraryLoaderInfo and its build state together, so one
 * index refers to the same library in children, infoList and buildStates. loadLibraries splits a
 * semicolon-separated list and works out each entry's URL from its extension. It then resolves and
 * builds each entry through the manager's LibraryBuilder and calls load on the resulting state.
 * The index-based getters assert that children and infoList are the same length.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.services.ServiceFactory;
import flex.services.extensions.ExtensionManager;
import flex.util.PathResolver;

import java.util.ArrayList;
import java.util.HashSet;

import macromedia.util.Assert;
import macromedia.util.StringUtils;
import macromedia.util.Trace;

/**
 * Composite loader, that presents all included loaders as one.
 */

public class LibraryLoader extends VersioningCompositeLoader
{
    /**
     * One entry per loader added through addLibrary, at the same index as that loader in children.
     */
    protected ArrayList/*LibraryLoaderInfo*/ infoList = new ArrayList();
	/**
	 * Build states, appended in the same call as infoList so the indices stay aligned.
	 */
	protected ArrayList/*LibraryBuildState*/ buildStates = new ArrayList();
	
	/**
	 * Locations already added, so a repeated location is skipped rather than loaded twice.
	 */
	private HashSet locations = new HashSet();
	
	private String swsExt;
	private String swcSwfExt;
	private String swcExt;
	private String swfExt;
	
    public LibraryLoader()
    {
    	// Extension strings are read once here; loadLibraries compares each location's extension
    	// against them.
    	ExtensionManager extensionManager = ServiceFactory.getExtensionManager();
    	
    	swsExt = extensionManager.getSwsExt();
    	swcSwfExt = extensionManager.getSwcSwfExt();
    	swcExt = extensionManager.getSwcExt();
    	swfExt = extensionManager.getSwfExt();
    }

	void addLibrary(String location, Loader l, long size, boolean preload, boolean dynamic,
		LibraryBuilder.LibraryBuildState state)
    {
        // -include-file s.mxml;s.mxml   Might try to load the same file twice
        if (locations.contains(location))
        {
            if (Trace.lib) Trace.trace("Skipping redundant library load for " + location);
            return;
        }
        // The location is recorded before the three appends below, which together keep every list
        // the same length.
        locations.add(location);
        LibraryLoaderInfo info = new LibraryLoaderInfo(location, size, preload, dynamic);
        addLoader(l);
        infoList.add(info);
		buildStates.add(state);
    }

	/**
	 * Stops at the first entry that fails and returns false; entries loaded before it stay loaded.
	 */
	public boolean loadLibraries(MxmlManager manager, Stage stage, String libs, boolean dynamic)
    {
        String[] libArray = StringUtils.split(libs, ";");
		for (int i = 0; i < libArray.length; i++)
		{
			String location = libArray[i];
			// Work out the source url and swc path
			String srcurl = PathResolver.getThreadLocalPathResolver().reverseResolve(stage.contextRoot, location);
			// When reverse resolution gives nothing, an absolute location is prefixed with the
			// context root unless that root is "/". For example, root "/app" and "/lib/a.sws" give
			// "/app/lib/a.sws".
			if (srcurl == null)
			{
				if (location.startsWith("/") && !stage.contextRoot.equals("/"))
					srcurl = stage.contextRoot + location;
				else
					srcurl = location;
			}
			int dot = srcurl.lastIndexOf(".");
			// ext includes the dot; a location with no dot gets an empty extension and falls
			// through to the error branch.
			String ext = (dot != -1) ? srcurl.substring(dot) : "";
			String url = null;
			if (ext.equals(swsExt))
			{
				// For an sws location the extension is replaced; for example "x" + swsExt becomes
				// "x" + swcSwfExt. A swc location instead keeps its extension and has swfExt
				// appended.
				url = srcurl.substring(0, dot) + swcSwfExt;
			}
			else if (ext.equals(swcExt))
			{
				url = srcurl + swfExt;
			}
			else
			{
				error(0, location, (dynamic ? "Runtime shared " : "Static ") +
				"library must have a " + swsExt + " or " + swcExt +
					" file extension.");
				return false;
			}
			// Get the corresponding swc filename, and build the swc
			String swcpath = manager.getLibraryBuilder().defineTarget(location, null, url);
			if (swcpath == null)
			{
				error(0, location, "Unable to resolve library location.");
				return false;
			}
			// rslLoading holds the libraries currently being built on this stage, so a library
			// that refers back to itself during updateTarget is reported. The entry is removed
			// afterwards, so a later, non-nested reference to the same library is allowed.
			if (stage.rslLoading.contains(srcurl))
            {
                error(0, location, "Recursive reference to library " + srcurl);
                return false;
            }
            stage.rslLoading.add(srcurl);
			LibraryBuilder.LibraryBuildState state = (LibraryBuilder.LibraryBuildState) manager.getLibraryBuilder().updateTarget(stage, swcpath);
			stage.rslLoading.remove(srcurl);
			if (state == null)
			{
				error(0, location, "Library error!");
				return false;
			}
			// A runtime library whose built URL is still the computed one and is relative produces
			// only a warning.
			if (dynamic && state.url.equals(url) && !url.startsWith("/"))
			{
				warning(0, location,
					"Unable to resolve " + url +
					" to an externally visible URL.");
			}
			try
			{
				// Any exception thrown while loading is reported with its message and ends the
				// whole call.
				state.load(stage, dynamic);
			}
			catch (Exception e)
			{
				error(0, location, e.getMessage());
				return false;
			}
		}
		return true;
    }
    
    public Loader getLoader(int i)
    {
        Assert.testAssertion(children.size() == infoList.size());
        // Out-of-range indexes return null, 0 or false instead of throwing.
        if (i < 0 || i >= children.size())
            return null;
        return (Loader) children.get(i);
    }
    
    public String getLoaderLocation(int i)
    {
        Assert.testAssertion(children.size() == infoList.size());
        if (i < 0 || i >= infoList.size())
            return null;
        return ((LibraryLoaderInfo)infoList.get(i)).path;
    }

    public long getLibrarySize(int i)
    {
        Assert.testAssertion(children.size() == infoList.size());
        if (i < 0 || i >= infoList.size())
            return 0;
        return ((LibraryLoaderInfo)infoList.get(i)).size;
    }

    public boolean getLibraryPreloadSetting(int i)
    {
        Assert.testAssertion(children.size() == infoList.size());
        if (i < 0 || i >= infoList.size())
            return false;
        return ((LibraryLoaderInfo)infoList.get(i)).preload;
    }

    public boolean getLibraryDynamicSetting(int i)
    {
        Assert.testAssertion(children.size() == infoList.size());
        if (i < 0 || i >= infoList.size())
            return false;
        return ((LibraryLoaderInfo)infoList.get(i)).dynamic;
    }

    public int getNumLoaders()
    {
        return infoList.size();
    }

    /**
     * Returns the library path of the library that defines the given symbol.
     * May return null if the definition is not in any of the loaded libraries.
     */
    public String getDefinitionPath(String symbol)
    {
        // Children are searched in the order they were added, and the first one defining the
        // symbol wins. Its path comes from infoList at the same index.
        for (int i=0; i<children.size(); i++)
        {
            Loader child = (Loader) children.get(i);
            if (child.getDefinition(symbol) != null)
                return ((LibraryLoaderInfo)infoList.get(i)).path;
        }
        return null;
    }
}
