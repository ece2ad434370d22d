package flex.compiler.linker;

import flex.compiler.MessageHandler;
import flex.compiler.NamespaceResolver;
import flex.compiler.parser.ASFile;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SymbolTable;
import flex.compiler.reflect.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.asc.AsPackage;
import macromedia.util.AbstractCache;
import macromedia.util.Assert;
import macromedia.util.SoftCache;

/**
 * A loader holds definitions and components. Loaders form a search path--
 * find operations search the chain of parent loaders first and then this
 * loader until a suitable result is found.
 * <br><br>
 * Loaders support a number of operations on the definition set they know about
 * - define(Definition) -- define a definition
 * - get -- get a definition defined in this loader
 * - find -- search the loader path and this loader
 *
 * A class should extend from Loader if their job is to load or generate Definitions.
 */
abstract public class Loader 
{
	/**
	 * Symbol table mapping qualified names to defined symbol records.
	 */
	private final SymbolTable symtab = new SymbolTable();
	
	/**
	 * Map of component names to components
	 */
	private final Map components = new HashMap();

	public Loader() {}

	private Loader _parent = null;
	
	/**
	 * Sets the parent loader for this loader.
	 */
	public void setParent(Loader parent) { _parent = parent ; }

	/**
	 * Returns the parent loader.
	 */
	public Loader getParent() { return _parent; }

	/**
	 * Returns 'this'.
	 */
	public Loader getLoader() { return this; }

    public void define(Definition d)
    {
        symtab.define(d);
    }
    

	/**
	 * Get a definition that was <em>loaded</em> into this loader.
	 * @param exportName the name of the definition.
	 */
	public Definition getLoadedDefinition(String exportName)
	{
		return symtab.find(exportName);
	}

	/**
	 * Get a list of definitions matching the export name in this loader.
	 * Definitions loaded in parent loaders of this loader are NOT added to the result.
	 * @param exportName export name of definitions being found
	 * @param loaded list of definitions matching the export name in this loader.
	 */
	public void getLoadedDefinitions(String exportName, List loaded)
	{
		Definition d = getLoadedDefinition(exportName);
		if ( d != null ) loaded.add(d);
	}

	/**
	 * Find the matching definition(s) of an export name in the loader tree.
	 * Definitions from parent loaders are added first, then those of this loader.
	 */
	public final void findLoadedDefinitions(String exportName, List loaded)
	{
		// Parents are visited before this loader, so the list ends up ordered from the root loader
		// down to this one.
		if (getParent() != null)
			getParent().findLoadedDefinitions(exportName, loaded);

		getLoadedDefinitions(exportName, loaded);
	}

	/**
     * Get a definition defined in this Loader.
	 *
	 * Parent definitions are ignored.
	 *
	 * The default implementation simply searches this Loader and returns
	 * the result from SymbolTable.
	 *
	 * @param exportName the name of the definition.
	 * @see flex.compiler.reflect.SymbolTable#find
	 */
	public Definition getDefinition(String exportName)
	{
		return getLoadedDefinition(exportName);
	}

	/**
	 * Find searches parent Loaders and then this Loader,
	 * returning the result of the first search that returns non-null.
	 *
	 */
	public Definition findDefinition(String exportName)
	{
		// Parent results take precedence, so a definition in an ancestor shadows one of the same
		// name here; getDefinition is only consulted when the whole parent chain returns null.
		Definition d = getParent() == null ? null : getParent().findDefinition(exportName);
		if (d != null) return d;

		return getDefinition(exportName);
	}

	public final void findClassNameByWildcard(String wildcard, Map wildcardMap)
	{
		// Parent matches go into the map first, so an entry this loader writes for the same key
		// replaces the parent's.
		if (getParent() != null)
		{
			getParent().findClassNameByWildcard(wildcard, wildcardMap);
		}
		getClassNameByWildcard(wildcard, wildcardMap);
	}

	public void getClassNameByWildcard(String wildcard, Map wildcardMap)
	{
		
	}

    private static String createKey(String uri, String component )
    {
		// A null uri maps to the "<internal>" key prefix, so a component with no uri and one whose
		// uri is literally "<internal>" share a key.
		if (uri == null) uri = "<internal>";
		// Keys are "uri:localName"; redefining the same uri and local name replaces the earlier
		// component.
		return uri + ":" + component;
    }

	private boolean isComponentLoader = true;

	public final boolean isComponentLoader() { return isComponentLoader; }
	public final void setComponentLoader( boolean cl) { isComponentLoader = cl; }

	/**
	 * Define a Component.
	 */
	public void defineComponent(Component component)
	{
		// When component loading is switched off, the component is silently dropped rather than
		// reported.
		if (!isComponentLoader)
			return;

		components.put(createKey(component.getUri(), component.getLocalName()), component);
	}

	public final Component getComponent(Type type)
	{
		if (!isComponentLoader)
			return null;

		for (Iterator itr = getComponentIterator(); itr.hasNext(); )
		{
			Component component = (Component)itr.next();
			// Components without a class name are skipped; the first match in HashMap iteration
			// order wins, which is unspecified when several share a class name.
			if (component.getClassName() != null &&
				component.getClassName().equals(type.getClassName()))
				return component;
		}
		return null;
	}

	public final Component getComponent(Definition d)
	{
		if (!isComponentLoader)
			return null;

		for (Iterator itr = getComponentIterator(); itr.hasNext(); )
		{
			Component component = (Component)itr.next();
			// Comparing d's name against the sprite name means a component with a null sprite name
			// never matches here.
			if (d.getName().equals(component.getSpriteName()))
				return component;
		}
		return null;
	}

	public Component getLoadedComponent(String uri, String localName) // FIXME -- Should this be just getComponent?
	{
		if (!isComponentLoader)
			return null;

		return (Component)components.get(createKey(uri, localName));
	}

	/**
	 * Get the Component defined by uri+name.
	 * By default, this is simply the loaded component.
	 * @param uri  the component URI.
	 * @param localName  the local name of the component.
	 */
	public Component getComponent(String uri, String localName)
	{
		if (!isComponentLoader)
			return null;

		return getLoadedComponent(uri, localName);
	}

	public Component findComponent(String uri, String localName)
	{
		// The parent chain is searched first, as with definitions, so an ancestor's component
		// shadows one defined here.
		if (getParent() != null)
		{
			Component c = getParent().findComponent(uri, localName);
			if (c != null) return c;
		}
		return getComponent(uri, localName);
	}

	public Iterator getComponentIterator()
	{
		return components.values().iterator();
	}

	public Iterator getComponentIterator(String[] classnames)
	{
		// Subclasses of Loader can override this method, e.g. to obtain
		// an iterator from an internal cache.
		// The default just returns an empty iterator here.
		return new ArrayList().iterator();
	}

	/**
	 * Find the type of a class name, searching parent loaders first.
	 * @param className the class name.
	 */
	public final Type findType(String className) {
		Type t = getParent() == null ? null : getParent().findType(className);
		return t != null ? t : getType(className);
	}

	public final Type findType(String uri, String localName) {
		Type t = getParent() == null ? null : getParent().findType(uri, localName);
		return t != null ? t : getType(uri, localName);
	}

	/**
	 * Get this uri+name type. By default, this is simply the type of getComponent(uri,name).
	 *
	 * @param uri the type namespace uri.
	 * @param localName  the simple name of the type in the namespace.
	 */
	public Type getType(String uri, String localName)
	{
		Component c = getComponent(uri, localName);
		return c != null ? c.getType() : null;
	}

	public final Type getType(String className)
	{
		// Class types are stored under a "__Packages." prefix; for "a.B" the lookup key is
		// "__Packages.a.B". A definition found there that is not a Type yields null.
		Definition d = getDefinition("__Packages."+className);
		if (d == null || !(d instanceof Type))
			return null;

		return (Type) d;
	}

	public SymbolTable getSymbolTable()
	{
		return symtab;
	}
	
	private int priority = 0;

	public final void setDefaultPriority(int p) { priority = p;}

	public final int getDefaultPriority() { return priority; }

	/**
	 * These reporters pass the message to the thread's MessageHandler.
	 */
	public final void error(String message)
	{
		MessageHandler reporter = MessageHandler.getThreadLocalMessageHandler();
		// Each thread that reports through a loader must have a MessageHandler installed
		// beforehand.
		Assert.testAssertion(reporter != null, "BUG: No MessageHandler configured for"+this);
        // Messages with no location are passed with line 0 and an empty path.
        reporter.error(0, 0, "", message);
	}

	public final void error(int lineNum, String path, String message)
	{
		MessageHandler reporter = MessageHandler.getThreadLocalMessageHandler();
		Assert.testAssertion(reporter != null, "BUG: No MessageHandler configured for"+this);
        reporter.error(0, lineNum, path, message);
	}

	public final void warning(String message)
	{
		MessageHandler reporter = MessageHandler.getThreadLocalMessageHandler();
		Assert.testAssertion(reporter != null, "BUG: No MessageHandler configured for"+this);
        reporter.warning(0, 0, "", message);
	}

	public final void warning(int lineNum, String path, String message)
	{
		MessageHandler reporter = MessageHandler.getThreadLocalMessageHandler();
		Assert.testAssertion(reporter != null, "BUG: No MessageHandler configured for"+this);
        reporter.warning(0, lineNum, path, message);
	}
	
	private NamespaceResolver namespaces = null;

	public final NamespaceResolver getNamespaceResolver() { return namespaces; }

	public void setNamespaceResolver(NamespaceResolver namespaces) { this.namespaces = namespaces; }

	//
	// ResourceLoader access
	//
	private ResourceLoader resourceLoader = null;

	public final void setResourceLoader(ResourceLoader loader) {
		this.resourceLoader = loader;
	}

	public final ResourceLoader getResourceLoader() {
		// A loader without its own resource loader inherits the nearest ancestor's; setting one
		// here overrides it for this loader only.
		ResourceLoader result = resourceLoader;
		if (result == null && getParent() != null)
			result = getParent().getResourceLoader();
		return result;
	}

//
// Loading symbols for compiling.
//
	public final ASFile findSource(String classname)
	{
		return findSource(classname, true);
	}

	public ASFile findSource(String className, boolean sourceOnly)
	{
		if (getParent() != null)
		{
			ASFile f = getParent().findSource(className, sourceOnly);
			if (f != null)
				return f;
		}
		return getSource(className, sourceOnly);
	}

	public ASFile getSource(String classname, boolean sourceOnly)
	{
		return null;
	}

	/**
	 * Return true if <code>classname</code> can be found in this Loader or any parent Loader.
	 */
	public final boolean findClassName(String classname)
	{
		// Parents are queried first, and each loader answers through its own cache, so
		// hasClassName runs at most once per name while the cache entry survives.
		if (getParent() != null && getParent().findClassName(classname)) 
		{
			return true;
		}
		
		return getClassName(classname);
	}
	
	/**
	 * @return true if classname is directly defined or imported, but not from a 
	 * parent Loader.
	 */
	public final boolean getClassName(String classname)
	{
		// The cache computes missing entries through hasClassName, storing Boolean.TRUE or FALSE,
		// so this cast and unboxing rely on fetch always returning a Boolean.
		return ((Boolean)classnameCache.get(classname)).booleanValue();
	}
	
	/**
	 * Check whether this Loader has a definition for a certain class name.
	 */
	abstract protected boolean hasClassName(String className);
	
	/**
	 * Soft-referenced results can be reclaimed under memory pressure, after which hasClassName is
	 * called again; subclasses should return the same answer for a name each time.
	 */
	private final AbstractCache classnameCache = new SoftCache()
	{
		protected Object fetch(Object key)
		{
			return hasClassName((String)key) ? Boolean.TRUE : Boolean.FALSE;
		}
	};

	/**
	 * @return true if packageName is directly defined or imported, but not from a 
	 * parent Loader.
	 */
	public final boolean getPackageName(String packageName)
	{
		// Backed by packageNameCache, so repeated queries reuse the hasPackageName result while it
		// stays cached.
		return ((Boolean)packageNameCache.get(packageName)).booleanValue();
	}
	
	/**
	 * Check whether this Loader has a definition for a certain package name.
	 */
	abstract public boolean hasPackageName(String packageName);
	
	private final AbstractCache packageNameCache = new SoftCache()
	{
		protected Object fetch(Object key)
		{
			return hasPackageName((String)key) ? Boolean.TRUE : Boolean.FALSE;
		}
	};

	private final Map asPackages = new HashMap();

	/**
	 * Store the parse tree unless an equally new or newer one for the same
	 * package is already held. Trees without kFlagSystemPackage are pruned first.
	 * @param tree the AsPackage parse tree to add to this Loader.
	 */                                                                                          
	public final void setParseTree(AsPackage tree)
	{
		AsPackage old = (AsPackage)asPackages.get(tree.getPackageName());
		// Only a strictly newer creation time replaces the stored tree; a tree with an equal time
		// is ignored.
		if (old == null || tree.getCreationTime() > old.getCreationTime())
		{
			// Pruning happens before storing, so only trees with kFlagSystemPackage set are kept whole.
			if ((tree.getFlags() & AsPackage.kFlagSystemPackage) == 0)
			{
				tree.prune();
			}
			// The flag is set only on trees actually stored; rejected older trees are left
			// untouched.
			tree.setLoaderCacheFlag(true);
			asPackages.put(tree.getPackageName(), tree);
		}
	}
	
	public AsPackage getParseTree(String classname)
	{
		// The lookup key is whatever setParseTree stored, namely the tree's package name.
		return (AsPackage)asPackages.get(classname);
	}

	public final void removeParseTree(String classname)
	{
		asPackages.remove(classname);
	}

//////////////////////////////////////////////////////////////////////////////
//
// Loader flags.
//

	/**
	 * The loader is builtin/internal.
	 */
	private boolean builtin = false;

	public final boolean isBuiltin() { return builtin; }
	
	public final void setBuiltin(boolean builtin) { this.builtin = builtin; }

	/**
	 * Whether the loader is enabled.
	 */
	public boolean enabled = true;

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled() { return enabled; }
}
