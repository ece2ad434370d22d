/*
 * Given a fully qualified component class name, prints the lines to add to the framework.comp and
 * framework.changed entries of swc.properties. main sets up a compiler stage from a fixed test
 * file under the webroot and loads the component through the stage's loader. createChangeSet then
 * walks references, requirements and imports recursively. It gathers the definitions not already
 * supplied by the builtin or SWC loader into a sorted set. Finally, main turns qualified names
 * into ".as" paths joined with properties-file line continuations.
 */
package flex.compiler.swc;

import flex.compiler.ConsoleOutputHandler;
import flex.compiler.MessageHandler;
import flex.compiler.MxmlManager;
import flex.compiler.linker.Loader;
import flex.compiler.parser.BuiltinLoader;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.tools.CmdLineOptions;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

/**
 * A debugging utility that helps in converting a component to use SWC <br>
 * For example: <br>
 * 
 * <pre><code>
 * jrun flex.compiler.swc.ConversionHelper testPackage.ClassWithTwoNameMatches
 * </code></pre>
 * 
 * 
 * @exclude
 */
public class ConversionHelper
{
    public static void main(String args[]) throws Exception
    {
        MessageHandler handler = new ConsoleOutputHandler(null, null);
        MessageHandler.setThreadLocalMessageHandler(handler);

        // need to init the manager here to ensure that we get the framework
        // change list.
        CmdLineOptions options = new CmdLineOptions(args, null, null);

        // Only the first file argument is used. An empty name and the literal "${component}"
        // placeholder are both rejected.
        String component = (String)options.files.iterator().next();
        if ("".equals(component) || "${component}".equals(component))
        {
            throw new IllegalArgumentException("Must specify component name.");
        }

        // init the manager
        File setupFile = new File(options.webroot + "/checkinTest/checkinTest.mxml");
        MxmlManager manager = options.setupManager(options.stage, setupFile);
        manager.initStage(options.stage, options.webroot);

        int lastInd = component.lastIndexOf('.');
        // The name has to be qualified: "pkg.Cls" splits into the package namespace "pkg.*" and
        // short name "Cls".
        if (lastInd == -1)
            throw new IllegalArgumentException("Must provide long name for component.");
        String shortName = component.substring(lastInd + 1);
        String ns = component.substring(0, lastInd);
        Component c = options.stage.loader.findComponent(ns + ".*", shortName);
        if (c == null)
        {
            throw new IllegalArgumentException("Could not find component " + component + "(" + ns
                                               + ":" + shortName + ")");
        }

        // The TreeSet keeps the printed entries in alphabetical order. allSet records every name
        // visited, including skipped and unresolved ones, so each name is processed at most once
        // and reference cycles end.
        Set changeSet = new TreeSet();

        Set allSet = new HashSet();
        String spriteName = c.getSpriteName();
        if (spriteName != null)
            createChangeSet(spriteName, options.stage.loader, changeSet, allSet, false);
        // Package definitions are looked up under a "__Packages." prefix on the class name.
        createChangeSet("__Packages." + c.getClassName(), options.stage.loader, changeSet, allSet,
                        true);

        // An empty set means the component's own definitions were all skipped, for example because
        // they already come from a SWC.
        if (changeSet.size() == 0)
            throw new Exception(
                                "Error creating framework.changed value.  Please make sure you have deleted the SWC  prior to using this tool.");

        StringBuffer sb = new StringBuffer();

        String packages = "__Packages.";
        if (spriteName != null)
            changeSet.remove(spriteName);
        Iterator iterator = changeSet.iterator();

        while (iterator.hasNext())
        {
            String change = (String)iterator.next();
            if (change.startsWith(packages))
                change = change.substring(packages.length());
            
            if ((change.indexOf('.') != -1)&&(change.indexOf(".DefineSprite")==-1)&&change.indexOf(".UIObject")==-1)
            {
                change = change.replace('.', '/') + ".as";
                // Each entry is preceded by ",\" and a newline, so the block continues the
                // existing last line of the properties value.
                sb.append(",\\");
                sb.append(System.getProperty("line.separator"));
                sb.append(change);
            }
        }

        String frChanged = sb.toString();
        String componentPath = component.replace('.', '/') + ".as";

        System.out.println("");
        System.out.println("");
        System.out.println("");
        System.out.println("Conversion guide for " + component);
        System.out.println("");
        System.out
                .println("1. Add the following data to swc.properties, starting at the last line of framework.comp:");
        // The trailing backslash continues the framework.comp value onto the next printed line.
        System.out.println(" \\");
        System.out.println("${dir}/" + componentPath);
        System.out.println("");
        System.out
                .println("2. Add the following data to swc.properties, starting at the last line of framework.changed:");
        System.out.println(frChanged);
    }

    /**
     * Adds def to allSet before looking it up, so unresolved names are never retried. A definition
     * is skipped, and its dependencies are not followed, when more than one loaded definition
     * shares its name or when its loader class is exactly BuiltinLoader or SwcLoader. Otherwise it
     * goes into changeSet, and each unvisited reference, requirement and import is handled
     * recursively in that order.
     */
    public static void createChangeSet(String def, Loader loader, Set changeSet, Set allSet,
                                       boolean firstPackage) throws Exception
    {
        allSet.add(def);
        Definition d = loader.findDefinition(def);
        if (d == null)
        {
            return;
        }

        LinkedList dups = new LinkedList();
        loader.findLoadedDefinitions(def, dups);
        Class loaderClass = d.getLoader().getClass();
        // The loader check uses exact class equality, so subclasses of these loaders are not
        // skipped.
        if ((dups.size() > 1) || (loaderClass.equals(BuiltinLoader.class))
            || (loaderClass.equals(SwcLoader.class)))
        {
            // skip duplicate classes
            // or types already loaded by the builtin or SWC loader
            return;
        }
        else
        {
            changeSet.add(def);

            // traverse dependencies
            Iterator iterator = d.getReferenceIterator();
            while (iterator.hasNext())
            {
                String ref = (String)iterator.next();
                if (!allSet.contains(ref))
                {
                    createChangeSet(ref, loader, changeSet, allSet, false);
                }
            }
            iterator = d.getRequirementIterator();
            while (iterator.hasNext())
            {
                String req = (String)iterator.next();
                if (!allSet.contains(req))
                {
                    createChangeSet(req, loader, changeSet, allSet, false);
                }
            }
            iterator = d.getImportIterator();
            while (iterator.hasNext())
            {
                String imp = (String)iterator.next();
                if (!allSet.contains(imp))
                {
                    createChangeSet(imp, loader, changeSet, allSet, false);
                }
            }

        }
    }

}
