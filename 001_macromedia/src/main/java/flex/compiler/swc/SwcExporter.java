package flex.compiler.swc;

import flex.compiler.Linker;
import flex.compiler.MessageHandler;
import flex.compiler.Stage;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.Function;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.SymbolTable;
import flex.compiler.reflect.Type;
import flex.compiler.reflect.TypedArgument;
import flex.services.ServiceFactory;
import flex.services.extensions.ExtensionManager;
import flex.util.PathResolver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import macromedia.swf.tags.DefineSprite;
import macromedia.util.Assert;
import macromedia.util.FileUtils;

/**
 * task to turn classLoader and a list of components into an SWC.
 * as defined in SwcCatalog.dtd
 *
 */
public class SwcExporter
{
    // if all goes well on export, we set this
    // to true, then we can rename the .tmp file
    // to the final file
    private boolean happy  = false;

    // make sure we put this in the xml file
    private List components;
    private File outputFile;
    private File tmpFile;
    private Stage stage;
    private boolean multiple;
    private HashSet doneAssets; // assets we've finished with
    private HashSet referenceAssets; // external assets we may come back and reference
    private boolean fullExport;
    private boolean flexMode; // Are we exporting Flex assets?
    private boolean exportIcons;
    private String swfExt;
    private String swdExt;

    private boolean flashMXMode = false; // Should we change the swc to be valid for 
                              // use in Flash MX as the product?   
                              
    private HashMap classes = new HashMap();
    
    /**
     * Constructor
     * @param components A list of Component objects which are to be exported.
     * @param outputFile The -output file specified
     * @param stage  A stage object which has been set up complete with specified args.
     */
    public SwcExporter(List components, File outputFile, Stage stage, boolean fullExport)
    {
        this.components = components;
        this.outputFile = outputFile;
        // The temp file sits beside the output with ".tmp" appended; export() renames it over the
        // output only after every step succeeds, so a failed export never leaves a half-written
        // SWC at the real path.
        this.tmpFile = new File(outputFile.getAbsolutePath() + ".tmp");
        this.multiple = components.size() > 1; // if there's more than one component
        this.doneAssets = new HashSet();
        this.referenceAssets = new HashSet();
        this.fullExport = fullExport; // is this the master swc 
        this.stage = stage;
        // These two writes change the caller's Stage; the exporter forces library output with
        // optimization off, whatever the caller configured.
        this.stage.optimize = false; // don't optimize for swfs
        this.stage.isLibrary = true; // set to export as a library
        
        ExtensionManager extensionManager = ServiceFactory.getExtensionManager();
        this.swfExt = extensionManager.getSwfExt();
        this.swdExt = extensionManager.getSwdExt(); 
    }

    /**
     * If on, faceless components are replaced by components with a symbol
     * so that the owning class gets pulled in
     */
    public void setFlashMXMode(boolean flashMX)
    {
        this.flashMXMode = flashMX;
    }
    
    public void setFlexMode(boolean flexMode)
    {
        this.flexMode = flexMode;
    }
    
    /**
     * Export the Icons
     */
    public void setExportIcons(boolean exportIcons)
    {
        this.exportIcons = exportIcons;
    }
    
    /**
     * Figure out the appropriate implementation name
     * if we are exporting just one swf, we use the name
     * of the component, otherwise we use the the name of 
     * the file (for debugging)
     */
    public String getImplName()
    {
        String name;
        // An empty component list is treated like a multi-component export, so it gets the shared
        // "Library" or "All" name rather than indexing into the empty list.
        if (multiple || components.size() == 0) // if there's more than one component
        {
            name = stage.isLibrary ? "Library" : "All";
        }
        else
        {
            name = ((Component)components.get(0)).getName(); // is implicit 
        }
        return name;
    }

    /**
     * Implement exporter
     */
    public void export() throws IOException, SwcExportException
    {
        Assert.testAssertion(components != null);
        Assert.testAssertion(outputFile != null);
        Assert.testAssertion(tmpFile != null);

        // We use multiple when flexMode is on so it shouldn't be on 
        // when in Flash MX mode.
        if (flashMXMode && multiple)
        {
            throw new SwcExportException(
                    "Multiple components can not be exported at the " +
                    "same time when in Flash MX compatibility mode.");
        }

        // The stream targets the temp file; entries are written in a fixed order: SWF (and SWD),
        // icons, catalog, then ASI files.
        ZipOutputStream zipStream = new ZipOutputStream(
                                            new BufferedOutputStream(
                                                new FileOutputStream(tmpFile)));
        // step 1: export SWF
        try
        {
            // note: the returned symbol table is not needed here.
            exportSwf(zipStream);

            // step 2: export icons
            if (exportIcons)
            {
                exportIcons(zipStream);
            }

            // step 3: export catalog.xml
            exportCatalog(zipStream);

            // step 4: export the ASI files
            exportAsiFiles(zipStream);

            // if all goes well, mark us as happy so we
            // know to do the rename below
            happy = true;
        }
        finally
        {
            // Closing happens before the rename so the zip central directory is written before the
            // file is moved. If an exception is already propagating, happy is false and no rename
            // is tried.
            if (zipStream != null)
            {
                zipStream.close();
            }

            // if all went well, rename the temp output
            // to the expected filename
            if (happy && !FileUtils.renameFile(tmpFile, outputFile))
            {
                // Thrown from the finally block, so this only happens on the success path; the
                // temp file is left in place when the rename fails.
                throw new SwcExportException("Unable to rename SWC from "
                    + tmpFile.getAbsolutePath() + " to " + outputFile.getAbsolutePath());
            }
        }
    }

    /**
     * Implement SWF export
     */
    private SymbolTable exportSwf(ZipOutputStream zipStream) 
                                            throws FileNotFoundException, IOException, SwcExportException
    {
        // implement SWF
        String localName = getImplName();
        OutputStream swdOutput = null;
        // The SWF entry is opened before the link so the linker output goes straight into the zip;
        // it is closed in the finally below even when linking throws.
        zipStream.putNextEntry(new ZipEntry(localName + this.swfExt));
        OutputStream swfOutput = zipStream;

        if (stage.debug)
        {
            // The debug output is buffered in memory because a zip entry can only be started after
            // the SWF entry is closed.
            swdOutput = new ByteArrayOutputStream(); // as we don't know size up-front
        }

        // make sure to preserve this before blowing it away!
        MessageHandler mh = MessageHandler.getThreadLocalMessageHandler(); 
 
        // nuke all warnings and regular errors, because we don't want the same error processed more than once.
        MessageHandler arrrr = new PirateHandler(mh, swdOutput, swfOutput); 
        // The previous handler is saved in mh and restored in the finally, so messages from later
        // steps go to the caller's handler again.
        MessageHandler.setThreadLocalMessageHandler(arrrr);
        try 
        {
            // if we are in flash mx mode, we need to remove all faceless components
            // first
            if (this.flashMXMode)
            {
                removeFaceless();
            }
            
            Linker linker = new Linker();
            Component[] clist = (Component[])components.toArray(new Component[components.size()]);
            // The mode passed to the linker is ExportLibrary for a full export and ExportSWO otherwise.
            boolean success = linker.export(clist, stage, fullExport ? Linker.ExportLibrary : Linker.ExportSWO);

            // A successful return is not enough; any error recorded by the temporary handler also
            // fails the export.
            if (!success || arrrr.errorsExist())
            {
                throw new SwcExportException("SWF link/export failed.");
            }

            // now make sure all components wanted to link except the master
            for (Iterator it = components.iterator(); it.hasNext(); )
            {
                Component c = (Component)it.next();
                String name = c.getSpriteName();
                // Components without a sprite are checked by their type name instead; if both are
                // null the component cannot be checked and is skipped.
                if (name == null && c.getType() != null)
                {
                    name = c.getType().getName(); // linkages don't exist for components which are internal
                }
                // A component that was asked for in this SWC but ended up as an external import
                // would make the SWC unusable, so the export is aborted.
                if (name != null && stage.output.needsExternal(name))
                {
                    throw new SwcExportException("Component " + c + " was marked for SWC export but was linked as an import!");
                }
            }
        }
        finally 
        {
            MessageHandler.setThreadLocalMessageHandler(mh);
            zipStream.closeEntry();
        }

        // if outputting debug
        if (swdOutput != null) 
        {
            byte[] arr = ((ByteArrayOutputStream)swdOutput).toByteArray();
            // An empty SWD buffer is not given its own entry, but write and closeEntry still run
            // on the stream below.
            if (arr.length > 0)
            {
                zipStream.putNextEntry(new ZipEntry(localName + ".swd"));                
            }
            try
            {
                zipStream.write(arr);
            }
            finally
            {
                zipStream.closeEntry();
            }
        }

        // once we are done, check if componentList changed. Iff multiple, it could have
        // grown to include all the symbols in a given swc (so we can still link to them)
        HashSet compNames = new HashSet();
        // The names collected here stop the same component from being appended twice in the loop
        // below.
        for (Iterator it = components.iterator(); it.hasNext(); )
        {
            Component c = (Component)it.next();
            compNames.add(c.getName());
        }

        // In a multiple export the component list grows here, so the catalog written later also
        // lists every loaded, public type that has a sprite. This mutates the caller's list.
        if (multiple)
        {
            for (Iterator definitions = stage.output.getDefinitionIterator(); definitions.hasNext(); )
            {
                Definition d = (Definition)definitions.next();
                // skip types which didn't get loaded and internal or implicit definitions.
                if (d.getLoader() != null && (d instanceof Type) && 
                    !d.isInternal() && 
                    !d.isImplicit())
                {
                    Type t = (Type)d;
                    Component c = d.getLoader().getComponent(t);
                    if (c != null && !compNames.contains(c.getName()) &&
                        c.getSprite() != null) // c.getSprite() for if component isn't inspectable no sprite exists
                    {
                        components.add(c);
                        compNames.add(c.getName());                 
                    }
                }
            }
        }
        return stage.output;
    }

    /**
     * Go through and if there are any faceless components, make
     * a new component with a symbol so that it will get linked.
     */
    private void removeFaceless()
    {
        // Components with a sprite are left alone; each faceless one is replaced at the same
        // index, so the list order is kept.
        for(int i=0; i<components.size(); i++)
        {
            Component component = (Component)components.get(i);
            if (component.getSpriteName() == null)
            {
                // The new sprite definition requires the class sprite, so linking the sprite drags
                // the class in with it.
                Definition d = component.getClassSprite();
                DefineSprite skin = new DefineSprite(component.getName());
                
                Definition spriteDef = new Definition(skin.name, null);
                spriteDef.addRequirement(d.getName());
                spriteDef.setTag(skin);
                spriteDef.setSynthetic(false);
                // The synthetic sprite must be in the stage symbol table before linking so the
                // linker can find it.
                stage.symtab.define(spriteDef);

                // The replacement component uses the sprite name as its name and sets the sprite
                // name explicitly; writeComponent in Flash MX mode insists both are equal.
                Component newComp = new Component("",
                                                  skin.name,
                                                  spriteDef,
                                                  component.getLoader().getNamespaceResolver());
                newComp.setSpriteName(skin.name);
                
                components.set(i, newComp);
            }
        }        
    }

    /**
     * handle icon export. If a component has no icon, the first
     * IconFile metadata on its type is set as the icon for the component
     */
    private void exportIcons(ZipOutputStream zipStream) throws IOException, SwcExportException
    {
        // Icons are keyed by file name so two components sharing one icon write it to the zip only
        // once; a second zip entry with the same name would fail.
        HashSet iconNames = new HashSet();
        for (Iterator it = components.iterator(); it.hasNext(); )
        {
            Component component = (Component)it.next();
            String iconName = component.getIconName();
            byte[] icon = component.getIcon();
            // An icon is looked up only when the component has no icon name; a component with a
            // name but no bytes is skipped.
            if (iconName == null || icon == null)
            {
                if (component.getIconName() == null)
                {
                    Type type = component.getType();
                    if (type != null)
                    {
                        // Only the first IconFile attribute is used; its first parameter is the
                        // path resolved through the thread's path resolver.
                        for (Iterator attrIter = type.attributes(); 
                                    attrIter.hasNext(); )
                        {
                            CustomAttribute md = (CustomAttribute)attrIter.next();
                            if (md.getName().equals("IconFile"))
                            {
                                iconName = md.getParameter(0);
                                PathResolver resolver = PathResolver.getThreadLocalPathResolver();
                                File iconFile = resolver.resolveFile(iconName, true);
                                if (iconFile == null)
                                {
                                    throw new SwcExportException("Could not find IconFile '"
                                                                 + iconName
                                                                 + "' referenced in "
                                                                 + component.getName());
                                }
                                Catalog.setIcon(iconName, new FileInputStream(iconFile), component);
                                icon = component.getIcon();
                                break;
                            }
                        }
                    }
                }
            }

            // Nothing is written unless both the name and the bytes exist.
            if (iconName != null && icon != null && !iconNames.contains(iconName))
            {
                zipStream.putNextEntry(new ZipEntry(iconName));
                OutputStream ios = zipStream;
                try
                {
                    ios.write(icon);
                }
                finally
                {
                    ios.flush();
                    zipStream.closeEntry();
                }
                iconNames.add(iconName);
            }
        }
    }

    /**
     * export the catalog to the local directory
     * @param zipStream A stream object to which we write classes/SWF data
     */
    private void exportCatalog(ZipOutputStream zipStream) throws IOException, SwcExportException
    {
        zipStream.putNextEntry(new ZipEntry("catalog.xml"));

        // The catalog is written as UTF-8 through a writer that wraps the zip stream; flushing,
        // not closing, it keeps the zip stream usable.
        OutputStreamWriter cStream = new OutputStreamWriter(
                zipStream,
                "UTF8");
        try
        {
            cStream.write("<?xml version=\"1.0\" encoding =\"utf-8\"?>" + ls);
            cStream.write("<componentPackage xmlns=\"http://www.macromedia.com/flash/swccatalog/7\"");
                
            // An empty component list is only valid in Flex mode; then the package element carries
            // the implementation and debug file names itself.
            if (components.size() == 0) 
            {
                // This is a catalog for a library.swc
                
                Assert.testAssertion(flexMode);
                
                // This is the case when exporting a swc for use as framework assets.
                // In this case we need to put the name of the swf on the 
                // componentPackage element.
                cStream.write(" implementation=\"" + getImplName() + this.swfExt + "\"");        
                if (stage.debug)
                {
                    cStream.write(" debugFile=\"" + getImplName() + this.swdExt + "\"");
                }
            }
            cStream.write(">" + ls);

            // output all components - this goes over components in the order of the list
            // which is passed into exportCatalog
            for (Iterator it = components.iterator(); it.hasNext(); )
            {
                Component c = (Component)it.next();
                writeComponent(cStream, c);
            }

            // now export reference assets
            if (referenceAssets.size() > 0)
            {
                cStream.write("<referenceAssets>" + ls);
                for (Iterator iterator = referenceAssets.iterator(); iterator.hasNext(); )
                {
                    String symbol = (String)iterator.next();
                    writeAsset(cStream, symbol, false);
                }
                cStream.write("</referenceAssets>" + ls);
            }
            
            // now go through stage.output and export all symbols which we haven't done yet
            // NOTE: shouldn't be needing this (or shouldn't be producing all these
            // reference symbols somehow)
            if (!flashMXMode)
            {
                // Every remaining symbol in the output is listed once; doneAssets is filled by
                // writeComponent and writeAsset so nothing written above repeats.
                for (Iterator nameIt = stage.output.getNameIterator(); nameIt.hasNext(); )
                {
                    String symbol = (String)nameIt.next();
                    // Check for and skip anything we've already done.
                    if (!doneAssets.contains(symbol))
                    {
                        // false indicates we do not want to check for reference
                        writeAsset(cStream, symbol, false);
                    }
                }
            }

            // output component package.
            cStream.write("</componentPackage>" + ls);
        }
        finally
        {
            cStream.flush();
            // Close entry or any subsequent writes to the zip stream will cause an exception.
            zipStream.closeEntry();
        }
    }
    
    private void exportAsiFiles(ZipOutputStream zipStream) throws IOException
    {
        String fileStr;
        OutputStreamWriter aStream;
            
        // now create all the ASIs who are explicitly referenced by a definition
        // the .asi files that are written to the zip are written in according to
        // their fully qualified name in the most basic style possible.
        for (Iterator it = stage.output.getDefinitionIterator(); it.hasNext(); )
        {
            // Every non-internal type in the output gets one .asi entry named by its class name.
            // Two types with the same class name would give duplicate entry names.
            Definition d = (Definition)it.next();
            // check for and skip anything created by the compiler (__FLPD) and internal objects.
            if ((d instanceof Type) && !d.isInternal())
            {
                Type type = (Type)d;
                fileStr = type.getClassName() + ".asi";
                zipStream.putNextEntry(new ZipEntry(fileStr));

                aStream = new OutputStreamWriter(
                    zipStream,
                    "UTF8");
                try
                {
                    writeAsiClass(type, aStream);
                }
                finally
                {
                    aStream.flush();
                    // Close entry or any subsequent writes to the zip stream will cause an exception.
                    zipStream.closeEntry();
                }
            }
        }
        return;
    }
    
    /**
     * Write out a component to the catalog file
     * @param stream A stream object to which we write component data
     * @param c Component to be written out
     */
    private void writeComponent(OutputStreamWriter stream, Component c) throws  
                                                                    IOException, SwcExportException
    {
        // Make sure this component is not reserved for internal compiler use. In that case,
        // we want to skip the writing of the component entry into the catalog.
        Type type = c.getType();
        // Internal and implicit types produce no catalog entry at all, so the ASI and asset
        // entries for them are also left out.
        if (type != null && (type.isInternal() || type.isImplicit()))
        {
            return;
        }
        
        stream.write("<component id=\"" + c.getName() + "\"");

        if (c.getClassName() != null)
        {
            stream.write(" class=\"" + c.getClassName() + "\"");
        }
        
        if (type != null)
        {
            CustomAttribute attr = type.getComponentMetadata();
            if (attr != null)
            {
                for (int i=0; i < attr.getNumParameters(); i++)
                {
                    // Unnamed [Component] parameters are dropped; named ones become attributes on
                    // the component element.
                    String name = attr.getParameterName(i);
                    if (name != null)
                    {
                        // These names are used inside the swc export code and 
                        // can not be overridden.
                        if (name.equals("id")
                            ||name.equals("class")
                            ||name.equals("implementation")
                            ||name.equals("debugFile")
                            ||name.equals("symbol")
                            ||name.equals("noSymbol")
                            ||name.equals("location")
                            ||name.equals("modified")
                            ||name.equals("iconFile")
                            ||name.equals("timestamp")
                            )
                        {
                            throw new SwcExportException("Reserved word '" + name +
                                "' found in [Component] metadata for class " + type.getClassName() +
                                ".");
                        }
                        
                        String value = attr.getParameter(i);
                        if (value != null)
                        {
                            stream.write(" " + name + "=\"" + value + "\"");
                        }
                    }
                }
            }
        }

        String name = c.getName(); // series of hacks to allow __FLPD components to be output into the
                                   // swc in such a way that there's a clear association back to a class
                                   // so the linker will include symbol AND class

        String spriteName = c.getSpriteName();
        if (spriteName == null)
        {
            if (flashMXMode)
            {
                throw new SwcExportException(
                        "Could not find a sprite for faceless component " + c.getName() +
                        " when in Flash MX compatibility mode.");                
            }
            stream.write(" " + "noSymbol=\"true\"");
        }
        else
        {
            // Marked done so exportCatalog does not list this sprite a second time.
            doneAssets.add(spriteName); // we've done this now!

            // The symbol attribute is written only when the sprite name differs from the component
            // id.
            if (!spriteName.equals(name))
            {
                if (flashMXMode)
                {
                    throw new SwcExportException(
                        "The sprite name, " + spriteName + ", must be the same as the component name, " +
                        name + ", when in Flash MX compatibility mode.");                
                }
                name = spriteName;
                stream.write(" symbol=\"" + name + "\"");
            }
        }

        // Falls back to the class sprite for the modified stamp; if both are null the getVersion
        // call below fails.
        Definition def = c.getSprite();
        if (def == null)
        {
            def = c.getClassSprite();
        }
        String implName = getImplName();
        stream.write(" implementation=\"" + implName + swfExt + "\"");

        if (stage.debug)
        {
            stream.write(" debugFile=\"" + implName + swdExt + "\"");
        }

        if (c.getClassName() != null)
        {
            stream.write(" src=\"" + c.getClassName() + ".asi" + "\"");
        }

        // add in iconfile if there is one
        if (c.getIconName() != null)
        {
            stream.write(" iconFile=\"" + c.getIconName() + "\"");
        }

        // add in binding info if in multiple-swc-based world
        if (!fullExport && type != null && !type.isSynthetic())  // leave off if not in multiple swc world
        {
            // Location and timestamp are left off when the type comes from this same output file.
            if (!type.getLocation().equals(outputFile.getAbsolutePath()))
            {
                stream.write(" location=\"" + type.getLocation() + "\"");
                stream.write(" timestamp=\"" + type.getLocationTime() + "\"");
            }
        }

        // last but not least, put modification date
        stream.write(" modified=\"" + def.getVersion() + "\">" + ls);


        // The movie bounds are fixed at 0 to 500 on both axes for every component.
        stream.write("<movieBounds xmin=\"0\" xmax=\"500\" ymin=\"0\" ymax=\"500\" />" + ls);

        // add requires,excludes
        writeDependencies(c.getSprite() != null ? c.getSprite() : c.getClassSprite(), stream);

        // recurse all classes and output directly into our catalogStream
        if (!flexMode && type != null)
        {
            HashSet requirements = new HashSet();
            // In Flex mode class descriptions are left out of the catalog.
            writeClass(type.getName(), stream, requirements, true);
        }
        
        // write out all the SWF assets for this component,
        SymbolTable localDefs = new SymbolTable();
        Linker depLinker = new Linker(); /* helper for resolving imports */
        if (c.getClassSprite() != null)
        {
           /* if there's a class sprite -- and there's always supposed to be one! */
            depLinker.resolve(c.getClassSprite().getName(), stage.output, null, false, localDefs);
        }
        if (c.getSpriteName() != null)
        {
            // we still need to do this, in case it got hosed above...
            depLinker.resolve(c.getSpriteName(), stage.output, null, false, localDefs);
        }

        // for each symbol in the symbol table for this component, write it -- if 
        // there is a declared dependency on it already, that will be caught within
        // assetWrite and ignored there
        for (Iterator it = localDefs.getNameIterator(); it.hasNext(); )
        {
            String symbol = (String)it.next();
            writeAsset(stream, symbol, true);
        }

        // write all the external assets that we use
        for (Iterator it = localDefs.getExternalIterator(); it.hasNext(); )
        {
            String symbol = (String)it.next();
            writeAsset(stream, symbol, false);
        }
        
        Map includes = c.getType() != null ? c.getType().getIncludes() : null;
        // Write out the names and timestamps of all the files that were referenced.
        if (!fullExport && includes != null) 
        {
            for (Iterator entries = includes.entrySet().iterator(); entries.hasNext();)
            {
                Map.Entry entry = (Map.Entry)entries.next();
                String path = (String)entry.getKey();
                Long ts = (Long)entry.getValue();
                stream.write("<fileInclude path=\"" + path + "\" timestamp=\"" + ts + "\"/>");
            }
        }
                    
        // close it off
        stream.write("</component>" + ls);
    }

    /**
     * For any given class, write out the classes above it
     * until we hit object.
     * @param classSymbolName Fully qualified classname for us to be written.
     * @param catalog A stream object writing to the catalog.
     * @param requirements Stores requirements that we have seen so far to avoid
     *                     writing the same class multiple times.
     * @param firstTime The initial condition.
     */
    private void writeClass(String classSymbolName, OutputStreamWriter catalog, Set requirements, boolean firstTime) throws IOException
    {
        // The first call always writes; recursion to super types only continues for a full export,
        // and then each class is written once per component.
        if (firstTime ||
            (fullExport && !requirements.contains(classSymbolName)))
        {
            requirements.add(classSymbolName);
            
            Definition d = stage.loader.findDefinition(classSymbolName);
                        
            // d is checked again below because the assertion may be disabled.
            Assert.testAssertion(d != null); // otherwise, we wouldn't have found it above!
            if (d != null && !d.isInternal() && (d instanceof Type))
            {
                Type t = (Type)d;
                // The XML for a class is cached across components so each class is built only once
                // per export.
                String clsStr = (String)classes.get(t.getClassName());
                if (clsStr == null)
                {
                    Writer sw = new StringWriter();
                    sw.write("<class id=\"" + t.getClassName() + "\">" + ls);
                
                    // at this point, classes have only attributes and properties
                    // so we dump these assets directly...
                    Iterator iter = t.attributes();
                    while (iter.hasNext())
                    {               
                        CustomAttribute data = (CustomAttribute)iter.next();
                        // Style, Event and Effect attributes are written under the matching
                        // property by writeProperty, not on the class.
                        if (!"Style".equals(data.getName()) && 
                            !"Event".equals(data.getName()) &&
                            !"Effect".equals(data.getName()))
                        {    
                            // Don't write Style, Event, Effect metadata because they should
                            // be handled under properties (and this inserted a cr/lf)
                            writeMetaData(data, null, sw);
                        }
                    }

                    iter = t.asiProperties();
                    while (iter.hasNext())
                    {
                        Property prop = (Property)iter.next();
                        writeProperty(t, prop, sw);
                    }
                    
                    iter = t.ownProperties();
                    while (iter.hasNext())
                    {
                        Property prop = (Property)iter.next();
                        writeProperty(t, prop, sw);
                    }

                    iter = t.functions();
                    while (iter.hasNext())
                    {
                        Function func = (Function)iter.next();
                        // Functions that belong to a getter or setter are written by the getter
                        // and setter loops below instead.
                        if (func.isInspectable() &&
                            t.getGetter(func.getName()) == null &&
                            t.getSetter(func.getName()) == null)
                        {
                            writeMethod(sw, func);
                        }
                    }
                    
                    // Get the functions that are part of the get/set property combo.
                    iter = t.getters();
                    while (iter.hasNext())
                    {
                       Function func = (Function)iter.next();
                       if (func.isInspectable())
                       {
                            writeMethod(sw, func);
                       }
                    }
                    
                    // Get the setters that don't have a sibling getter.
                    iter = t.setters();
                    while (iter.hasNext())
                    {               
                       Function func = (Function)iter.next();
                       // A setter is skipped only when its getter is inspectable, because that
                       // getter was already written.
                       Function sameGetter = t.getGetter(func.getName());
                       if (func.isInspectable() &&
                            (sameGetter == null || !sameGetter.isInspectable()))
                       {
                            writeMethod(sw, func);
                       }
                    }
                     
                    sw.write("</class>" + ls);
                    clsStr = sw.toString();
                    classes.put(t.getClassName(), clsStr);
                    catalog.write(clsStr);
                }
                else
                {
                    // if we have already done this class, just append it again.
                    catalog.write(clsStr);
                }

                // recurse to the super type
                Type superType = t.getSuperType();
                if (superType != null)
                {
                    writeClass(superType.getName(), catalog, requirements, false);
                }
            }
            // don't bother with anything else... functions don't have class name.
        }
    }

    /**
     * Write out an asset (library symbol)
     * @param catalog A stream object to which we write asset data
     * @param symbol Symbol name for the asset in question
     * @param writeReference If we are an external asset, should be possibly
     *                       write it out as a reference
     */
    private void writeAsset(OutputStreamWriter catalog, String symbol, boolean writeReference) throws IOException
    {
        // Keep a list so we know what we've done
        doneAssets.add(symbol);
        
        // Check for and skip compiler created anonymous classes.
        if (symbol.startsWith("__anonymous"))
        {
            return;
        }
        
        // Check if asset should be excluded from the catalog file.
        Definition d = stage.output.find(symbol);
        
        if (d != null && (d.isInternal() || d.isImplicit()))
        {
            return;
        }
        
        // Write the asset
        catalog.write("<asset id=\"" + symbol + "\"");
        
        // In a multiple export, assets owned by a component are only referenced here and gathered
        // into the referenceAssets block.
        if (multiple && writeReference)
        {
            
            catalog.write(" reference=\"true\" />" + ls); 
            
            // update our list state to note this asset
            referenceAssets.add(symbol);
            
            return;
        }
        
        // External assets are listed without dependencies; the asset lives in another SWC.
        if (stage.output.needsExternal(symbol))
        {
            catalog.write(" external=\"true\" />" + ls);
            return;
        }

        // if we get here, we should be able to find the symbol.
        Assert.testAssertion(d != null, symbol + " does not exist");

        // Now we write out a reference to the ASI files so that the IDEs
        // can read them inside the SWC
        if (d instanceof Type)
        {
            Type t = (Type)d;
            catalog.write(" src=\"" + t.getClassName() + ".asi" + "\"");
        }
        
        // add in binding info if in multiple-swc-based world
        if (!fullExport && !d.isSynthetic() && !d.getLocation().equals(outputFile.getAbsolutePath()))
        {
            catalog.write(" location=\"" + d.getLocation() + "\"");
            catalog.write(" timestamp=\"" + d.getLocationTime() + "\"");
        }
        
        catalog.write(" modified=\"" + d.getVersion() + "\">" + ls);

        writeDependencies(d, catalog);
        
        catalog.write("</asset>" + ls);
    }

    /**
     * Check this symbols for which we need dependencies... if
     * this is an asset that is in ourself, we can just omit
     * the depencency because we always include ourselves
     */
    private boolean doDep(String symbol)
    {
        // External symbols always get a dependency entry, even if no definition is found locally.
        if (stage.output.needsExternal(symbol))
            return true;

        // Check for and skip compiler created anonymous classes.
        if (symbol.startsWith("__anonymous"))
        {
            return false;
        }

        Definition d = stage.output.find(symbol);
        return (d != null && !d.isInternal() && !d.isImplicit());
    }

    /**
     * Export the dependencies for the given defintion
     * @param d A Defintion object which dependencies we are to write.
     * @param catalog A stream object where dependencies are to be written.
     */
    private void writeDependencies(Definition d, OutputStreamWriter catalog) throws IOException
    {
        // write out imports first
        for (Iterator imps = d.getImportIterator(); imps.hasNext(); )
        {
            String imp = (String)imps.next();
            if (doDep(imp))
            {
                catalog.write("  <include id=\"" + imp + "\" />" + ls);
            }
        }

        // write out requirements next
        for (Iterator reqs = d.getRequirementIterator(); reqs.hasNext(); )
        {
            String req = (String)reqs.next();
            if (doDep(req))
            {
                catalog.write("  <exportAfter id=\"" + req + "\" />" + ls);                    
            }
        }

        // output the references next
        if (flashMXMode)
        {
            return;
        }
        for (Iterator refs = d.getReferenceIterator(); refs.hasNext(); )
        {
            String ref = (String)refs.next();
            if (doDep(ref))
            {
                if (flashMXMode)
                {
                    catalog.write("  <include id=\"" + ref + "\" />" + ls); 
                }
                else
                {
                    catalog.write("  <reference id=\"" + ref + "\" />" + ls);
                }
            }
        }
    }

    /**
     * Write out inspectable property definitions for use with the property inspector
     * @param t The Type on which the property is defined
     * @param prop A Property which is to be written
     * @param catalog A stream object to which we write asset data
     */
    private void writeProperty(Type t, Property prop, Writer catalog) throws IOException
    {
        boolean isStyle = false;
        for (Iterator attrIter = t.attributes(); attrIter.hasNext(); )
        {
            CustomAttribute attribute = (CustomAttribute)attrIter.next();
            // A class attribute whose "name" parameter equals this property is written in place of
            // the property itself, and only the first match is used.
            if (prop.getName().equals(attribute.getParameter("name")))
            {
                // Class attributes naming this property (such as Style and Event)
                // are written as secondary attributes onto the property.
                isStyle = true;
                catalog.write("  <" + attribute.getName() + " ");
                for (Iterator nameIter = attribute.getParameterNames().iterator(),
                     valueIter=attribute.getParameterValues().iterator(); nameIter.hasNext(); )
                {
                    String n = (String)nameIter.next();
                    String v = (String)valueIter.next();
                    catalog.write(n + "=\"" + v + "\" ");
                }   
                catalog.write("/>" + ls);
                break;
            }
        }
        
        if (!isStyle)
        {
            String clsName = prop.getTypeName();
            
            // Special case handling for properties of type Effect and Event.
            if ("Effect".equals(clsName) || "Event".equals(clsName))
            {
                catalog.write("  <" + clsName + " " +
                                 "param1=\"" + prop.getName() + "\"" + " " + 
                              "/>" + ls);
           }
           // This check will write out properties that are not get/set 
           // props and have Inspectable or other metadata.
           else if (!prop.isGetterOrSetter() && 
                 (prop.isInspectable() || prop.attributes().hasNext()))
            {
                Iterator iter = prop.attributes();

                // A property whose type did not resolve is written with its declared type name.
                String type = prop.getType() != null ? prop.getType().getClassName() : clsName;
                
                catalog.write("  <property " + 
                                "id=\"" + prop.getName() + "\" " + 
                                "type=\"" + type + "\">" + ls);

                iter = prop.attributes();
                // The default value is only added by writeMetaData to Inspectable attributes.
                String defaultValue = prop.getDefaultValue();
                
                while (iter.hasNext())
                {
                    CustomAttribute data = (CustomAttribute)iter.next();
                    writeMetaData(data, defaultValue, catalog);
                }

                catalog.write("  </property>" + ls);
            }
        }
    }
    
    /**
     * Write out inspectable method definitions for use with the property inspector
     */
    private void writeMethod(Writer catalog, Function func) throws IOException
    {
        catalog.write("  <method id=\"" + func.getName() + "\"");
        
        if (func.getReturnType() != null)
        {
            catalog.write(" returnType=\"" + func.getReturnType() + "\"");
        }
        
        catalog.write(" >" + ls);

        Iterator iter = func.arguments();
        
        // Write all the parameters of this method.
        int i = 0;
        while (iter.hasNext())
        {
            // Counts from 1, so an unnamed first argument becomes "param1".
            i++;
            TypedArgument attr = (TypedArgument)iter.next();
            catalog.write("    <param id=\"");
            if (attr.name != null)
                catalog.write(attr.name);
            else
                catalog.write("param" + i); // no name for this param
            catalog.write("\"");
            
            if (attr.type != null)
                catalog.write(" type=\"" + attr.type + "\"");
                
            catalog.write("/>" + ls);
        }
        
        iter = func.attributes();
        
        // Write the metadata on the method.
        while (iter.hasNext())
        {
            CustomAttribute data = (CustomAttribute)iter.next();
            writeMetaData(data, null, catalog);
        }
                
        catalog.write("  </method>" + ls);
    }
    
    private void writeMetaData(CustomAttribute data, 
                               String defaultValue, 
                               Writer catalog) throws IOException
    {
        catalog.write("    <" + data.getName() + " ");
        
        // This gets turned off if the defaultValue parameter is set in the
        // named parameters.
        boolean needsDefaultValue = ((defaultValue != null) && 
                                     (data.getName().equals("Inspectable")));
          
        // Unnamed parameters are numbered from 1 in their own sequence, independent of named ones:
        // for (a, name=b, c) the unnamed ones become param1 and param2.
        int param = 1;                     
        for (Iterator nameIter = data.getParameterNames().iterator(),  
            valueIter = data.getParameterValues().iterator(); nameIter.hasNext(); )
       {
           String name = (String)nameIter.next();
           String value = (String)valueIter.next();

           // Check if the defaultValue was set in the names parameters.
           if (needsDefaultValue && ("defaultValue".equals(name)))
           {
               needsDefaultValue = false;
           }

           // Change undefined names to be parameter numbers.
           if (name == null)
           {
               name = "param" + param++;
           }

           catalog.write(name + "=\"" + value + "\" ");
       }

       // Add the property's default value if it wasn't among the named parameters.
       if (needsDefaultValue)
       {
           catalog.write("defaultValue=\"" + defaultValue + "\" ");
       }

       catalog.write(" />" + ls);
    }

    /**
     * The platform line separator is used, so catalog and ASI line endings depend on the machine
     * running the export.
     */
    private static String ls = System.getProperty("line.separator");
    private void writeAsiClass(Type t, OutputStreamWriter asi) throws IOException
    {
        Assert.testAssertion(t != null);
        
        // Types read from an existing SWC already hold their ASI text, which is copied as is; a
        // null text gives an empty entry.
        if (t instanceof SwcType)
        {
            SwcType type = (SwcType)t;
            String intr = type.getIntrinsics();
            // if we have intrinsics, write them now!
            if (intr != null)
            {
                asi.write(intr);
            }
            return; // nothing more to do - it's already all written out...
        }
        
        // This will write out the class metadata, the but the style, event, effect 
        // metadata will be handled under the properties.
        for (Iterator iter = t.attributes(); iter.hasNext(); )
        {
           CustomAttribute data = (CustomAttribute)iter.next();
           if (!"Style".equals(data.getName()) && 
               !"Event".equals(data.getName()) &&
               !"Effect".equals(data.getName()))
           {
               writeAsiMetaData(data, null, asi, false);
           }
        }
       
        ArrayList properties = new ArrayList();

        for (Iterator iter = t.asiProperties(); iter.hasNext(); )
        {
            Property prop = (Property)iter.next();
            // asiProperty writes attribute-linked properties at once and collects plain ones to be
            // declared inside the class body.
            asiProperty(t, prop, asi, properties);
        }

        for (Iterator iter = t.ownProperties(); iter.hasNext(); )
        {
            Property prop = (Property)iter.next();
            asiProperty(t, prop, asi, properties);
        }

        if (t.isInterface())
        {
            asi.write("interface ");
        }
        else
        {
            if (t.isDynamic())
            {
                asi.write("dynamic ");
            }
            asi.write("intrinsic class ");
        }

        asi.write(t.getClassName());
        Type superType = t.getSuperType();
        if (superType != null)
        {
            String superName = superType.getClassName();
            // Don't write the object class as the base class of an interface for now.
            if (!t.isInterface() || !"Object".equals(superName))
            {
                asi.write(" extends " + superName);
            }
        }
        
        List interfaces = t.getInterfaces();
        int length = interfaces != null ? interfaces.size() : 0;
        if (length > 0)
        {
            asi.write(" implements ");
        }
        
        for (int i =0; i < length; i ++)
        {
            asi.write((String)interfaces.get(i));
            if (i != (length - 1))
            {
                // not the last interface so tack on a comma.  
                asi.write(",");
            }
        }

        asi.write(ls + "{" + ls);

        for (int i=0; i < properties.size(); i++)
        {
            Property property = (Property)properties.get(i);
            
            for (Iterator attrIter = property.attributes(); attrIter.hasNext();)
            {
                CustomAttribute data = (CustomAttribute)attrIter.next();
    
                writeAsiMetaData(data, property.getDefaultValue(), asi, true);
            }
            if (property.isPublic())
            {
                asi.write("    public ");
            }
            else
            {
                asi.write("    private ");
            }
            if (property.isStatic())
            {
                asi.write("static ");
            }
            asi.write("var " + property.getName());
            // Property can have the type declared but the type not be resolved.
            if (property.isTypeDeclared() && (property.getType() != null))
            {
                asi.write(":" + property.getType().getClassName());
            }
            asi.write(";" + ls);
        }
        
        for (Iterator iter = t.functions(); iter.hasNext(); )
        {
            Function func = (Function)iter.next();
            // Functions that are a getter or setter are written only by the setter and getter
            // loops below, with the set and get prefix.
            if ((t.getGetter(func.getName()) == null) &&
                (t.getSetter(func.getName()) == null))
            {
                writeAsiMethod(asi, t.getClassName(), func, "");
            }
        }

        for (Iterator iter = t.setters(); iter.hasNext(); )
        {
            Function func = (Function)iter.next();
            writeAsiMethod(asi, t.getClassName(), func, "set ");
        }
        
        for (Iterator iter = t.getters(); iter.hasNext(); )
        {
            Function func = (Function)iter.next();
            writeAsiMethod(asi, t.getClassName(), func, "get ");
        }

        asi.write("};" + ls);
    }

    private void asiProperty(Type t, Property prop, OutputStreamWriter asi, ArrayList properties) throws IOException
    {
        boolean isStyle = false;
        for (Iterator attrIter = t.attributes(); attrIter.hasNext(); )
        {
            CustomAttribute attribute = (CustomAttribute)attrIter.next();
            if (prop.getName().equals(attribute.getParameter("name")))
            {
                // Class attributes naming this property (such as Style and Event)
                // are written as secondary attributes onto the property.
                isStyle = true;
                asi.write("[" + attribute.getName() + "(");
                for (Iterator nameIter = attribute.getParameterNames().iterator(),
                     valueIter=attribute.getParameterValues().iterator(); nameIter.hasNext(); )
                {
                    String n = (String)nameIter.next();
                    String v = (String)valueIter.next();
                    asi.write(n + "=\"" + v + "\"");
                    if (nameIter.hasNext())
                    {
                        asi.write(",");
                    }
                }   
                asi.write(")]" + ls);
                break;
            }
        }
        
        if (!isStyle)
        {
            // Unlike writeProperty this uses the resolved type, so a property whose type did not
            // resolve is treated as a plain property.
            String clsName = prop.getType() != null ? prop.getType().getClassName() : null;

            // Special case handling for properties of type Effect and Event.
            if ("Effect".equals(clsName) || "Event".equals(clsName))
            {
                asi.write("[" + clsName + "(\"" +
                              prop.getName() + "\")]" + ls);
            }
            else if (!prop.isGetterOrSetter())
            {
                properties.add(prop);
            }
        }
    }    
        
    private void writeAsiMethod(OutputStreamWriter asi, String className, Function func, String type) throws IOException
    {
        for (Iterator iter = func.attributes(); iter.hasNext(); )
        {
            CustomAttribute data = (CustomAttribute)iter.next();
            
            writeAsiMetaData(data, null, asi, true);
        }
        
        if (func.isPublic())
        {
            asi.write("    public ");
        }
        else
        {
            asi.write("    private ");
        }
        if (func.isStatic())
        {
            asi.write("static ");
        }
        asi.write("function " + type + func.getName() + "(");
        
        int i= 0;
        for (Iterator iter = func.arguments(); iter.hasNext(); )
        {
            // Counted before the name check so unnamed arguments are numbered by position: the
            // second argument becomes "param2".
            i++; // for if name is null we can force it to be param1...
            TypedArgument attr = (TypedArgument)iter.next();

            if (attr.name != null)
            {
                asi.write(attr.name);
            }
            else
            {
                asi.write("param" + i); // no name for this param
            }

            if (attr.type != null && !attr.type.equals(""))
            {
                asi.write(":" + attr.type);
            }

            if (iter.hasNext())
            {
                asi.write(", ");
            }
        }
        
        asi.write(")");
        
        // If this is a constructor then we don't write out the return type.
        if (func.getReturnType() != null &&
            !className.equals(func.getName()) &&
            !className.endsWith("." + func.getName()))
            asi.write(":" + func.getReturnType());
            
        asi.write(";" + ls);
    }

    private void writeAsiMetaData(CustomAttribute data, 
                                  String defaultValue, 
                                  OutputStreamWriter asi,
                                  boolean methodMeta) throws IOException
    {
        // This gets turned off if the defaultValue parameter is set in the
        // named parameters.
        boolean needsDefaultValue = ((defaultValue != null) && 
                                     (data.getName().equals("Inspectable")));
                                     
        // Indent the meta data if writing methodMeta because the method 
        // declaration is indented and the metadata looks good there.                                     
        if (methodMeta)                                     
            asi.write("    ");                

        asi.write("[" + data.getName() + "(");

        for (Iterator nameIter = data.getParameterNames().iterator(),
            valueIter=data.getParameterValues().iterator(); nameIter.hasNext(); )
        {
           String name = (String)nameIter.next();
           String value = (String)valueIter.next();
           
           // Check if the defaultValue was set in the names parameters.
           if (needsDefaultValue && ("defaultValue".equals(name)))
           {
               needsDefaultValue = false;
           }

           if (name != null)
               asi.write(name + "=");
               
           asi.write("\"" + value + "\"");

           // The comma is also written when a default value will still be appended, so the list
           // stays comma separated.
           if (nameIter.hasNext() || needsDefaultValue)
           {
               asi.write(",");
           }
        }   

       // Add the property's default value if it wasn't among the named parameters.
       if (needsDefaultValue)
       {
           asi.write("defaultValue=\"" + defaultValue + "\" ");
       }
       
        asi.write(")] ");
    }
}
