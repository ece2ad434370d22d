/*
 * Keeps the ActionScript packages and MXML documents of a compile and turns package source into
 * linkable class definitions. Lookups through findType, findSource, findComponent and
 * findDefinition ask a parent loader first and fall back to local state. loadType and
 * loadComponent compile a found type's source with compilePackage, which registers the package
 * tree and then runs definePackageSymbols. That pass generates class bytecode, decodes it back
 * into actions, remaps debug line records from generated class lines to MXML lines, wraps each
 * class in a sprite exported as "__Packages.<class>", records its requirements and imports, and
 * hands valid parse trees to the types' loaders. Every compiler built here shares the same MXML
 * path map and error report filter set.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.parser.ASFile;
import flex.compiler.parser.EventHandler;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.Script;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.Type;
import flex.compiler.swc.SwcLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import macromedia.asc.ActionScriptCompiler;
import macromedia.asc.ActionType;
import macromedia.asc.AsActionsContainerInfo;
import macromedia.asc.AsAttributes;
import macromedia.asc.AsClassScope;
import macromedia.asc.AsLocalVar;
import macromedia.asc.AsNode;
import macromedia.asc.AsPackage;
import macromedia.asc.AsPackageManager;
import macromedia.asc.CodeGenException;
import macromedia.asc.NodeTypes;
import macromedia.swf.Action;
import macromedia.swf.ActionDecoder;
import macromedia.swf.DebugDecoder;
import macromedia.swf.SwfDecoder;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.debug.DebugTable;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.types.ActionList;
import macromedia.util.Assert;
import macromedia.util.StringUtils;
import macromedia.util.Trace;

/**
 * Manages AS packages for the compiler and tracks the MXML documents
 * being compiled.
 */
public final class CompilerPackageManager extends AsPackageManager
{
	/**
	 * Player version passed to every compiler and SWF decoder created here, so bytecode is
	 * produced and read for the same target.
	 */
	private final int playerVersion;
	private String topLevel;
    /**
     * Documents keyed by class name; used by adjustLines and by findSource's fallback to a
     * document's in-memory file.
     */
    private Map mxmlDocuments;
    /**
     * Documents keyed by path, including aliases; this map is handed to every
     * MxmlActionScriptCompiler built by createCompiler.
     */
    private Map mxmlPaths;

    /**
     * One set is given to every compiler as its error report filter, so that filter state is
     * shared by all of them rather than starting fresh per compiler.
     */
    private Set alreadyReported;

	public CompilerPackageManager(int playerVersion, String topLevel, int compileFlags)
	{
		setCompileFlags(compileFlags);

		this.playerVersion = playerVersion;
		this.topLevel = topLevel;
        mxmlDocuments = new HashMap();
        mxmlPaths = new HashMap();
        alreadyReported = new HashSet();
	}

	protected String getTopLevelString()
	{
        return topLevel;
	}

	public int getCurrentPlayerVersion()
	{
		return playerVersion;
	}

    public boolean needSwd()
    {
        // True when the manager's compile flags include the export-debug bit; this decides whether
        // dps collects debug data and whether compilePackage builds its CodeGenContext with debug
        // on.
        return (getCompileFlags() & kCompileExportDebug) != 0;
    }

    /**
     * Registers a document under an additional path alias.
     * @param alias
     * @param doc
     */
    public void addDocumentAlias(String alias, MxmlDocument doc)
    {
        // Only the path map gets the alias, so the document is not listed a second time by
        // getMxmlComponents.
        mxmlPaths.put(alias, doc);
    }

    public void addMxmlDocument(MxmlDocument doc)
	{
		// A later document with the same class name replaces the earlier one in both maps.
		mxmlDocuments.put(doc.getClassName(), doc);
        mxmlPaths.put(doc.path, doc);
	}

    public Collection getMxmlComponents()
    {
        // Iterates the class-name map, so each class contributes one component even when the
        // document has several path aliases.
        Collection components = new ArrayList(mxmlDocuments.size());
        for (Iterator iterator = mxmlDocuments.values().iterator(); iterator.hasNext();)
        {
            MxmlDocument next = (MxmlDocument) iterator.next();
            components.add(next.component);
        }

        return components;
    }

	public ActionScriptCompiler getNewActionScriptCompiler(int flags,
														   AsActionsContainerInfo info,
														   int actions,
														   boolean createPM,
														   boolean overrideFlags)
	{
		return createCompiler(info, ActionType.kPackageActions, flags, 0);
	}

	public ActionScriptCompiler createCompiler(AsActionsContainerInfo info, int actionType, int flags, int startLine)
	{
        MxmlActionScriptCompiler compiler = new MxmlActionScriptCompiler(playerVersion, info, actionType,
                getCompileFlags() | flags, startLine, mxmlPaths);
        compiler.setPackageManager(this);
        compiler.setEncoding(getEncoding());
        compiler.setErrorReportFilter(alreadyReported);
        return compiler;
	}

	/** return true iff the compiler reported errors */
	public boolean dumpErrors(ActionScriptCompiler compiler, String prefix)
	{
		return compiler.errorsExist();
	}

	public int getDebuggerBitmap()
	{
		return 0;
	}

	private AsPackage getAsPackage(String classname)
	{
		// The one-element arrays are passed to the overload and not read afterwards.
		boolean[] loaded = new boolean[1];
		int[] error = new int[1];

        try
        {
            return getAsPackage(classname, loaded, error, false, -1, true);
        }
        catch (Exception e)
        {
            // Any failure while loading turns into null, which getDependencies passes on to its
            // caller.
            return null;
        }
	}

    private void patchRuntimeDependencies( AsPackage pkg, final Collection deps)
    {
        // A package without a class scope or scope map contributes nothing extra.
        if( pkg.getClassScope() == null || pkg.getClassScope().getScopeMap() == null)
            return;

        Iterator it = pkg.getClassScope().getScopeMap().entryIterator();
        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            AsNode node = (AsNode)entry.getValue();
            // variable declarations
            if( node.getType() == NodeTypes.kLocalVar )
            {
                AsLocalVar localVar = (AsLocalVar)node;
                AsAttributes attributes = localVar.getAttributes();
                boolean isStatic = attributes == null ? false : attributes.hasStatic();

                // Only static variables that have an initializer count, which adds the types those
                // initializers need to the runtime set.
                if( isStatic && localVar.getValue() != null )
                {
                    String typeName = node.getTypeName();

                    // Untyped variables and those typed Object add no dependency.
                    if( typeName == null || typeName.length() <= 0 ||
                        typeName.equals("Object") )
                    {
                        continue;
                    }

                    // Resolves a simple type name through the package's imports, e.g. a static Foo
                    // with "import a.b.Foo" adds "a.b.Foo"; an unresolved name is added as
                    // written.
                    String longName = pkg.getImportTable().lookupSimpleName(typeName);
                    if( longName != null )
                        typeName = longName;
                    deps.add(typeName);

                    if( Trace.linker )
                        Trace.trace("Patching runtime deps for " + pkg.getPackageName() +
                            " to include initialized static var type " + typeName);
                }
            }
        }
    }

	private Collection getDependencies(String classname, boolean runtime)
	{
		AsPackage p = getAsPackage(classname);
		if (p == null)
			return null;

        AsClassScope scope = p.getClassScope();
		HashSet set = new HashSet();
		// Runtime mode keeps only the package's runtime dependencies the class scope confirms,
		// plus static initializer types; the other mode keeps confirmed non-runtime dependencies,
		// which dps records as imports.
		if (runtime)
        {
			for (Iterator it = p.getRuntimeDependencies().iterator(); it.hasNext(); )
			{
				String className = (String) it.next();
				if (scope.lookupRuntimeDependency(className))
				{
					set.add(className);
				}
			}

            patchRuntimeDependencies( p, set );
			return set;
        }
		else
		{
			for (Iterator it = p.getNonRuntimeDependencies().iterator(); it.hasNext(); )
			{
				String className = (String) it.next();
				if (scope.lookupDependency(className))
				{
					set.add(className);
				}
			}
			return set;
		}
	}

	/** Adjust the line numbers to match up with the original mxml file. */
	private void adjustLines(String name, ActionList actions)
	{
		MxmlDocument doc = (MxmlDocument) mxmlDocuments.get(name);
		// Classes that did not come from an MXML document keep their line records unchanged.
		if (doc == null)
			return;

		for (int j = 0; j < actions.size(); j++)
		{
			Action action = actions.getAction(j);
			// These two codes are treated as function definitions (cast to DefineFunction), so
			// their nested action lists are walked recursively; code 0x101 entries are cast to
			// line records and remapped.
			if (action.code == 0x9B || action.code == 0x8E)
			{
				adjustLines(name, ((DefineFunction) action).actionList);
			}
			else if (action.code == 0x101)
			{
				LineRecord line = (LineRecord) action;
                adjustOneLineRecord(doc, line);
			}
		}
	}

    private void adjustOneLineRecord(MxmlDocument doc, LineRecord line)
    {
        boolean alreadyAdjusted = false;
        for (int i = 0, size = doc.scripts.size(); i<size; i++)
		{
			Script script = (Script) doc.scripts.get(i);
            // Internal scripts and scripts lacking either line number are never used for
            // remapping.
            if ( script.isInternal() || script.getXmlLineNumber() == 0 || script.getClassLineNumber() == 0)
                continue;

            int current = line.lineno;
            int start = script.getClassLineNumber();
            // The range is inclusive at both ends and spans the script's line count from its first
            // generated class line.
            int end = start + StringUtils.countLines(script.getText());

			if (current >= start && current <= end)
			{
				line.lineno = script.getXmlLineNumber() + (current - start);
				line.module = doc.debugModule;
                alreadyAdjusted = true;
				break;
			}
		}

        if( alreadyAdjusted )
            return;

        for(int i = 0, size = doc.events.size(); i < size; i++)
        {
            EventHandler eventHandler = (EventHandler) doc.events.get(i);
            int classLineNumber = eventHandler.getClassLineNumber();
            int xmlLineNumber = eventHandler.getXmlLineNumber();

            // Event handlers match only on their exact class line, and the record then points at
            // the handler's XML line and the document's debug module.
            if( line.lineno == classLineNumber )
            {
                line.lineno = xmlLineNumber;
                line.module = doc.debugModule;
                break;
            }
        }
    }

    /**
     * Reentrancy flag for definePackageSymbols; it is a plain field, not guarded by the
     * synchronized lookups' lock itself.
     */
    boolean inDPS = false;

	/**
	 * Write out all the info for the newly declared symbols.
	 */
    public final void definePackageSymbols() throws CodeGenException, IOException
	{
        // The assertion reports a nested call, but the code still returns early afterwards so the
        // outer pass finishes the work.
        Assert.testAssertion(!inDPS, "Recursive invocation of definePackageSymbols - app should work if assert is disabled, but we'd like to investigate anyway.");

        if( inDPS )
            return;

        try
        {
            inDPS = true;
            dps();
        }
        finally
        {
            // Reset in finally so an exception from dps does not leave later calls permanently
            // skipped.
            inDPS = false;
        }
    }

    public final void dps() throws CodeGenException, IOException
    {
        if (m_packageMap.size() == 0)
            return;

        // Iterates a copy because getComponent may fault in packages and change the package map
        // during the loop.
        Iterator it = new ArrayList(m_packageMap.values()).iterator();
        while( it.hasNext() )
        {
            AsPackage pkg = (AsPackage)it.next();

            // Only stub packages need their component loaded before generation.
            if( !pkg.isStub )
                continue;

            Type pkgType = findType(pkg.getPackageName());
            // The first stub with no type ends the scan of any remaining stubs.
            if( pkgType == null )
                break;

            // This causes the CachedComponentLoader to "fault in"
            // the component's AsPackage.
            if( pkgType.getLoader() instanceof CachedComponentLoader )
                ((CachedComponentLoader)pkgType.getLoader()).getComponent(pkg.getPackageName(), false);
        }

		boolean debug = needSwd();
		initializeGeneration(debug);

		// get classes that need definition
        ArrayList classInfo = new ArrayList();
        // Fills classInfo with the class names to generate; classBytecode and swdBytecode are
        // filled in the same order, so index i matches across all three lists.
        getAS2ClassInfo(classInfo);
		int size = classInfo.size();
        ArrayList classBytecode = new ArrayList(size);
        ArrayList swdBytecode = debug ? new ArrayList(size) : null;

		for (int i = 0; i < size; i++)
		{
			// generate class bytecode
			String className = (String) classInfo.get(i);

            // Find the type, cause it may load the component too.
            findType(className);

            try
            {
                classBytecode.add(getClassBytecode(className));
            }
            catch( CodeGenException ex)
            {
                // Reports through the thread's message handler when one exists and rethrows, so
                // the rest of the pass, including clear(), is skipped.
                MessageHandler handler = MessageHandler.getThreadLocalMessageHandler();
                if( handler != null )
                    handler.error(0, ex.getLineNumber(), ex.getFileName(),
                        ex.getMessage() + " If possible, please refactor this component.");
                throw ex;
            }

            // generate debug data
			if (debug)
				swdBytecode.add(getClassDebugData(0));
		}

		// finish generation and collect debug data
		byte[] swdData = concludeGeneration(debug ? 1 : 0);

		if (Trace.benchmark && size > 0)
        {
			Trace.trace("Number of classes: " + size);
			Trace.trace("Classes: " + classInfo);
		}

		DebugTable table = null;
		DebugDecoder dd = null;
		if (debug && swdData != null)
		{
			table = new DebugTable();
			dd = new DebugDecoder(swdData);
			dd.readTags(table);
		}

		for (int i = 0; i < size; i++)
		{
			String className = (String) classInfo.get(i);
			byte[] classBytes = (byte[]) classBytecode.get(i);
			Type type = findType(className);

			// validate linker's source
			if (classBytes == null || type == null || !contains(type.getLoader()))
				continue;

			// Internal types are skipped only when linker tracing is on; otherwise they are
			// processed like any other class.
			if (type.isInternal() && Trace.linker)
            {
            	Trace.trace("Why was I asked to generate bytecode for " + type.getClassName() + "?  Its internal!");
                continue;
            }

			SwfDecoder swfDecoder = new SwfDecoder(classBytes, getCurrentPlayerVersion());
			// Each class gets a fresh table read from its own debug bytes; without debug data the
			// decoder gets a null table.
			if (debug && dd != null)
            {
            	table = new DebugTable();
            	dd.setTagData((byte[]) swdBytecode.get(i));
            	dd.readTags(table);
            }

			// convert bytecode back to actions
			ActionDecoder decoder = new ActionDecoder(swfDecoder, table);
			ActionList actions = decoder.decode(classBytes.length);

			// adjust line numbers if needed
			adjustLines(className, actions);

            // Wrap the actions up
			String exportName = new String("__Packages."+className);
			DefineSprite sprite = new DefineSprite(exportName);
			DoInitAction initAction = new DoInitAction(sprite);
			initAction.actionList = actions;

			// stash in the Type object
			type.setTag(sprite);
            type.getLoader().getComponent(type);

            // Types from SWC loaders get the sprite but no requirements or imports recorded here.
            if( type.getLoader() instanceof SwcLoader)
                    continue;

            // Setup dependencies
            Collection deps = getDependencies(className, true);
            Assert.testAssertion(deps != null);
            Iterator depIt = deps.iterator();
            while (depIt.hasNext())
            {
                String requiredName = (String)depIt.next();
                if ( exportName.equals( "__Packages." + requiredName ) )
                    continue;
                Type requiredType = findType(requiredName);
                if (requiredType != null && requiredType.isImplicit())
                    continue;
                if (Trace.linker)
                    Trace.trace(type.getName() + ".addRequirement( __Packages." + requiredName + " )");
                type.addRequirement("__Packages." + requiredName);
            }

            // Setup imports
            Collection imports = getDependencies(className, false);
            Assert.testAssertion(imports != null);
            depIt = imports.iterator();
            while (depIt.hasNext())
            {
                String importName = (String)depIt.next();
                if ( exportName.equals( "__Packages." + importName ) )
                    continue;
                Type importType = findType(importName);
                if (importType != null && importType.isImplicit())
                    continue;
                if (Trace.linker)
                    Trace.trace(type.getName() + ".addImport( __Packages." + importName + " )");
                type.addImport("__Packages." + importName);
            }
		}

        // Hand the parse trees of valid, exported or system packages
        // to the loaders of their types.
        LinkedList packages = new LinkedList(m_packageMap.keySet());
        Iterator packageIt = packages.iterator();
        while( packageIt.hasNext() )
        {
            String packageName = (String)packageIt.next();
            AsPackage asPackage = (AsPackage)m_packageMap.get(packageName);
            BitSet flag = (BitSet)m_packageFlags.get(packageName);
            boolean isTypechecked = (asPackage.getFlags() & AsPackage.kFlagTypechecked) != 0;
            boolean mustExport = flag.get(AsPackage.kFlagGenerate);
            boolean isSystemPackage = (asPackage.getFlags() & AsPackage.kFlagSystemPackage) != 0;
            boolean badClass = m_errorClassSet.contains(packageName);

            // Because && binds tighter than ||, a package qualifies when it is error-free and
            // either typechecked and flagged for generation, or a system package.
            if (!badClass && (isTypechecked && mustExport || isSystemPackage) )
            {
                Type type = findType(packageName);

                // findType must not load more packages
                Assert.testAssertion(packages.size() == m_packageMap.size());

                // The parse tree goes only to loaders this manager contains.
                if( type != null && contains(type.getLoader()) )
                    type.getLoader().setParseTree(asPackage);
            }
        }

		// clean-up
		clear();
	}

    private void definePackageSymbols(Type type ) throws IOException, CodeGenException
    {
        // Internal types and types already tagged by an earlier pass are left alone.
        if( type.isInternal() || type.getTag() != null )
        {
            // only types that haven't been processed yet
            return;
        }

        // Loads the complete package only when the map lacks it, then runs the full pass, which is
        // skipped if a pass is already running.
        if( ! m_packageMap.containsKey(type.getClassName()) )
            addPackage( getAsPackageComplete(type.getClassName()) );
        definePackageSymbols();
    }

    private void generateAsPackage(Type type) throws IOException
    {
        Loader loader = type.getLoader();
        // Nothing is compiled when the loader already holds a parse tree for the class.
        if( loader.getParseTree(type.getClassName()) == null )
        {
            if (!type.isSwo() || type.getTag() == null)
            {
                // SWC types are compiled from source only when their loader prefers source.
                if (loader instanceof SwcLoader && !((SwcLoader) loader).isPreferSource())
                    return;

                ASFile file = loader.getSource(type.getClassName(), true);
                // Source with no text is skipped silently, leaving the type without a compiled
                // package.
                if( file != null && file.text != null )
                    compilePackage( type.getClassName(), file );
            }
        }
    }

    /**
     * Finds a type and compiles and defines its package if needed.
     * @param className - what to load
     * @return Type
     */
    public synchronized Type loadType(String className)
    {
        // Synchronized, so compiling and defining symbols for one lookup finishes before another
        // starts on this manager.
        Type type = findType(className);

        if( type != null )
        {
            try
            {
                generateAsPackage(type);
                definePackageSymbols(type); // calls DPS
            }
            catch (CodeGenException ex)
            {
                error(ex.getMessage());
                // Compile and I/O failures are reported through error and turn the result into
                // null instead of propagating.
                type = null;
            }
            catch (IOException ex)
            {
                error(ex.getMessage());
                type = null;
            }
        }
        return type;
    }

    public synchronized Component loadComponent( String uri, String localName )
    {
        Component component = findComponent(uri, localName);

        if( component != null )
        {
            try
            {
                generateAsPackage(component.getType());
                // Same compile-then-define sequence as loadType, applied to the component's type.
                definePackageSymbols(component.getType()); // calls DPS
            }
            catch (CodeGenException ex)
            {
                error(ex.getMessage());
                component = null;
            }
            catch (IOException ex)
            {
                error(ex.getMessage());
                component = null;
            }
        }

        return component;
    }

    public synchronized ASFile findSource(String className, boolean sourceOnly)
    {
        ASFile file = null;

        Loader parent = getParent();
        if( parent != null )
        {
            // A parent manager is asked through loadType so the parent compiles the class before
            // its loader is asked for the source.
            if( parent instanceof CompilerPackageManager )
            {
                Type type = ((CompilerPackageManager)parent).loadType(className);

                if( type != null )
                    file = type.getLoader().getSource(className, sourceOnly);
            }
            else
                file = parent.findSource(className, sourceOnly);

            if( file != null )
                return file;
        }

        // not found through the parent, look locally; a document compiled from text
        // (MxmlLoader.createDocument) has no source file
        file = getSource(className, sourceOnly);
        MxmlDocument doc = (MxmlDocument) mxmlDocuments.get(className);
        return (file == null && doc != null) ? doc.asfile : file;
    }

    public synchronized Component findComponent( String uri, String localName )
    {
        Loader parent = getParent();
        if( parent != null )
        {
            Component component;
            // Parent managers load and compile the component; other parent loaders only look it
            // up.
            if( parent instanceof CompilerPackageManager )
                component = ((CompilerPackageManager)parent).loadComponent(uri, localName);
            else
                component = parent.findComponent(uri, localName);

            if( component != null )
                return component;
        }

        return getComponent(uri, localName);
    }

    public synchronized Definition findDefinition( String exportName )
    {
        String packages = "__Packages.";

        // Answer questions about package definition directly.
        if( !exportName.startsWith(packages) )
            return super.findDefinition(exportName);

        Loader parent = getParent();
        if( parent != null )
        {
            // Example: "__Packages.a.b.Foo" is looked up in the parent as class "a.b.Foo".
            String className = exportName.substring(packages.length());

            Type type;
            if( parent instanceof CompilerPackageManager )
                type = ((CompilerPackageManager)parent).loadType(className);
            else
                type = parent.findType(className);

            if( type != null )
                return type;
        }

        // Used when there is no parent or the parent has no such type.
        return getDefinition( exportName );
    }

    private void compilePackage( String className, ASFile file ) throws IOException
    {
        AsActionsContainerInfo info = new AsActionsContainerInfo();
        info.setModuleName(file.location);
        info.setDebugOn(false);
        // Module id is a random value from 0 up to Integer.MAX_VALUE, exclusive.
        info.setModule((int) (Math.random() * Integer.MAX_VALUE));
        ActionScriptCompiler compiler = createCompiler(info, ActionType.kPackageActions, 0, 0);
        file.tree = compiler.compilePackage(className, file.text, file.location);
        if (file.tree != null)
        {
            // A package with no recorded path takes the source location, so later references point
            // at the file.
            if (file.tree.getFullASPath() == null)
                file.tree.setFullASPath(file.location);
            addPackage(file.tree);
        }

        // Example: class a.b.Foo read from Foo.as gets module name "a.b.Foo: Foo.as"; with no
        // location it becomes "synthetic: a.b.Foo".
        String moduleName = (file.location != null) ? className + ": " + file.location : "synthetic: " + className;
        // Passing the class name as both linkage and classname makes CodeGenContext add the
        // register-class flag and call setClassnameForRegister with that name.
        CodeGenContext code = new CodeGenContext(0, 0, this, needSwd(), null, moduleName, className, className, false);
        if( code.compileActions() == null )
            throw new CodeGenException("Could not compile '" + className +"'", moduleName, 1);

        // Runs the full definition pass so the newly added package is turned into a tagged sprite
        // before this call returns.
        definePackageSymbols();
    }
}
