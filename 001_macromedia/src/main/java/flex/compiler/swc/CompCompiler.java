/*
 * Compiles component source files named on the command line into SWC archives. main reads options
 * through CompCompilerOptions, sets up the shared compiler stage from the first file, loads each
 * file as a Component through the stage's loader, and collects the components in a map keyed by
 * component name. It can then write a manifest, and it passes the components to SwcExporter as one
 * SWC or as one SWC per component. A library descriptor (.sws) input takes a separate route
 * through the library builder and ends the JVM. The message handler, path resolver and icon flag
 * are thread-local state, set during the run and reset in the finally block.
 */
package flex.compiler.swc;

import flex.compiler.ASComponent;
import flex.compiler.ConsoleOutputHandler;
import flex.compiler.LibraryBuilder;
import flex.compiler.MessageHandler;
import flex.compiler.Stage;
import flex.compiler.optimizer.SwcOptimizer;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Type;
import flex.services.ServiceFactory;
import flex.services.license.LicenseService;
import flex.tools.CmdLineOptions;
import flex.tools.CmdLineUtils;
import flex.tools.Mxmlc;
import flex.util.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import macromedia.util.Assert;

/**
 * @exclude
 * 
 */

public class CompCompiler {

    /**
     * When true, main ends with System.exit(0 or 1). When false, main returns on success and
     * throws on failure, so a caller running in the same JVM keeps going.
     */
    public static boolean exit = true;	// so test harness doesn't quit

    /**
     * A command line utility for compiling MXML custom components as a SWC. This is very similar to how Mxmlc
     * runs, but is a lot simpler.
     * <p>
     * Common use case: compc MyComponent.mxml -verbose -root /my/dir/
     */
    public static void main(String[] args) throws Exception
    {
        // informational commands handled within CmdLineOptions
        if (CmdLineOptions.checkVersion(args)) return;

        CompCompilerOptions cmpOpts;

        boolean success = true;
        long startTime = System.currentTimeMillis();
        String swcStr = null; // used for timing info
        MessageHandler handler = new ConsoleOutputHandler(null, null);
        // The previous handler is kept so that the finally block can put it back.
        MessageHandler oldHandler = MessageHandler.setThreadLocalMessageHandler(handler);
        boolean logToFile = false;

        try {

            // Let the builtin component loader read icons when parsing a library definition file.
            Catalog.readIconsLocal.set(Boolean.TRUE);

            cmpOpts = new CompCompilerOptions(args);
            // The file-log check runs before parseArguments, so output produced while parsing
            // already goes to the redirected streams.
            if (cmpOpts.useFilelog()) {
                CmdLineUtils.setIOStreams("compc");
                logToFile = true;
            }
            
            cmpOpts.parseArguments();

            List files = cmpOpts.getFileList();
            // This IllegalArgumentException is caught below and printed together with the usage
            // text.
            if (files.size() == 0) throw new IllegalArgumentException("No files were found to compile.");

            CmdLineOptions options = cmpOpts.getCmdLineOptions();
            Stage stage = options.stage;
            stage.description = "SWC ";

            String root = cmpOpts.getRoot();
            Iterator iterator;
            //=========================================
            // 1- resolve file locations and names.
            //=========================================
            Map components = new HashMap();
            iterator = files.iterator();
            boolean firstRun = true;
            while (iterator.hasNext()) {
                File f = (File) iterator.next();
                // Only the first file triggers the license checks, stage setup, .sws detection and
                // framework loading, because initStage needs a file to set up the manager.
                if (firstRun) {
                    firstRun = false;
                	
                	LicenseService licenseService = ServiceFactory.getLicenseService();
                    if (licenseService.isBetaExpired())
                    {
                        System.err.println(licenseService.expiredMessage());
                        // A plain return skips the timing and exit handling at the end of main,
                        // but the finally block still runs.
                        return;
                    }
                    if (!licenseService.isMxmlCompileEnabled())
                    {
                        System.err.println("The current license does not support this feature.");
                        return;
                    }

                    // initStage creates the shared manager on first use and otherwise just resets
                    // the path resolver. It also calls getRoot, which throws
                    // IllegalArgumentException when no existing root can be found.
                    cmpOpts.initStage(f); // init the builtin loader
                    
                    // There is a separate path for generating SWCs from library descriptor files.
                    if (f.getName().endsWith(".sws")) {
                        if (files.size() > 1) {
                            argumentError("You may only specify one input file when building a library descriptor file.");
                            // System.exit stops the JVM here, so the finally block and the exit
                            // flag are both bypassed on this route.
                            System.exit(1);
                        }
                        String sws = f.getCanonicalPath();
                        String swc = cmpOpts.getOutFile();
                        if (swc == null) {
                            swc = f.getCanonicalPath();
                            // Cutting four characters is valid because the endsWith check above
                            // guarantees the ".sws" extension.
                            swc = swc.substring(0, swc.length() - 4) + ".swc"; // "foo.sws" -> "foo.swc"
                        }
                        swc = Mxmlc.manager.getLibraryBuilder().defineTarget(sws, swc, "");
                        System.out.println("will write " + swc);
                        LibraryBuilder.LibraryBuildState state = (LibraryBuilder.LibraryBuildState) Mxmlc.manager.getLibraryBuilder().updateTarget(stage, swc);
                        // A null state or missing dependencies both count as a failed build.
                        if (state == null || state.getDependencies() == null) {
                            System.out.println("Unable to build SWC from library descriptor file " + f);
                            System.exit(1);
                        }
                        System.exit(0);
                    }
                    
                    if (cmpOpts.isFramework()) {
                        PathResolver.getThreadLocalPathResolver().setAppPath(root);
                        // In framework mode the map is seeded with the framework components before
                        // any listed file is added, so a listed file with the same name replaces
                        // its entry through put.
                        getFrameworkComponents(stage, components);
                    }
                }

                // file->path(PathResolver)->uri(Manifest)
                
                if (!firstRun || cmpOpts.isFramework()) {
                    // Each file is loaded with a fresh resolver rooted at the webroot;
                    // loadComponent then sets its app path to root.
                    PathResolver.setThreadLocalPathResolver(new PathResolver(options.webroot));
                }
                //===========================
                // 2- compile the component.
                //===========================
                Component c = loadComponent(root, f, options);
                Type type = c.getType();

                // The check applies only outside framework mode and only when the type is known; a
                // null type skips it.
                if (!cmpOpts.isFramework() && type != null && type.isAssignableTo("mx.core.Application")) {
                    throw new CompCompilerException(
                            "Components can not have Application as the root element.");
                }
                //=========================================
                // 3- collect the component for export to SWC.
                //=========================================
                components.put(c.getName(), c);
            }

            PathResolver.getThreadLocalPathResolver().setAppPath(root);
            //=========================
            // 4- write the manifest.
            //=========================
            File mf = cmpOpts.getManifest();
            if (mf != null) {
            	// Entries come from HashMap values, so their order in the manifest is not sorted.
            	createManifest(cmpOpts.getManifest(), components.values());
            }

            //=====================
            // 5- save the SWC.
            //=====================

            List compList = null;
            // With exactly one component, FlashMX mode falls through to the single-SWC branch and
            // uses getOutFile. parseArguments already rejects -o together with -flashmx when
            // several files are given.
            if (cmpOpts.isFlashMX() && components.size() != 1) {
                
                // special case for flashmx- export each individual component
                // Produce one SWC per component.
                Iterator it = components.values().iterator();
                while (it.hasNext()) 
                {
                    Component c = (Component)it.next();
                    compList = new LinkedList();
                    compList.add(c);
                    // Each file is named after the component's local name and is relative to the
                    // working directory; for example, a component Foo is written to "Foo.swc".
                    String outFile = c.getLocalName() + ".swc";
                    export(outFile, compList, cmpOpts);
                }
                swcStr = "Flash MX SWCs";
            } else {
                // Merge all components into a single SWC.
                String swc = cmpOpts.getOutFile();
                swcStr = swc;
                // getOutFile returns -o if it was given, "Merged.swc" for several inputs, or the
                // first file's base name with a ".swc" extension.
                compList = new ArrayList(components.values());
        	    export(swc, compList, cmpOpts);
            }

        } catch (Exception e) {

            success = false;
            // Argument errors print the usage text, known compiler and export errors print only
            // their message, and anything else prints a stack trace.
            if (e instanceof IllegalArgumentException) {
                argumentError(e.getMessage());
            } else if ((e instanceof CompCompilerException) || (e instanceof SwcExportException)) {
                System.out.println("Error: " + e.getMessage());
            } else {
                e.printStackTrace(System.out);
            }

        } finally {

            // Reset for next use, regardless of success or failure.
            Catalog.readIconsLocal.set(null);

            // clean up thread locals that might have to be recreated. 
            MessageHandler.setThreadLocalMessageHandler(oldHandler);

            if (logToFile) {
                CmdLineUtils.resetIOStreams();
            }
        }

        //=================
        // 6- Finish up.
        //=================
        if (success) {
            // Dividing milliseconds by 100 with integer division gives tenths, and dividing by
            // 10.0 gives seconds with one decimal; for example, 2345 ms gives 23, then 2.3.
            String time = "" + (System.currentTimeMillis() - startTime) / 100 / 10.0;
            System.out.println("Creation of " + swcStr + " took " + time + " seconds.");
        }

        if (exit) {
            System.exit(success ? 0 : 1);
        } else if (!success) {
            throw new Exception("An error occurred- see the console output for details.");
        }
    }

    /**
     * Exports one SWC. The stage is copied so that setting its description does not touch the
     * shared stage, and the fourth exporter argument is true unless -swo was given.
     */
    private static void export(String outFile, List compList, CompCompilerOptions cmpOpts)
            throws IOException, SwcExportException {

        File swf = new File(outFile);
        if (cmpOpts.isVerbose()) 
            System.out.println("Exporting " + swf);
        
        CmdLineOptions options = cmpOpts.getCmdLineOptions();
        Stage s = options.stage.fullCopy();
        s.description = "SWC " + outFile;
        
        SwcExporter exporter = new SwcExporter(compList, swf, s, !cmpOpts.isSwo());
        exporter.setFlashMXMode(cmpOpts.isFlashMX());
        exporter.setExportIcons(true); // export any required swc resources
        exporter.export();

    }

    /**
     * Maps each component's key to its class name. The key is the symbol name for an ASComponent,
     * falling back to the component name when that is null. The assertion requires any sprite name
     * to equal that symbol name.
     */
    private static void createManifest(File mFile, Collection components) throws IOException
    {
        ManifestBuilder builder = new ManifestBuilder();
        Iterator iterator = components.iterator();
        while (iterator.hasNext())
        {
            Component c = (Component)iterator.next();
            // An ASComponent has a friendlier Flash Authoring-style name.
            String key = null;
            if (c instanceof ASComponent) {
                key = ((ASComponent)c).getSymbolName();
                Assert.testAssertion((c.getSpriteName()==null) || c.getSpriteName().equals(key));
            }
            if (key == null) key = c.getName();
            builder.add(key, c.getClassName());
        }
        builder.write(mFile);
    }

    /**
     * The name comes from the file's base name and the namespace from its directory relative to
     * root. findComponent does the actual loading; a result whose URI differs from the requested
     * namespace only prints a warning.
     */
    private static Component loadComponent(String root, File file, CmdLineOptions options) throws Exception
    {
        String cFile = file.getCanonicalPath();
        String name = getCompName(cFile);
        String ns = getCompNS(cFile, root);
        if (name == null || ns == null) {
            throw new CompCompilerException("could not determine name (" + name
                    + ") or namespace (" + ns + ") of " + file);
        }
        
        PathResolver.getThreadLocalPathResolver().setAppPath(root);

    	Stage stage = options.stage;
        Component c = stage.loader.findComponent(ns, name);
        if (c == null) {
            throw new CompCompilerException("Failed to compile " + file.getName());
        } else if (!c.getUri().equals(ns)) {
            System.out.println(" warning, asked for " + ns + ":" + name + ", got " + c.getUri() + ":"
                + c.getLocalName() );
        }
        // Optimization runs only when the stage's optimize flag is set, here and for framework
        // components.
        if (stage.optimize) {
            SwcOptimizer.optimize(c);
        }
            
        return c;
    }

    /**
     * Walks every component the loader knows and keeps those in one fixed namespace URI. Each one
     * is looked up again through findComponent before it is stored. Names already in the map are
     * skipped, so each is optimized at most once.
     */
    private static void getFrameworkComponents(Stage stage, Map components) {
        for (Iterator iter = stage.loader.getComponentIterator(); iter.hasNext();) {
            Component c = (Component) iter.next();
            if ("http://www.macromedia.com/2003/mxml".equals(c.getUri())) {
                c = stage.loader.findComponent(c.getUri(), c.getLocalName());
                if (!components.containsKey(c.getName())) {
                    components.put(c.getName(), c);
                    if (stage.optimize) {
                        SwcOptimizer.optimize(c);
                    }
                }
            }
        }
    }

    /**
     * Returns the text between the last separator and the last dot; for example,
     * "/src/a/b/Foo.mxml" has its separator at index 8 and its dot at 12, giving substring(9, 12)
     * = "Foo".
     */
    static String getCompName(String compFile) {

        int lastSeparator = compFile.lastIndexOf(File.separatorChar) + 1;
        int lastDot = compFile.lastIndexOf('.');
        return compFile.substring(lastSeparator, lastDot);
    }

    /**
     * Turns the directory under root into a package pattern. With root "/src", the file
     * "/src/a/b/Foo.mxml" gives "/a/b/", which becomes ".a.b.", then "a.b", then "a.b.*". A file
     * directly under root gives "/", which becomes "." and then "", and so the result is "*". The
     * prefix test compares strings, so root and file must both be canonical paths.
     */
    static String getCompNS(String compFile, String root) {
        if (compFile.indexOf(root) != 0) {
            argumentError("The file " + compFile
                    + " was not located in the same path as root " + root
                    + ". Please specify a valid 'root' argument where all file arguments are located under.");
            return null;
        }
        int lastSeparator = compFile.lastIndexOf(File.separatorChar) + 1;

        String ns = compFile.substring(root.length(), lastSeparator);
        ns = ns.replace(File.separatorChar, '.');
        if (ns.startsWith("."))
            ns = ns.substring(1);
        if (ns.endsWith("."))
            ns = ns.substring(0, ns.length() - 1);
        if (ns.length() == 0) {
            ns = "*";
        } else {
            ns = ns + ".*";
        }
        
        return ns;
    }

    /**
     * Writes to standard error and appends the usage text.
     */
    private static void argumentError(String e) {
        System.err.println("Argument error: " + e);
        System.err.println("");
        System.err.println(CompCompilerOptions.COMPILER_USAGE);
    }
}
