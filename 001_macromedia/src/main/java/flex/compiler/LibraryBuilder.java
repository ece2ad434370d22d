/*
 * Turns a library source into a target SWC and loads built libraries into a compile stage. A
 * source can be an existing SWC, used as is, or an XML library manifest. defineTarget maps the
 * source to a target path and records the source and URL in a LibraryBuildState. rebuild parses a
 * manifest with LibraryParser into a separate temporary Stage, exports the collected components as
 * an SWC, and records dependency timestamps, the manifest attributes and the nested library
 * states. LibraryBuildState.load later uses those fields, loading nested libraries first. While
 * parsing, the thread-local PathResolver app path is switched to the manifest's directory and
 * restored afterwards.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;
import flex.compiler.parser.SymbolConflictException;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.CompositeResourceLoader;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.LoadResourceException;
import flex.compiler.reflect.LoaderNotFoundException;
import flex.compiler.reflect.ResourceNotFoundException;
import flex.compiler.reflect.RootTagNotFoundException;
import flex.compiler.reflect.SymbolNotFoundException;
import flex.compiler.swc.SwcExporter;
import flex.services.ServiceFactory;
import flex.util.PathResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles the rebuilding of a library.
 */
public class LibraryBuilder extends FileRebuilder
{
	/**
	 * The manager supplies the generated-library directory and loads libraries; swcExt is the
	 * extension that getTargetPath both checks for and appends.
	 */
	public LibraryBuilder(MxmlManager manager)
	{
		this.manager = manager;
		swcExt = ServiceFactory.getExtensionManager().getSwcExt();	
	}

	/**
	 * Returns null when the location cannot be resolved or its canonical path fails. Only the
	 * first call for a given target records the source and rsl_url; later calls find sources
	 * already set and leave the state unchanged.
	 */
	public String defineTarget(String location, String targetpath, String rsl_url)
	{
		PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
		try
		{
			File libfile = pathResolver.resolveFile(location, true);
			if (libfile == null)
				return null;
			String source = libfile.getCanonicalPath();
			if (targetpath == null)
				targetpath = getTargetPath(libfile.getCanonicalPath());

			// save the url
			LibraryBuildState state = (LibraryBuildState) getBuildState(targetpath);
			// The state comes from newBuildState, which is why the cast above holds; an empty
			// source list marks a target that has not been defined yet.
			if (state.sources == null || state.sources.size() == 0)
			{
				state.url = rsl_url;
				LinkedList sources = new LinkedList();
				sources.add(source);
				state.setSources(sources);
			}                
			
			return targetpath;
		}
		catch (IOException ioe)
        {
		    return null;
        }	
	}

	/**
	 * A source already ending in swcExt is its own target. Otherwise the name stem plus swcExt
	 * goes in a directory named after the parent directory's hash code. For example, "/a/lib.xml"
	 * whose parent hashes to -123 gives "<writePath>/generated/libs/0123/lib" plus swcExt.
	 */
	public String getTargetPath(String sourcepath)
	{
		if (sourcepath.endsWith(swcExt))
			return sourcepath;

		PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
		String flexDir = pathResolver.getFlexWritePath();

		File sourcefile = new File(sourcepath);
		String swcfilename = sourcefile.getName();
		int ext = swcfilename.lastIndexOf(".");
		// a file name without an extension is used as a whole
		if (ext < 0)
			ext = swcfilename.length();
		// The cut drops only the last extension, so "my.lib.xml" keeps the stem "my.lib".
		swcfilename = swcfilename.substring(0, ext) + swcExt;
		
		// must strip - from targetPaths
		String parentDir = "" + sourcefile.getParent().hashCode();
		// A negative hash such as -123 becomes "0123", so the directory name has no leading minus.
		if (parentDir.startsWith("-"))
		{
			parentDir = "0" + parentDir.substring(1);
		}
		
		File genDir = new File(flexDir + File.separator + "generated" + File.separator + "libs" + File.separator + parentDir);
		// A configured generated-library directory replaces the whole path, including the hash
		// directory, so all libraries share that one directory.
		if (manager.getGeneratedLibDirectory() != null)
			genDir = new File(manager.getGeneratedLibDirectory());

		File swcfile = new File(genDir, swcfilename);
		return swcfile.getAbsolutePath();
	}

	/**
	 * getBuildState creates states through this method, which is why the LibraryBuildState casts
	 * in this class succeed.
	 */
	protected BuildState newBuildState(String targetpath)
	{
		return new LibraryBuildState(targetpath);
	}

	/**
	 * Per-target state that rebuild fills and load consumes: the RSL url, flags from the manifest,
	 * the exported SWF size and the states of libraries the manifest itself loaded.
	 */
	public class LibraryBuildState extends BuildState
	{
		LibraryBuildState(String targetpath)
		{
			setTarget(targetpath);
			states = new ArrayList();
		}

		/**
		 * The lock is held for the whole load and released on every exit path, including a thrown
		 * runtime exception or error. Nested library states are loaded before this library, so the
		 * libraries it was built against are in the stage's library loader first.
		 */
		void load(Stage stage, boolean dynamic)
		{
			lock();

			Loader l;
			try
			{
				Iterator it = states.iterator();
				while (it.hasNext())
				{
					LibraryBuildState state = (LibraryBuildState) it.next();
					state.load(stage, dynamic);
				}

				l = manager.loadLibrary(targetpath, stage, stage.libraryLoader.getDefaultPriority(), stage.libraryLoader, rebuildClients);
			}
			catch (RuntimeException e)
			{
				unlock();
				throw e;
			}
			catch (Error e)
			{
				unlock();
				throw e;
			}
			// A null loader from the manager is turned into an exception after unlocking.
			if (l == null)
			{
				unlock();
				throw new RuntimeException("unable to load library " + targetpath);
			}

			if (Trace.lib)
				Trace.trace("LibraryLoader: adding library " + url);

			stage.libraryLoader.addLibrary(url, l, swfSize, preload, dynamic, this);

			// The library's dependency timestamps go into the stage's includes. rebuild copies a
			// temporary stage's includes into the deps, so a library built on this one also tracks
			// its inputs.
			if (rebuildClients)
				stage.includes.putAll(getDependencies());

			unlock();
		}
		String url;
		/**
		 * rebuildClients and preload default to true and are overwritten by rebuild from the
		 * manifest's attributes.
		 */
		boolean rebuildClients = true;
		long swfSize;
		boolean preload = true;
		/**
		 * Holds LibraryBuildState objects copied from the temporary stage's library loader in
		 * rebuild.
		 */
		ArrayList states;
	}

	/**
	 * Returns true with state.deps set to a map from path to modification time. Returns false
	 * after reporting or tracing a failure. Exactly one source per target is asserted.
	 */
	public boolean rebuild(Stage stage, BuildState state)
	{
		ArrayList components = new ArrayList();
		LibraryBuildState libraryBuildState = (LibraryBuildState)state;
		String targetpath = state.targetpath;

		try
		{
			List sources = state.sources;
			Assert.testAssertion(sources.size() == 1);

			String source = (String) sources.get(0);

			if (Trace.lib)
				Trace.trace("Rebuilding library " + source);

			// if it's a swc file, just see if it exists
			if (source.endsWith(".swc") && source.equals(targetpath))
			{
				File f = new File(targetpath);
				if (f.exists())
				{
					state.deps = new HashMap();
					state.deps.put(targetpath, new Long(f.lastModified()));
					return true;
				}
				else
				{

					MessageHandler.getThreadLocalMessageHandler().error(0, 0, source,
							"Library SWC " + targetpath + " not found.");
					return false;
				}
			}


			// otherwise, it's a library manifest file, so reparse and reexport.  Should
			// eventually check the contents of the file as well to determine whether it
			// needs to be reprocessed or not
			File sourcefile = new File(source);

			// A fresh stage keeps the library's definitions and includes apart from the caller's
			// stage; only the context root and RSL loading mode carry over.
			Stage tmpStage = new Stage();
			tmpStage.contextRoot = stage.contextRoot;
			tmpStage.rslLoading = stage.rslLoading;
			tmpStage.description = "Library " + targetpath;
			tmpStage.usePreloader = false;
			tmpStage.preferSource = false;

			PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
			String oldapproot = pathResolver.getAppPath();
			String approot = FileUtils.getAbsoluteFile(sourcefile).getParent();
			// The manifest's directory becomes the app path so relative paths inside it resolve
			// from there; the finally block restores the previous path even when parsing fails.
			pathResolver.setAppPath(approot);

			InputStream inputStream = null;

			try
			{
				inputStream = new BufferedInputStream(new FileInputStream(source));

				LibraryParser libraryParser = new LibraryParser(this, manager, approot, tmpStage, inputStream, targetpath, components);

				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness is needed because the handler matches on localName. External
				// entities are turned off so the manifest cannot pull in outside files.
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				SAXParser parser = factory.newSAXParser();

				parser.parse(inputStream, libraryParser);

				// A url attribute in the manifest overrides the URL recorded by defineTarget;
				// without it the earlier value stays.
				if (libraryParser.rslUrl != null)
					libraryBuildState.url = libraryParser.rslUrl;

				libraryBuildState.rebuildClients = libraryParser.rebuildClients;
				libraryBuildState.preload = libraryParser.preload;

				File targetfile = new File(targetpath);

				if (FileUtils.getParentFile(targetfile) != null)
					FileUtils.getParentFile(targetfile).mkdirs();

				if (Trace.lib)
					Trace.trace("Exporting library " + targetpath);

				// Nested states are cleared before export and refilled only after it succeeds, so
				// a failed rebuild leaves them empty rather than stale.
				libraryBuildState.states.clear();

				SwcExporter exp = new SwcExporter(components, targetfile, tmpStage, true);
				exp.setFlexMode(true);
				exp.export();
				// The exporter reports the SWF size through the temporary stage, so it is read
				// only after export.
				libraryBuildState.swfSize = tmpStage.swfSize;

				// Each library loader registered while the manifest's rsl and lib attributes were
				// processed contributes its build state, for load to load first.
				for (int i = 0; i < tmpStage.libraryLoader.getNumLoaders(); i++)
				{
					libraryBuildState.states.add(tmpStage.libraryLoader.buildStates.get(i));
				}
			}

			catch (Exception ex)
			{
				MessageHandler.getThreadLocalMessageHandler().error(0, (ex instanceof SAXParseException)?((SAXParseException)ex).getLineNumber():0, source, "Error compiling library: " + ex.getMessage());

				if (Trace.error)
					ex.printStackTrace();

				return false;
			}

			finally
			{
				if (inputStream != null)
					inputStream.close();

				pathResolver.setAppPath(oldapproot);
			}

			// Only real, non-synthetic, non-internal, non-implicit definitions become
			// dependencies, keyed by their location with that location's timestamp.
			Map deps = new HashMap();
			Iterator it = tmpStage.output.getDefinitionIterator();
			while (it.hasNext())
			{
				Definition d = (Definition) it.next();
				if (!d.isSynthetic() && !d.isInternal() && !d.isImplicit())
				{
					// A definition located at the target SWC itself is never recorded as a
					// dependency; the assertion flags that case before it is skipped.
					if (d.getLocation().equals(state.targetpath))
					{
						Assert.testAssertion(false);
						continue;
					}
					long modtime = d.getLocationTime();
					deps.put(d.getLocation(), new Long(modtime));
				}
			}

			// now throw in all the other dependencies that were included in this compile
			deps.putAll(tmpStage.includes);

			// Add in all the input source files, because we may have some files not represented by a definition.
			Iterator pathIt = sources.iterator();
			// Sources with no definition, usually the manifest itself, are added with their file
			// timestamp. A missing file gets 0 from lastModified.
			while (pathIt.hasNext())
			{
				String path = (String) pathIt.next();
				if (!deps.containsKey(path))
				{
					File f = new File(path);
					deps.put(path, new Long(f.lastModified()));
				}
			}

			// TODO: update the lastmod on the library's resources.  Need
			// a way for image, etc. to rebuild the swc on change.

			state.deps = deps;

			return true;
		}
		catch (Exception e)
		{
			// Failures outside the inner block, such as the single-source assertion or closing the
			// stream, return false without a message-handler error.
			if (Trace.error) e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the symbol name to include. With no path, the symbol is returned unchanged.
	 * Otherwise the resource is loaded under newSymbol, or under a name derived from the path, and
	 * the name is checked.
	 */
	public String importResource(ResourceLoader rloader, String mimeType, String path, String symbol, String newSymbol)
		throws LoaderNotFoundException,
		ResourceNotFoundException,
		RootTagNotFoundException,
		SymbolNotFoundException,
		SymbolConflictException,
		LoadResourceException
	{
		// A new symbol name may only be given to assets without an existing symbol
		if ((symbol != null) && (newSymbol != null))
		{
			throw new LoadResourceException(new Throwable("newSymbol can only be used on assets without an existing symbol."));
		}

		if (path != null)
		{
			PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
			Object location = pathResolver.resolveLocation(path);

			// Mangle the name unless otherwise instructed
			if (newSymbol == null)
			{
				// The mangled name comes from the path, so the same path always gets the same
				// symbol.
				newSymbol = CompositeResourceLoader.createMangledName(path);
			}
			// The MIME type is chosen in order: the caller's value, then a URL's reported content
			// type, then a guess from the path.
			if (mimeType == null || mimeType.equals("unknown"))
			{
				if (location instanceof URL)
				{
					try
					{
						// Any failure opening the connection falls back to "unknown", which then
						// leads to the path-based guess.
						URLConnection connection = ((URL)location).openConnection();
						mimeType = connection.getContentType();
					}
					catch (Throwable th)
					{
						// Catch all exceptions that get thrown and assume we
						// can't read it.
						mimeType = "unknown";
					}
				}

				if (mimeType == null || mimeType.equals("unknown"))
				{
					mimeType =
						CompositeResourceLoader.guessMimeType(path);
				}
			}

			// The conflict check runs before loading, so a symbol already defined from another
			// location is rejected before anything new is loaded.
			if (symbol != null)
			{
				Definition symbolDef = rloader.getLoader().getDefinition(symbol);

				// A symbol exists in the corpus but it is a different one.
				if (symbolDef != null && !locationsEqual(location, symbolDef))
				{
					throw new SymbolConflictException(symbol, symbolDef.getLocation());

				}
			}

			Definition rootdef = rloader.load(mimeType, path, newSymbol);
			if (rootdef == null)
			{
				throw new ResourceNotFoundException();
			}

			// Without a symbol, the root definition must carry a tag and its name is returned.
			// With a symbol, the symbol must exist once loading is done.
			if (symbol == null)
			{
				if (rootdef.getTag() == null)
				{
					throw new RootTagNotFoundException();
				}

				symbol = rootdef.getName();
			}
			else
			{
				Definition def = rloader.getLoader().getDefinition(symbol);
				if (def == null)
				{
					throw new SymbolNotFoundException();
				}
			}
		}

		return symbol;
	}

	/**
	 * String locations must equal the definition's location exactly, and URL locations always
	 * count as equal. A File differs only when both it and the definition's location exist and
	 * their canonical paths differ. A missing file or any exception counts as equal, and two null
	 * locations are equal.
	 */
	private boolean locationsEqual(Object location, Definition symbolDef)
	{
		if (location instanceof java.lang.String)
		{
			return location.equals(symbolDef.getLocation());
		}
		else if (location instanceof java.net.URL)
		{
			return true;
		}
		else if (location instanceof java.io.File)
		{
			try
			{
				File locfile = (File) location;

				if (locfile.exists())
				{
					File symfile = new File(symbolDef.getLocation());
					if (symfile.exists())
					{
						return locfile.getCanonicalPath().equals(symfile.getCanonicalPath());
					}
				}
				return true;
			}
			catch (Exception e)
			{
				return true;
			}
		}
		else if ((location == null) &&
				 (symbolDef.getLocation() == null))
		{
			return true;
		}
		return false;
	}

	/**
	 * SAX handler for a library manifest whose root is library and whose children are namespace,
	 * component, asset, embed and script. It appends components to the list rebuild exports and
	 * adds symbols to the stage's includeSymbols. It passes script text to the stage and holds the
	 * library attributes for rebuild to read.
	 */
	static class LibraryParser extends DefaultHandler
	{
		public String path;
		String approot;
		String currentUri;
		MxmlManager manager;
		Stage stage;

		/**
		 * inLibrary and inNamespace let the handler reject elements outside the root and nested
		 * namespace elements; currentUri is the enclosing namespace's uri.
		 */
		boolean inLibrary;
		boolean inNamespace;
		boolean rebuildClients;
		boolean preload;
		String rslUrl;

		public InputStream inputStream;
		public Locator locator;
		public List components;
		/**
		 * charBuf accumulates character data until a script element ends; hasChars records whether
		 * any of it was non-blank.
		 */
		StringBuffer charBuf;
		boolean hasChars;
		private final LibraryBuilder builder;

		LibraryParser(LibraryBuilder builder, MxmlManager manager, String approot, Stage stage, InputStream inputStream, String path, List components)
		{
			this.builder = builder;
			this.currentUri = null;
			this.inLibrary = false;
			inNamespace = false;
			this.rebuildClients = true;
			this.preload = true;
			this.rslUrl = null;

			this.manager = manager;
			this.approot = approot;
			this.stage = stage;
			this.inputStream = inputStream;
			this.path = path;
			this.components = components;

			charBuf = new StringBuffer();
			hasChars = false;
		}

		/**
		 * Every element except library requires an open library element, so a manifest whose root
		 * is anything else fails on its first element.
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (localName.equals("library"))
			{
				if (inLibrary)
				{
					throw new SAXParseException("Library elements may not be nested, use the lib or rsl attribute on the root for hierarchical libraries!", locator);
				}

				inLibrary = true;

				// set debug flag, if it was specified
				String debugAttr = attributes.getValue("debug");
				if (debugAttr != null)
				{
					stage.debug = Boolean.valueOf(debugAttr);
				}

				if (attributes.getValue("url") != null)
					rslUrl = attributes.getValue("url");

				String preloadAttr = attributes.getValue("preload");
				if (preloadAttr != null)
					preload = Boolean.valueOf(preloadAttr).booleanValue();

				String rebuildAttr = attributes.getValue("rebuildClients");
				if (rebuildAttr != null)
					rebuildClients = Boolean.valueOf(rebuildAttr).booleanValue();

				// reset approot, if it was specified
				String rootAttr = attributes.getValue("root");
				if(rootAttr != null)
				{
					File f = PathResolver.getThreadLocalPathResolver().resolveFile(rootAttr, true);
					if (f == null)
						throw new SAXParseException("Unable to find library root " + rootAttr, locator);

					approot = f.getAbsolutePath();
					PathResolver.getThreadLocalPathResolver().setAppPath(approot);
				}

				// Runs after any root change, so the stage is initialised with the final root, and
				// before libraries are loaded into it.
				manager.initStage(stage, approot);

				// load any rsls that were specified
				String rsl = attributes.getValue("rsl");
				if (rsl != null)
				{
					// The final argument marks these libraries as runtime shared libraries; the
					// lib attribute below passes false for static libraries.
					boolean result = stage.libraryLoader.loadLibraries(manager, stage, rsl, true);
					if (!result)
						throw new SAXParseException("Unable to load runtime shared libraries.", locator);
				}

				// load any libraries that were specified
				String lib = attributes.getValue("lib");
				if (lib != null)
				{
					boolean result = stage.libraryLoader.loadLibraries(manager, stage, lib, false);
					if (!result)
						throw new SAXParseException("Unable to load static libraries.", locator);
				}
			}

			else if (localName.equals("namespace"))
			{
				if (!inLibrary)
					throw new SAXParseException("Library root element must be 'library'", locator);

				if (inNamespace)
				{
					throw new SAXParseException("Library files cannot have nested namespaces", locator);
				}

				inNamespace = true;

				String nsuri = attributes.getValue("uri");

				if (nsuri == null)
				{
					throw new SAXParseException("Library file namespace element is missing 'uri' attribute", locator);
				}

				currentUri = nsuri;

				String attr = attributes.getValue("all");
				// Boolean.valueOf gives false for a missing attribute, so only all="true" adds
				// every registered component of the namespace.
				boolean loadAll = Boolean.valueOf(attr).booleanValue();

				if (loadAll)
				{
					if (NamespaceResolver.isPackageURI(nsuri))
						throw new SAXParseException("Package namespaces cannot be loaded using 'all'", locator);

					if (!stage.namespaces.isRegisteredNamespace(nsuri))
					{
						throw new SAXParseException("No namespace manifest has been registered for " + nsuri, locator);
					}

					Iterator it = stage.namespaces.getLocalNameIterator(nsuri);
					while (it.hasNext())
					{
						String cname = (String)it.next();
						Component c = stage.loader.findComponent(nsuri, cname);
						if (c == null)
						{
							throw new SAXParseException("Unable to load library file component " + nsuri + ":" + cname, locator);
						}
						// Components whose type is internal or implicit are skipped; a component
						// with no type is still added.
						if (c.getType() != null &&
								(c.getType().isInternal() || c.getType().isImplicit()))
						{
							continue;
						}
						components.add(c);
					}
				}
			}

			else if (localName.equals("component"))
			{
				if (!inLibrary)
					throw new SAXParseException("Library root element must be 'library'", locator);

				String nsuri = attributes.getValue("uri");
				String name = attributes.getValue("name");

				// A component without its own uri uses the enclosing namespace's uri and fails
				// when neither is given.
				if (nsuri == null)
					nsuri = currentUri;

				if (nsuri == null)
					throw new SAXParseException("Library file component has unspecified uri", locator);

				Component c = stage.loader.findComponent(nsuri, name);
				if (c == null)
					throw new SAXParseException("Unable to load library file component " + nsuri + ":" + name, locator);

				components.add(c);
			}

			else if (localName.equals("asset"))
			{
				if (!inLibrary)
					throw new SAXParseException("Library root element must be 'library'", locator);

				String symbol = attributes.getValue("symbol");

				if (symbol == null)
				{
					throw new SAXParseException("The asset element requires a symbol attribute ", locator);
				}

				// The symbol is only recorded here; it is not checked against loaded definitions.
				stage.includeSymbols.add(symbol);
			}

			else if (localName.equals("embed"))
			{
				if (!inLibrary)
					throw new SAXParseException("Library root element must be 'library'", locator);

				String mimeType = attributes.getValue("mimeType");
				String symbol = attributes.getValue("symbol");
				String source = attributes.getValue("source");
				String newSymbol = attributes.getValue("newSymbol");
				locator.getLineNumber();

				if ((symbol == null) && (source == null))
				{
					throw new SAXParseException("Embed requires the source and/or symbol attribute.", locator);
				}

				try
				{
					// With only a symbol given, importResource returns it unchanged, so the name
					// is added whenever the import succeeds.
					String name = builder.importResource(stage.resourceLoader, mimeType, source, symbol, newSymbol);

					if (name != null)
						stage.includeSymbols.add(name);

				}
				catch (LoaderNotFoundException loaderNotFoundException)
				{
					// Each import failure is rethrown as a SAXParseException carrying the locator,
					// so rebuild can report the manifest line.
					throw new SAXParseException("Failed to find loader for " + source, locator);
				}
				catch (ResourceNotFoundException resourceNotFoundException)
				{
					throw new SAXParseException("Failed to find resource: " + source, locator);
				}
				catch (RootTagNotFoundException rootTagNotFoundException)
				{
					throw new SAXParseException("Failed to find root symbol in " + source + ".  A symbol is required when importing a SWC file.", locator);
				}
				catch (SymbolNotFoundException symbolNotFoundException)
				{
					throw new SAXParseException("Failed to find symbol '" + symbol + "' in source " + source, locator);
				}
				catch (SymbolConflictException e)
				{
					throw new SAXParseException("Symbol '" + symbol + "' already loaded from " + e.getLocation(), locator);
				}
				catch (LoadResourceException lre)
				{
					throw new SAXParseException("Failed to load resource: " + source + "\nReason: " + lre.getMessage(), locator);
				}
			}

			else if (localName.equals("script"))
			{
				// Script content is collected by characters and handed to the stage in endElement.
				if (!inLibrary)
					throw new SAXParseException("Library root element must be 'library'", locator);
			}

			else
			{
				if (!inLibrary)
					throw new SAXParseException("Library root element must be 'library'", locator);

				throw new SAXParseException("Unknown element in library: " + localName, locator);
			}
		}

		/**
		 * Closing a namespace clears currentUri, so later component elements need their own uri.
		 */
		public void endElement(String uri, String localName, String qName)
		{
			if (localName.equals("library"))
				inLibrary = false;
			else if (localName.equals("namespace"))
			{
				inNamespace = false;
				currentUri = null;
			}
		// top-level mxml script
			else if (localName.equals("script"))
			{
				// hasChars is not reset here, so once non-blank text has been seen, each later
				// script end passes on whatever the buffer holds.
				if (hasChars)
				{
					stage.addAction(charBuf.toString());
					charBuf.setLength(0);
				}
			}
		}

		/**
		 * The buffer collects all character data, including whitespace between elements; the trim
		 * test checks the whole buffer, not just this chunk.
		 */
		public void characters(char[] b, int off, int len) throws SAXParseException
		{
			charBuf.append(b, off, len);
			if (charBuf.toString().trim().length() > 0)
				hasChars = true;
		}

		/**
		 * Warnings and recoverable errors are ignored; only fatal errors stop the parse and reach
		 * rebuild's error report.
		 */
		public void warning(SAXParseException e)
		{
		}

		public void error(SAXParseException e)
		{
		}

		public void fatalError(SAXParseException e) throws SAXParseException
		{
			throw e;
		}

		/**
		 * The locator gives the position attached to every SAXParseException this handler throws.
		 */
		public void setDocumentLocator(Locator locator)
		{
			this.locator = locator;
		}
	}

	private MxmlManager manager;
	/**
	 * Extension for generated library files, taken from the extension manager in the constructor.
	 */
	String swcExt;

}
