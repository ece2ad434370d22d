/*
 * Links and exports a compiled movie, library or SWO: it gathers the symbol names the output
 * needs, pulls their definitions from the stage symbol table and a chain of loaders, and hands the
 * result to an Exporter that writes the SWF. export drives everything. It builds synthetic frames
 * (preloader, network capture, XML setup, startup actions), runs linkSymbols over those names,
 * checks the linked table, splits symbols between this output and external libraries through
 * resolve, and writes frames in a fixed order. link, loadTypes and findSwoExport are depth-first
 * walks over a definition's requirements, references and imports. Each walk stops on repeats by
 * checking the output table or a visited set before recursing. Errors and warnings go to the
 * thread-local MessageHandler, and export returns false on the first fatal problem.
 */
package flex.compiler;

import flex.compiler.linker.Exporter;
import flex.compiler.linker.Loader;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SymbolTable;
import flex.compiler.reflect.Type;
import flex.server.j2ee.cache.PageState;
import flex.tools.Benchmark;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import macromedia.asc.ActionType;
import macromedia.swf.Action;
import macromedia.swf.ActionConstants;
import macromedia.swf.Tag;
import macromedia.swf.TagValues;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.Push;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DoAction;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.TagList;
import macromedia.util.Assert;
import macromedia.util.Trace;

public final class Linker
{
    /**
     * Text that the generated startup script both traces and shows in a red text field when the
     * run falls outside the time window built in initActions.
     */
    private static String expiredNotice = "This standalone application was created with the Developer edition of Macromedia Flex and has expired. Contact the author of this application for a new copy.";

    /**
     * Values for the exportType argument of export. They decide which synthetic frames are built,
     * whether the output check runs, and how externals are grouped.
     */
    public static final int ExportMovie = 1;
    public static final int ExportLibrary = 2;
    public static final int ExportSWO = 3;

    /**
     * Reports each unresolved name once for every definition in symtab that references, requires
     * or imports it. The cost is the number of unresolved names times the number of definitions. A
     * name nothing points at gets a single message, worded differently when the command line
     * listed it directly in includeSymbols.
     */
    public void printUnresolved(MessageHandler handler, Stage stage,
                                SymbolTable symtab, Collection u)
    {
        Iterator unresolved = u.iterator();
        while (unresolved.hasNext()) {
            String sym = (String)unresolved.next();
            Iterator all = symtab.getDefinitionIterator();
            boolean required = false;
            while (all.hasNext()) {
                Definition d = (Definition)all.next();
                if (d.hasReference(sym) || d.hasRequirement(sym) || d.hasImport(sym)) {
                    handler.error(0, 0, d.getLocation(), "Unresolved symbol, " + sym + ", required by " + d.getName());
                    required = true;
                }
            }
            // No definition points at sym, so either it came straight from includeSymbols or it
            // has no referrer at all.
            if (!required) {
                // if it is in includeSymbols, it was directly included.
                if (stage.includeSymbols.contains(sym))
                    handler.error(0, 0, "", "Unresolved symbol " + sym);
                else
                    handler.error(0, 0, "", "Unresolved symbol, " + sym + ", required by nothing!");
            }
        }
    }

    /**
     * Copies symbol and its whole dependency closure from input into output, marking some names
     * external rather than defining them. When flaggedAreExternal is true, names in flagged become
     * external. When it is false, names missing from flagged become external. A null flagged makes
     * nothing external by this rule. A name input already marks external stays external in output.
     */
    public void resolve(String symbol,SymbolTable input, Set flagged, boolean flaggedAreExternal,
                SymbolTable output)
    {
        Definition d = output.find(symbol);
        if (d != null || output.needsExternal(symbol)) {
            return; // yes, already!
        } else if (input.needsExternal(symbol)) {
            output.addExternal(symbol);
            return;
        }

        // Example: export's SWO path passes the SWO's own export set with false, so any name
        // outside that set, such as a framework class, is recorded as external. The movie path
        // passes the dynamic-library names with true.
        boolean isExternal = flagged != null &&
            (flaggedAreExternal ? flagged.contains(symbol)
             : !flagged.contains(symbol) );

        if (isExternal) {
            output.addExternal(symbol);
            return;
        }

        // Past the external checks, the symbol must be defined in input. Linking always fills
        // input first, so a missing name here breaks that rule.
        d = input.find(symbol);
        Assert.testAssertion(d != null);

        // Defining before walking dependencies makes a cyclic dependency stop at the find check at
        // the top on its second visit.
        output.define(d);
        // Link its dependencies.
        Iterator deps = d.getDependencyIterator();
        while (deps.hasNext()) {
            String dep = (String)deps.next();
            resolve(dep, input, flagged, flaggedAreExternal, output);
        }
    }

    /**
     * Pulls symbol and everything it requires, references or imports into output. It looks in
     * input first and falls back to the loader. Each name that neither source knows is added to
     * unresolved, and a later successful lookup removes it again, so unresolved ends up holding
     * only names that stayed missing. doneTags is passed through unchanged.
     */
    public void link(Loader loader, SymbolTable input, SymbolTable output,
                     String symbol, Set unresolved, Set doneTags)
    {
        // A definition already in output has had its dependencies walked (or is being walked
        // further up the stack), so returning here also ends cycles.
        Definition d = output.find(symbol);
        if (d != null)
            return; // yes, it's already!

        // Trace-only check: a name that no loader has loaded before is being seen for the first
        // time by the linker.
        if (Trace.linker) {
            LinkedList dups = new LinkedList();
            loader.findLoadedDefinitions(symbol, dups);
            if (dups.size() == 0)
                Trace.trace("link: first reference to " + symbol + " was in the linker!");
        }

        // see if we can get a definitive answer from the inputs
        d = input.find(symbol);
        if (d == null) {
            // otherwise try the loader
            d = loader.findDefinition(symbol);
        }

        if (d == null) {
            // Linker cannot handle definitions not found in
            // the input or loader.  Complain
            unresolved.add(symbol);
            return;
        } else {
            // found it now, so it is no longer unresolved
            if (unresolved.contains(symbol))
                unresolved.remove(symbol);
        }

        if (Trace.linker) Trace.trace("link: " + d);
        // Output is filled before the recursion below so that mutual references terminate at the
        // find check above.
        output.define(d);

        // Link its dependencies.

        // Requirements
        Iterator reqs = d.getRequirementIterator();
        while (reqs.hasNext()) {
            String req = (String)reqs.next();
            link(loader, input, output, req, unresolved, doneTags);
        }

        // References.
        Iterator refs = d.getReferenceIterator();
        while (refs.hasNext()) {
            String ref = (String)refs.next();
            link(loader, input, output, ref, unresolved, doneTags);
        }

        // Imports
        Iterator imps = d.getImportIterator();
        while (imps.hasNext()) {
            String imp = (String)imps.next();
            link(loader, input, output, imp, unresolved, doneTags);
        }
    }

    // compares by identity of the wrapped object, used to mark tags already visited
    class CmpRef
    {
        /**
         * The tag being wrapped; only its identity matters, never its content.
         */
        public Object thing;
        CmpRef(Object thing) { this.thing = thing; }
        /**
         * Two wrappers are equal only when they wrap the very same object, so distinct tags whose
         * own equals would match are still visited separately.
         */
        public boolean equals(Object o) {
            return ( (o instanceof CmpRef) && (((CmpRef)o).thing == thing) );
        }
        public int hashCode() {
            return System.identityHashCode(thing);
        }
    }

    /**
     * Walks the tag reference graph from tag. Named DefineTags are handed to link by name, so
     * their symbol dependencies get linked as well. Unnamed tags are followed tag by tag. doneTags
     * holds CmpRef wrappers, and a tag is added before its references are walked, so a cycle of
     * tags is entered only once.
     */
    void linkTagRefs(Tag tag, Loader loader, SymbolTable input, SymbolTable output,
                     Set unresolved, Set doneTags)
    {
        CmpRef cmp = new CmpRef(tag);
        if (doneTags.contains(cmp))
            return;
        doneTags.add(cmp);

        Iterator i = tag.getReferences();
        while (i.hasNext()) {
            Tag ref = (Tag)i.next();
            if (ref instanceof DefineTag && ((DefineTag)ref).name != null) {
                String symbol = ((DefineTag)ref).name;
                // A named reference already present in output needs nothing more.
                Definition refdef = output.find(symbol);

                // already linked
                if (refdef != null)
                    continue;

                if ((Trace.linker) && refdef != null) {
                    Trace.trace("link: why wasn't " + symbol + " already linked via named dependencies?");
                    if (tag instanceof DefineTag && ((DefineTag)tag).name != null) {
                        String sym = ((DefineTag)tag).name;
                        Definition huh = output.find(sym);
                        if (huh != null)
                            Trace.trace("link: it should have been in the deps of the immediate referer " + sym + "!");
                    }
                }

                // common case: ignore the tags, though, chase down the names
                // in the symbol tables if they need help
                link(loader, input, output, symbol, unresolved, doneTags);
            } else {
                // otherwise chase it down!
                linkTagRefs(ref, loader, input, output, unresolved, doneTags);
            }
        }
    }

    /**
     * Preloads the dependency closure of symbol through the loader, using output only as a visited
     * set. A definition that is neither internal nor backed by a tag is skipped, and so are its
     * dependencies.
     */
    private void loadTypes(Loader loader, Stage stage, SymbolTable output, String symbol)
    {
        Definition d = output.find(symbol);
        if (d != null)
            return;
        // A "__Packages." name is a class name with a prefix. Stripping the prefix and calling
        // loadType lets the class be loaded before the lookup below. Example:
        // "__Packages.mx.services.Namespace" asks the stage loader for "mx.services.Namespace".
        if (symbol.startsWith("__Packages.")) {
            String className = symbol.substring("__Packages.".length());
            stage.loader.loadType(className);
        }
        d = loader.findDefinition(symbol);

        // A missing definition, or one with neither the internal flag nor a tag, cannot be
        // exported, so its dependencies are not preloaded either.
        if (d == null || !(d.isInternal() || d.getTag() != null))
            return;

        if (Trace.linker) Trace.trace("loadTypes: " + d);
        output.define(d);

        // Link its dependencies.

        // Requirements
        Iterator reqs = d.getRequirementIterator();
        while (reqs.hasNext()) {
            String req = (String)reqs.next();
            loadTypes(loader, stage, output, req);
        }

        // References.
        Iterator refs = d.getReferenceIterator();
        while (refs.hasNext()) {
            String ref = (String)refs.next();
            loadTypes(loader, stage, output, ref);
        }

        // Imports
        Iterator imps = d.getImportIterator();
        while (imps.hasNext()) {
            String imp = (String)imps.next();
            loadTypes(loader, stage, output, imp);
        }
    }

    /**
     * Decides whether an SWO being built for component c should import symbol rather than contain
     * it. The checks run in order and the first match wins. The component's own sprite and class,
     * and names starting with "__anonymous", stay inside. "__Packages" names and Type definitions
     * go outside. A definition with no loader stays inside. One whose loader maps it to some
     * component goes outside. Everything else stays inside.
     */
    boolean isExternalSwo(Component c, String symbol, SymbolTable input)
    {
        if (c.getSpriteName() != null && symbol.equals(c.getSpriteName()))
            return false;
        if (c.getType() != null && symbol.equals(c.getType().getName()))
            return false;

        if (symbol.startsWith("__anonymous"))
            return false;

        if (symbol.startsWith("__Packages"))
            return true;

        Definition d = input.find(symbol);
        // Every name reaching here came from input's own dependency graph, so a lookup failure
        // asserts. If assertions are off, the null check below treats the name as external.
        Assert.testAssertion(d != null);

        if (d == null)
            return true;

        if (d instanceof Type)
            return true;

        if (d.getLoader() == null)
            return false;

        if (d.getLoader().getComponent(d) != null)
            return true;


        return false;
    }

    /**
     * Collects into output the names that belong inside the SWO for component c, starting from
     * symbol and following dependencies. The walk stops at internal, implicit and external
     * definitions, and those are not added. examined is shared across all roots by
     * computeSwoExports, so each name is judged at most once.
     */
    void findSwoExport(Component c, String symbol, SymbolTable input, Set output, Set examined)
    {
        if (examined.contains(symbol))
            return;

        examined.add(symbol); // to prevent cycles

        Definition d = input.find(symbol);
        if (d == null) {
            Assert.testAssertion(false);
            return;
        }

        if (d.isInternal() || d.isImplicit()) {
            // try to save some traversal steps
            return;
        } else if (isExternalSwo(c, symbol, input)) {
            // also save some traversal steps
            return;
        }

        output.add(symbol);

        // The component's sprite is exported, but its dependencies are not followed from here.
        if (symbol.equals(c.getSpriteName()))
            return;

        // include all dependencies of this definition

        Iterator deps = d.getDependencyIterator();
        while (deps.hasNext()) {
            String dep = (String)deps.next();
            if (dep == c.getSpriteName()) // avoid cycles
                continue;
            findSwoExport(c, dep, input, output, examined);
        }
    }

    /**
     * Returns the definitions in symtab that sit at location and import, require or reference d's
     * name. checkOutput uses the result to decide whether an incompatibility is worth a warning,
     * and to list who would be affected.
     */
    private Set getPotentiallyBadSet(SymbolTable symtab, String location, Definition d)
    {
        HashSet set = new HashSet();
        Iterator it = symtab.getDefinitionIterator();
        while (it.hasNext()) {
            Definition candidate = (Definition)it.next();
            if (location.equals(candidate.getLocation()) &&
                (candidate.hasImport(d.getName()) || candidate.hasRequirement(d.getName()) ||
                    candidate.hasReference(d.getName())))
            {
                set.add(candidate);
            }
        }
        return set;
    }

    /**
     * Finds, among the names in symtab, those that loader l defines and that no earlier call
     * already claimed. Each one is recorded in finished as a mapping from name to location. export
     * calls this once per dynamic library in loader order, so when two dynamic libraries define a
     * name, the first library keeps it. The returned set holds only the claimed names that are
     * neither internal nor implicit.
     */
    private Set buildImports(SymbolTable symtab, Map finished, String location, Loader l)
    {
        TreeSet imports = new TreeSet();
        Iterator symit = symtab.getNameIterator();
        while (symit.hasNext()) {
            String symbol = (String) symit.next();
            // A name claimed by an earlier dynamic library keeps that library's location.
            if (finished.keySet().contains(symbol))
                continue;
            Definition d = l.getDefinition(symbol);
            if (d != null) {
                finished.put(symbol, location);
                if (!d.isInternal() && !d.isImplicit())
                    imports.add(symbol);
            }
        }
        return imports;
    }

    /**
     * Create the final bytecodes for this specific movie.  Optionally add
     * generated frames at the beginning of the movie.
     *
     * @param components the components to export; the first one is the main component
     * @param stage the stage describing the build conditions
     * @param exportType ExportMovie, ExportLibrary or ExportSWO
     *
     * @return true if everything was resolvable and exported, false otherwise
     */
    public boolean export(Component[] components, Stage stage, int exportType)
    {
        // Any exception below is caught at the end, reported as an export error, and turned into a
        // false result.
        try {
            // The primary frame list
            TagList progressFrame = new TagList();
            ArrayList progressSymbols = new ArrayList();

            TagList mainFrame = new TagList();
            ArrayList mainSymbols = new ArrayList();

            //
            // Optionally set up our progress indicator.
            //

            Component mainComponent = (components.length > 0 ? components[0] : null);

            // Only a full movie gets a preloader, capture-port hook, XML setup and the startup
            // script. Libraries and SWOs start straight from the component symbols.
            if (exportType == ExportMovie)
            {
            if (stage.usePreloader) {
                // Set up the progress indicator.
                if (!setupProgressBar(stage, progressFrame, progressSymbols)) {
                    // Failed to set up the progress bar, errors have been
                    // added to the MessageHandler already.
                    return false;
                }
            }

            if (stage.getNetworkCapturePort() != null)
                setupCapturePort(stage, mainFrame, mainSymbols);

            if (!stage.isMovieClip) {
                // Set up the XML utilities for applications that are not movie clips.
                setupXML(stage, mainFrame, mainSymbols);
            }

            // The main component's class name feeds the startup script that builds the movie's
            // root object.
            Assert.testAssertion(mainComponent != null);
            String className = mainComponent.getClassName();
            initActions(className, stage, mainFrame);
            }

            // Set up a synthetic frame with all of the symbols referenced
            // by the components or included on the command line.
            for (int i = 0; i < components.length; i++) {
                Component component = components[i];

                // Save the component's sprite into our symbol table.
                if (component.getSpriteName() != null) {
                    mainSymbols.add(component.getSpriteName());
                }

                // Save the component's class into our symbol table.
                if (component.getType() != null) {
                    mainSymbols.add(component.getType().getName());
                }
            }

            // Symbols the command line asked for are linked as roots too, after the component
            // symbols.
            mainSymbols.addAll(stage.includeSymbols);

            Benchmark.time("Finished compilation");

            // search any loaded theme first, with stage.loader as its parent.
            Loader linkloader = stage.loader;

            // A theme loader is searched before the stage loader because it gets the stage loader
            // as its parent. For movies, theme definitions therefore take precedence over library
            // ones.
            if (exportType == ExportMovie)
            {
            if (stage.theme != null) {
                ThemeLoader themeLoader = stage.manager.loadTheme(stage);
                if (themeLoader == null) {
                    // Loading the theme failed.  Put an error in the MessageHandler.
                    MessageHandler.getThreadLocalMessageHandler().error(0, stage.themeRefLine, stage.themeRefPath,
                                   "Unable to load theme " + stage.theme);
                    return false;
                } else {
                    // Theme locations that were also loaded as libraries only trigger a warning,
                    // and linking continues.
                    Iterator it = themeLoader.getLoaded().keySet().iterator();
                    while ( it.hasNext() )
                    {
                        String l = (String) it.next();
                        // warn the user if a theme location was also loaded as a library.
                        if (stage.libs.contains(l))
                            MessageHandler.getThreadLocalMessageHandler().warning(0, stage.themeRefLine, stage.themeRefPath,
                                    "Theme location " + l + " was also loaded as a library because it was found in the application " +
                                    "root or in the lib-path.  To ensure correct linking, please store theme SWCs in a different directory.");
                    }
                    themeLoader.setParent(stage.loader);
                    linkloader = themeLoader;
                }
            }
            }

            // full collects every definition linked for this export, preloader and main frame
            // alike, and becomes the input for resolve below.
            SymbolTable full = new SymbolTable();

            // unresolved is the set of references we could not match
            TreeSet unresolved = new TreeSet();

            if (exportType == ExportMovie)
            {
            // Linking the preloader first and merging it into stage.output puts its definitions in
            // place before the main frame. Because full is shared, the main pass then returns
            // early on names the preloader already brought in.
            if (stage.usePreloader)
            {
                linkSymbols(progressSymbols, linkloader, unresolved, stage, full);

                // Put the preloader symbols into the output.
                stage.output.merge(full);
            }
            }

            linkSymbols(mainSymbols, linkloader, unresolved, stage, full);

            // A second pass gives names another chance, since loading in the first pass may have
            // made them findable. The copy is needed because link removes entries from unresolved
            // while the pass iterates over its input.
            if (!unresolved.isEmpty()) {
                // one more pass over the symbols still unresolved
                ArrayList lastChance = new ArrayList();
                lastChance.addAll(unresolved);
                linkSymbols(lastChance, linkloader, unresolved, stage, full);
                if (!unresolved.isEmpty()) {
                    printUnresolved(MessageHandler.getThreadLocalMessageHandler(), stage, full, unresolved);
                    return false;
                }
            }

            // SWO exports skip the output check
            if (exportType != ExportSWO) {
                if (!checkOutput(full, linkloader))
                    return false;
            }

            //
            // Set up all of the symbol relationships.
            //

            HashMap external = new HashMap();
            // where and what are parallel lists: where.get(i) is an import location and
            // what.get(i) is the set of names imported from it. They drive exportImports below.
            ArrayList where = new ArrayList();
            ArrayList what = new ArrayList();

            // For an SWO, everything outside the component's own export set is resolved as
            // external, and all of it is filed under the single placeholder location "?".
            if (exportType == ExportSWO)
            {
                Assert.testAssertion(mainComponent != null);

                Set internal = computeSwoExports(mainComponent, mainSymbols, full);
                Iterator it = mainSymbols.iterator();
                while (it.hasNext()) {
                    String symbol = (String)it.next();
                    resolve(symbol, full, internal, false, stage.output);
                }

                where.add("?");
                what.add(stage.output.getExternalSet());
            }
            else
            {
            // adds the dynamic libraries to the 'imports', so that the list can be passed to the
            // resolve method
            for (int lc = 0; lc < stage.libraryLoader.getNumLoaders(); lc++){
                boolean isDynamic = stage.libraryLoader.getLibraryDynamicSetting(lc);
                if (isDynamic) {
                    String location = stage.libraryLoader.getLoaderLocation(lc);
                    Loader loader = stage.libraryLoader.getLoader(lc);

                    Set localExternal = buildImports(full, external, location, loader);

                    if (localExternal.size() > 0) {
                    }
                }
            }

            //
            // Find external symbol export set
            //
            Iterator it = mainSymbols.iterator();
            while (it.hasNext()) {
                String symbol = (String)it.next();
                // Copies the main symbols' closure from full into stage.output. Names claimed by a
                // dynamic library are recorded as externals there.
                resolve(symbol, full, external.keySet(), true, stage.output);
            }

            // Groups the externals by library location. A location is appended to where the first
            // time it appears, so the import blocks follow the order in which external names are
            // iterated.
            Map l2s = new HashMap();
            Iterator it1 = stage.output.getExternalIterator();
            while (it1.hasNext()) {
                String symbol = (String)it1.next();
                String location = (String)external.get(symbol);

                Assert.testAssertion(location != null);
                Set s;
                if (l2s.containsKey(location)) {
                    s = (Set)l2s.get(location);
                } else {
                    where.add(location);
                    s = new HashSet();
                    l2s.put(location, s);
                    what.add(s);
                }
                s.add(symbol);
            }
            }

            if (Trace.linker) {
                Iterator iter = stage.output.getDefinitionIterator();
                while (iter.hasNext()) {
                    Definition d = (Definition)iter.next();
                    Trace.trace(d + " (loaded by " + d.getLoader() + ")");
                }
            }

            // Every definition left in the output must be internal or carry a SWF tag. The first
            // one that is neither stops the export with an error.
            Iterator symit = stage.output.getDefinitionIterator();
            while (symit.hasNext()) {
                Definition d = (Definition) symit.next();
                if (d.isInternal() || d.getTag() != null)
                    continue;
                MessageHandler.getThreadLocalMessageHandler().error(0, 0, "",
                        "The linked symbol " + d +
                        " is incomplete and cannot be exported.");
                return false;
            }
            Benchmark.time("Built final symbol table");

            // Set up the exporter.
            Exporter exporter = new Exporter(stage.output);
            if (Trace.swf)
                Trace.trace("Exporting SWF for " + stage.description);

            // Actual SWF writing starts here.
            exporter.startMovie(stage);

            // If we're writing a library without user scripts, put a stop action at frame 1.
            if (exportType == ExportLibrary)
            {
                // A library with user scripts gets those scripts as its later frames. Without
                // them, a one-line stop frame goes first.
                if( stage.doActionScriptList == null )
                {
                    TagList libraryFrame = new TagList();
                    doAction(stage.loader, stage.needSwd(), libraryFrame, "synthetic: library stop", "stop();");
                    exporter.exportFrame(libraryFrame, null);
                }
            }

            if (exportType == ExportMovie)
            {
            if (stage.usePreloader) {
                exporter.exportFrame(progressFrame, progressSymbols);
            }
            }

            // Import declarations are written before the main frame, one block per external
            // location.
            for (int lc = 0; lc < where.size(); lc++) {
                String location = (String)where.get(lc);
                Set symbols = (Set)what.get(lc);
                exporter.exportImports(location, symbols);
            }

            // Frame order after the imports: main-frame symbols, then for movies the embedded-font
            // registration actions, then the main frame's actions, then the frame is shown.
            exporter.exportFrameSymbols(mainSymbols);
            if (exportType == ExportMovie)
            {
            TagList fontFrame = new TagList();
            createEmbeddedFontListing(mainComponent.getClassName(), full, stage, fontFrame);
            exporter.exportFrameActions(fontFrame);
            }

            // Export the main frame list.
            exporter.exportFrameActions(mainFrame);
            exporter.exportShowFrame();

            // Each user script is compiled into its own frame after the main frame, and the frames
            // are numbered from 0 in the module names. needSwd is passed as false for these
            // frames.
            if( stage.doActionScriptList != null )
            {
                int script = 0;
                Iterator it = stage.doActionScriptList.iterator();
                while(it.hasNext())
                {
                    TagList userFrame = new TagList();
                    doAction(stage.loader, false, userFrame,
                                "synthetic: user script " + (script++),
                                (String)it.next());
                    exporter.exportFrame(userFrame, null);
                }
            }



            boolean success = exporter.finishMovie(stage, mainComponent);

            // A compile report is written only for movies whose main component has a class type,
            // because the report path comes from that type's location.
            if ((exportType == ExportMovie) && stage.createCompileReport && (mainComponent.getType() != null))
                writeCompileReport(stage, mainComponent, external);

            if (Trace.linker)
                Trace.trace("Export finished with status " + success);

            return success;
        } catch (Exception e) {
            if (Trace.error) e.printStackTrace();
            MessageHandler.getThreadLocalMessageHandler().error(0, 0, "",
                                e.getClass().getName() + " while exporting swf: " + (e.getMessage()!=null?e.getMessage():""));
            if (Trace.linker)
                Trace.trace("Exception during export: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs two warning-only checks over the linked table and returns true. First it warns when a
     * component's class and its sprite come from different loaders. The warning is skipped if the
     * sprite's init actions contain both the sprite's name and the string "registerClass". Second,
     * for every linked definition, it looks for other loaded definitions with the same name at a
     * location the output also uses. It warns when they are incompatible and something at that
     * location depends on the name.
     */
    private boolean checkOutput(SymbolTable output, Loader loader) {
        HashSet locations = new HashSet();
        Iterator symit = output.getDefinitionIterator();
        while (symit.hasNext()) {
            Definition d = (Definition) symit.next();
            // Locations are collected in this first loop so that the second loop considers only
            // shadowed definitions from places that also feed the output.
            locations.add(d.getLocation());
            if (d instanceof Type) {
                Type t = (Type) d;
                Component c = t.getLoader().getComponent(t);
                if (c != null && c.getSprite() != null) {
                    Definition s = output.find(c.getSprite().getName());
                    if (s != null && s.getLoader() != t.getLoader()) {
                        boolean warn = true;
                        if (s.getTag() instanceof DefineSprite) {
                            boolean foundSpriteName = false;
                            boolean foundRegisterClass = false;

                            DefineSprite sprite = (DefineSprite)s.getTag();
                            ConstantPool cpool = null;
                            String value = null;
                            // Walks the sprite's init actions in order, keeping the most recent
                            // constant-pool action. A push of type code 8 or 9 is read as an index
                            // into that pool, masked to 0..65535. A push of type code 0 is read as
                            // a direct string. Scanning stops once both strings have been seen.
                            if (sprite.initAction != null) {
                                // look for the sprite name and registerClass in the init actions
                                for (int i=0; i<sprite.initAction.actionList.size(); i++) {
                                    value = null;
                                    Action a = sprite.initAction.actionList.getAction(i);
                                    if (a.code == 136)
                                        cpool = (ConstantPool)a;
                                    else if (a.code == ActionConstants.actionPush) {
                                        Push push = (Push)a;
                                        if (cpool != null && (Push.getTypeCode(push.value) == 8 || Push.getTypeCode(push.value) == 9))
                                            value = cpool.pool[((Short)push.value).intValue() & 0xffff];
                                        else if (Push.getTypeCode(push.value) == 0)
                                            value = (String)push.value;
                                    }
                                    if (value != null) {
                                        if (value.equals(s.getName()))
                                            foundSpriteName = true;
                                        if (value.equals("registerClass"))
                                            foundRegisterClass = true;
                                    }
                                    if (foundSpriteName && foundRegisterClass) {
                                        warn = false;
                                        break;
                                    }
                                }
                            }
                            else
                                warn = true;
                        }
                        if (warn)
                            MessageHandler.getThreadLocalMessageHandler().warning(0, 0, "", "Component "+c.getUri()+":"+c.getName()+" class symbol "+t+" and component sprite "+s+" have different parent loaders.");
                    }
                }
            }

        }

        symit = output.getDefinitionIterator();
        while (symit.hasNext()) {
            Definition d = (Definition) symit.next();
            LinkedList dups = new LinkedList();
            // findLoadedDefinitions fills dups with every loaded definition of this name, and d
            // itself may be among them.
            loader.findLoadedDefinitions(d.getName(), dups);
            Iterator it = dups.iterator();
            while (it.hasNext()) {
                Definition other = (Definition)it.next();
                // overriding isn't exactly an error, but it often leads to
                // confusion, so complain (we don't know for sure whether
                // this is intended or not)
                if (other == d) continue;
                if (!locations.contains(other.getLocation())) continue;
                LinkedList messages = new LinkedList();
				if (Trace.linker)
                    Trace.trace("info: " + d + " shadows " + other);
                // An incompatible duplicate only matters if some definition at the duplicate's
                // location points at the name. An empty set means nothing there depends on it, so
                // no warning is given.
                if (!d.isCompatible(other, messages)) {

                    Set check = getPotentiallyBadSet(output, other.getLocation(), d);
                    if (check.size() == 0)
                        continue;

                    String msg = "A linked symbol is incompatible with a referenced version.\n";
                    msg += "    The linked symbol " + d + "\n";
                    msg += "    is incompatible with " + other + "\n";
                    msg += "    The symbol is incompatible because:\n";
                    Iterator mit = messages.iterator();
                    while (mit.hasNext())
                        msg += "        " + mit.next() + "\n";
                    msg += "    The incompatible symbol is referenced by:\n";
                    Iterator sit = check.iterator();
                    while (sit.hasNext())
                        msg += "        " + sit.next() + "\n";
                    MessageHandler.getThreadLocalMessageHandler().warning(0, 0, "", msg);
                }
            }
        }
        return true;
    }

    /**
     * Builds the ActionScript for the main frame and compiles it into mainFrame. The script stops
     * the timeline, sets this.__proto__ to a new instance of className, and calls constructObject
     * when that exists. When both PageState.TOI and PageState.TOID are non-zero, that body is
     * wrapped in a check against the run-time clock, with an else branch that shows expiredNotice.
     */
    private void initActions(String className, Stage stage, TagList mainFrame) throws IOException {
            StringBuffer sb = new StringBuffer();
            sb.append("stop();\n");

            // Set up timeout declaration...
            if ((PageState.TOI != 0)&&(PageState.TOID != 0)) {
                // The window is fixed at compile time as now ± (TOI + TOID) seconds in
                // milliseconds. Example: TOI 30 and TOID 10 give a window of 40000 ms either side
                // of the build time, and the script compares the viewer's clock against both ends.
                long time = System.currentTimeMillis();

                long forwardTO = time + (PageState.TOI * 1000) + (PageState.TOID * 1000);
                long backwardTO = time - (PageState.TOI * 1000) - (PageState.TOID * 1000);

                sb.append("var d0 = new Date(Date.UTC()).getTime();");
                sb.append("if ( (" + forwardTO + " > d0) && (" + backwardTO + " < d0) ) { \n");
            }

            // assign the __proto__ of this with new, which can handle an undefined class
            sb.append("this.__proto__ = Object(new "+className+"());\n");

            sb.append("if (this.constructObject != undefined) this.constructObject();\n");

            if ((PageState.TOI != 0)&&(PageState.TOID != 0)) {
                sb.append("} else {\n");

                sb.append("trace(\"" + expiredNotice + "\");");
                sb.append("createTextField(\"__mytext\",1,100,100,300,100); \n");
                sb.append("__mytext.multiline = true; \n");
                sb.append("__mytext.wordWrap = true; \n");
                sb.append("var __myformat = new TextFormat(); \n");
                sb.append("__myformat.color = 0xff0000; \n");
                sb.append("__mytext.text = \"");
                sb.append(expiredNotice);
                sb.append("\"; \n");
                sb.append("__mytext.setTextFormat(__myformat); \n");
                sb.append("}\n");
            }

            doAction(stage.loader, false, mainFrame, "synthetic: main frame 1 actions", sb.toString());
    }

    /**
     * Returns the names that belong inside the SWO for mainComponent, starting from every name in
     * symbols. Sharing one finished set across all roots means a name reached from two roots is
     * judged once, and the first decision stands.
     */
    private Set computeSwoExports(Component mainComponent, List symbols, SymbolTable input)
    {
        // Find the symbols that belong to this swo itself, following dependencies
        // but stopping at internal, implicit and external definitions.

        HashSet swoExports = new HashSet();

        HashSet finished = new HashSet();
        Assert.testAssertion(mainComponent.getType() != null);

        Iterator it = symbols.iterator();
        while (it.hasNext()) {
            String symbol = (String)it.next();
            findSwoExport(mainComponent, symbol, input, swoExports, finished);
        }

        return swoExports;
    }

    /**
     * Scans symtab for non-internal definitions whose tag is a DefineFont and collects their font
     * names, with duplicates collapsed by the set. If there are any, it compiles a script into
     * frame that registers them on className's prototype. With no embedded fonts, frame is left
     * empty.
     */
    private void createEmbeddedFontListing(String className, SymbolTable symtab, Stage stage, TagList frame) throws IOException
    {
        // Create embedded font list code for compiled in fonts
        HashSet embeddedFonts = new HashSet();
        // Check the symbols for any DefineFont tags, and add the font
        // name to embeddedFonts.
        Iterator it = symtab.getDefinitionIterator();
        while (it.hasNext()) {
            Definition d = (Definition)it.next();
            if (!d.isInternal() && d.getTag() != null &&
                d.getTag() instanceof DefineFont)
            {
                DefineFont font = (DefineFont)d.getTag();
                embeddedFonts.add(font.fontName);
            }
        }

        if (embeddedFonts.size() > 0) {
            // Register the list of embedded fonts:
            String embeddedFontList = codegenFontList(className, embeddedFonts);
            doAction(stage.loader, stage.needSwd(), frame, "synthetic: embedded font listing",
                     embeddedFontList);
        }
    }

    /**
     * Adds a main-frame action that constructs the network monitor with the capture port as a
     * quoted string argument. The monitor class is also added to the main symbols as a
     * "__Packages." name, so its code is linked in.
     */
    private void setupCapturePort(Stage stage, TagList mainFrame, ArrayList mainSymbols) throws IOException
    {
        boolean needSwd = stage.needSwd();
        String capturePort = stage.getNetworkCapturePort();
        String monitorClassname = "NetworkDebugger.NetworkMonitor";
        doAction(stage.loader, needSwd, mainFrame,
                   new String("synthetic: network capture port setup"),
                   new String("new " + monitorClassname + "('" + capturePort + "');"));
        mainSymbols.add(new String("__Packages." + monitorClassname));
    }

    /**
     * Builds the preloader frame when a preloader class is set. The class must load as a Type and
     * belong to a component, or an error is reported and false returned. A component without a
     * sprite only gets a warning. The generated script lists preloaded libraries and their sizes,
     * fixes the stage alignment and scale mode, starts the preloader and stops. With no preloader
     * class, nothing is added and the method returns true.
     */
    private boolean setupProgressBar(Stage stage, TagList progressFrame, ArrayList progressSymbols) throws IOException
    {
        String preloaderClass = stage.preloaderClass;
        if (preloaderClass != null)
        {
            MessageHandler handler = MessageHandler.getThreadLocalMessageHandler();

            // Make sure it is in the existing stage/loaders or can be loaded
            Type t = stage.loader.loadType(preloaderClass);
            if (t == null) {
                handler.error(0, 0, "", "Could not find preloader component class '" + preloaderClass + "'");
                return false;
            }

            Component c = t.getLoader().getComponent(t);
            if (c == null) {
                handler.error(0, 0, "", "Could not find preloader component class '" + preloaderClass + "'");
                return false;
            }

            String preloaderSymbol = c.getSpriteName();
            if (preloaderSymbol == null)
                handler.warning(0, 0, "", "Preloader component " + preloaderClass + " has no sprite!");

            StringBuffer script = new StringBuffer();

            // Push preloaded libs and their sizes for tracking download progress
            script.append("liblist = new Array();");
            script.append("sizelist = new Array();");
            // Only libraries marked for preload are listed. Example: one preloaded library at
            // "lib/a.swc" of 1024 bytes adds "liblist.push('lib/a.swc');" and
            // "sizelist.push(1024);".
            for (int lc = 0; lc < stage.libraryLoader.getNumLoaders(); lc++){
                boolean preload = stage.libraryLoader.getLibraryPreloadSetting(lc);
                if (preload) {
                    String location = stage.libraryLoader.getLoaderLocation(lc);
                    long size= stage.libraryLoader.getLibrarySize(lc);
                    script.append("liblist.push('" + location + "');\n");
                    script.append("sizelist.push(" + size + ");\n");
                }
            }

            // Set the initial Stage values explicitly.
            script.append("Stage.align = 'TL';\n");
            script.append("Stage.scaleMode = 'noScale';\n");

            script.append("preloadObj = new mx.preloaders.Preloader(" + preloaderClass + ", this,"+stage.color+", liblist, sizelist);");
            script.append("preloadObj.startLoading();\n");
            script.append("stop();\n");

            // Actually set up the progress bar.
            doAction(stage.loader, stage.needSwd(), progressFrame, "synthetic: set up progress bar", script.toString());

            // The preloader's own sprite and the Preloader package class become the roots that
            // linkSymbols resolves for the progress frame.
            if (preloaderSymbol != null)
                progressSymbols.add(preloaderSymbol);

            progressSymbols.add("__Packages.mx.preloaders.Preloader");
        }

        return true;
    }

    /**
     * Adds a main-frame action that sets up the namespace utilities, and adds their package class
     * to the main symbols so the code it calls is linked.
     */
    private void setupXML(Stage stage, TagList frame, ArrayList symbols) throws IOException
    {
        String script = 
            "mx.services.Namespace.setup();\n";

        doAction(stage.loader, stage.needSwd(), frame, "synthetic: set up XML utilities", script.toString());
        symbols.add("__Packages.mx.services.Namespace");
    }

    /**
     * Runs in two passes over the same symbol list. The first pass preloads each name's closure
     * through linkloader into a throwaway table. tmp is not read afterwards, so that pass matters
     * only through the loading it triggers. The second pass links each name from stage.symtab,
     * with the loader as fallback, into output, and records misses in unresolved. Calling it again
     * with the same output adds only what is still missing.
     */
    private void linkSymbols(Collection symbols, Loader linkloader, TreeSet unresolved,
                   Stage stage, SymbolTable output)
    {
        HashSet doneTags = new HashSet();
        SymbolTable tmp = new SymbolTable();

        // gather definitions
        Iterator i = symbols.iterator();
        while (i.hasNext()) {
            String symbol = (String)i.next();
            // this loads type defs / linkable candidates from the loader into our collection.
            loadTypes(linkloader, stage, tmp, symbol);
        }

        // link actual objects
        i = symbols.iterator();
        while (i.hasNext()) {
            String symbol = (String)i.next();
            link(linkloader, stage.symtab, output,
                 symbol, unresolved, doneTags);
        }
    }


    // compiles the source into a DoAction tag appended to tagList
    private void doAction(CompilerPackageManager packageManager, boolean needSwd,
                          TagList tagList, String moduleName, String source)
            throws IOException
    {
        // The source is compiled as frame actions. moduleName labels the code, and needSwd is
        // passed through to the code generator.
        CodeGenContext code = new CodeGenContext(ActionType.kFrameActions, 0, packageManager, needSwd, moduleName);
        code.append(source);

        ActionList actions = code.compileActions();
        // The compiler is expected to return an action list for the generated scripts.
        Assert.testAssertion(actions != null);
        new DoAction(actions).visit(tagList);
    }

    /**
     * Writes an XML report and a graph file next to the main component's source location. Example:
     * a type location of "/src/App.mxml" gives "/src/App-report.xml" and "/src/App-report.dot".
     * The report lists the build configuration, then every external with its library location,
     * then every linked symbol sorted by name with its flags and dependencies. Failures are
     * printed to standard error and not reported as errors, and both writers are closed in
     * finally.
     */
    private void writeCompileReport(Stage stage, Component mainComponent, HashMap external)
    {
        if (Trace.linker)
            Trace.trace("Generating report...");

        // write the compile report alongside the main component's source; extension needs to be stripped first
        String path = mainComponent.getType().getLocation();
        int period = path.lastIndexOf('.');
        String reportpath = path.substring(0, period) + "-report.xml";
        File report = new File(reportpath);

        String dotpath = path.substring(0, period) + "-report.dot";
        File dot = new File(dotpath);

        PrintWriter repout = null;
        PrintWriter dotout = null;
        try {
            repout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(report), "UTF8")));

            repout.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            repout.println("<report symbol='" + mainComponent.getSpriteName() + "'>");
            repout.println("  <config>");
            repout.println("    <optimize>" + (stage.optimize ? "true" : "false") + "</optimize>");
            repout.println("    <debug>" + (stage.debug ? "true" : "false") + "</debug>");

            repout.println("    <lib-path>");
            String libpath[] = stage.manager.getLibPath();
            for (int i=0; i<libpath.length; i++) {
                repout.println("      <path-element>" + libpath[i] + "</path-element>");
            }
            repout.println("    </lib-path>");

            if (stage.debug) {
                String [] debuglibpath = stage.manager.getDebugLibPath();
                repout.println("    <debug-lib-path>");
                for (int i=0; i<debuglibpath.length; i++) {
                    repout.println("      <path-element>" + debuglibpath[i] + "</path-element>");
                }
                repout.println("    </debug-lib-path>");
            }

            repout.println("  </config>");
            repout.println("  <symbols>");

            // sort the symbols for reporting
            Set symbols = new TreeSet();
            Iterator sit = stage.output.getNameIterator();
            while (sit.hasNext())
                symbols.add(sit.next());

            // Externals are listed before the sorted definitions. Their location comes from the
            // name-to-library map built in export, and is null for names not claimed by a dynamic
            // library.
            Iterator it = stage.output.getExternalIterator();
            while (it.hasNext()) {
                String name = (String)it.next();
                repout.println("    <symbol name='" + name + "' "
                               + "external='true' " +
                               "location='" + external.get(name) +"' " +
                               "type='external library symbol' />");
            }

            Iterator it1 = symbols.iterator();
            while (it1.hasNext()) {
                String symbol = (String)it1.next();
                Definition d = stage.output.find(symbol);

                repout.print("    <symbol name='" + d.getName() + "'");
                if (d.isInternal())
                    repout.print(" internal='true'");
                if (d.isImplicit())
                    repout.print(" implicit='true'");
                if (d.isSynthetic())
                    repout.print(" synthetic='true'");
                if (d.getLocation() != null && d.getLocation().length() > 0)
                    repout.print(" location='" + d.getLocation() + "'");
                if (d.getPriority() != 0)
                    repout.print(" priority='" + d.getPriority() + "'");
                if (d.getVersion() != 0)
                    repout.print(" version='" + d.getVersion() + "'");

                String describe = null;

                // The type attribute is set only for package definitions and for non-internal
                // definitions that carry a tag. Sprites also note when they are empty or carry
                // init actions.
                if (d instanceof Type) {
                    describe = "package definition";
                    if (((Type)d).isSwo())
                        describe += " (cached)";
                } else if (!d.isInternal() && d.getTag() != null) {
                    describe = "SWF " + TagValues.names[d.getTag().code] + " tag";
                    if (d.getTag() instanceof DefineSprite) {
                        DefineSprite sprite = (DefineSprite)d.getTag();
                        if (sprite.tagList.tags.size() == 0)
                            describe += " - empty";
                        if (sprite.initAction != null)
                            describe += " - with actions";
                    }
                }
                if (describe != null)
                    repout.print(" type='" + describe + "'");

                repout.println(">");

                Iterator reqit = d.getRequirementIterator();
                while (reqit.hasNext())
                    repout.println("      <requires>" + (String)reqit.next() + "</requires>");
                Iterator refit = d.getReferenceIterator();
                while (refit.hasNext())
                    repout.println("      <references>" + (String)refit.next() + "</references>");
                Iterator impit = d.getImportIterator();
                while (impit.hasNext()) {
                    String imp = (String)impit.next();
                    // An import that is also a reference has already been written as a references
                    // entry, so it is not repeated.
                    if (!d.hasReference(imp))
                        repout.println("      <imports>" + imp + "</imports>");
                }
                repout.println("    </symbol>");
            }

            repout.println("  </symbols>");

            repout.println("</report>");

            dotout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dot), "UTF8")));
            // The graph file is produced by the output symbol table itself, with the main sprite
            // name passed as the start point.
            stage.output.dot(dotout, mainComponent.getSpriteName());
        } catch (Exception e) {
            System.err.println("exception while writing report: "+e.getMessage());
            e.printStackTrace();
        } finally {
            if (repout != null)
                repout.close();
            if (dotout != null)
                dotout.close();
        }
    }

    /**
     * Builds a script that creates the _embeddedFontList object on className's prototype if it is
     * undefined, points _root.embeddedFontList at it if that is unset, and then sets each font
     * name to true. Example: className "App" and fonts {"Arial"} set
     * _global.App.prototype._embeddedFontList["Arial"] = true. Font names are written between
     * double quotes as they are.
     */
    private String codegenFontList(String className, Set fonts)
    {
        // Generate script that registers each embedded font name as true
        // in the class prototype's _embeddedFontList object.

        String varName = "_global." + className + ".prototype._embeddedFontList";

        StringBuffer sb = new StringBuffer();

        sb.append("\tif (" + varName + " == undefined) " + varName + " = new Object();\n");
        sb.append("\tif (_root.embeddedFontList == undefined) _root.embeddedFontList = "
                  + varName + ";\n");

        Iterator it = fonts.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // A Map.Entry element contributes its key. Any other element contributes its toString.
            if (next instanceof Map.Entry) {
                next = ((Map.Entry)next).getKey();
            }

            sb.append("\t" + varName + "[" + '"' + next.toString() + '"' + "] = true;\n");
        }

        return sb.toString();
    }
}
