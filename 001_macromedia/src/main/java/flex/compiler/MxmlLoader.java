/*
 * Loads MXML component source files for the compiler. It resolves a class name to a parsed
 * document, compiles that document through a fixed series of visitors into a component, and
 * exposes it to ActionScript compilation as a synthetic ASFile. Parsed documents are cached per
 * class name in one map that every entry point reads. A set of class names still being parsed
 * detects two MXML files that reference each other. Each parse or compile switches the
 * thread-local path resolver to the MXML file's directory, restores it in a finally block, and
 * then calls checkErrors for that class.
 */
package flex.compiler;

import flex.compiler.parser.ASFile;
import flex.compiler.parser.MxmlComponent;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.MxmlParser;
import flex.compiler.reflect.CompileErrorException;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Type;
import flex.server.j2ee.remote.RemoteObjectVisitor;
import flex.util.PathResolver;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

import macromedia.css.StyleSheet;
import macromedia.util.Assert;
import macromedia.util.Trace;

public class MxmlLoader extends CachedComponentLoader {

    /**
     * One filter instance shared by every loader and returned by getFilenameFilter.
     */
    private static final FilenameFilter filenameFilter = new MxmlFilenameFilter();
    
    /** Extension for mxml component files. */
    final static String MXML_EXTENSION = ".mxml";

    private final MxmlManager manager;
    private final String[] approot;
    private final StyleSheet globalStyleSheet = new StyleSheet();
    /**
     * Class names whose parse is in progress, used by loadComponentType to turn a re-entrant
     * request for the same name into a CyclicalReferenceException.
     */
    private final HashSet loading;
    private final Stage stage;

    // parsed documents by class name; a null entry marks a failed parse
    private final HashMap documents = new HashMap();
    
    /**
     * When the stage names a global CSS URL, the style sheet is parsed once here and the same
     * StyleSheet is handed to every MxmlParser this loader creates.
     */
    MxmlLoader(Stage stage, MxmlManager manager, String[] approot, CompilerPackageManager loader){
        super(stage, loader);
        this.manager = manager;
        this.stage = stage;
        this.approot = approot;
        loading = new HashSet();

        // parse the global style sheet if one is configured
        if (stage.globalCssUrl != null) {
            OutputHandler outputHandler = new ConsoleOutputHandler();
            globalStyleSheet.parse(stage.globalCssUrl, outputHandler, manager.getFontManager());
        }

    }

    /**
     * Returns the ASFile of an already cached document, or parses the source first. A key mapped
     * to null marks a failed parse, so null is returned without retrying. A cached document whose
     * asfile is still null is treated as a cycle.
     */
    protected final ASFile source2ASFile(File sourceFile, String className, boolean sourceOnly){

        ASFile result = null;

        if(documents.containsKey(className))
        {
            MxmlDocument doc = (MxmlDocument)(documents.get(className));
            if(doc != null)
            {
                if (doc.asfile == null)  // cyclical dependency 
                {
                    throw new CyclicalReferenceException
                        ("Cyclical reference to class " + className +
                         ".  Accessed from ActionScript while being parsed.");
                }
                
                result = doc.asfile;
            }
        }
        else
        {
            String uri = null;
            if (getNamespaceResolver() != null)
            {
                uri = getNamespaceResolver().getUri(className);
            }

            // This parses and caches the document as a side effect; the ASFile is then read back
            // from the documents map.
            Type t = loadComponentType(className,uri,sourceFile);

            // check for a mxml component and use it as an AS file
            if (t != null)
            {                
                MxmlDocument doc = (MxmlDocument)(documents.get(className));
                if (doc != null)
                    result = doc.asfile;             
            }
        }
        
        return result;
    }

    /**
     * Lookup order: a component already loaded in this thread, then a cached compiled file beside
     * the source, then a fresh parse through loadComponentType. A null class name or a false
     * getClassName result returns null.
     */
    public Type getType(String uri, String localName){

        String className = getNamespaceResolver().getClassName(uri, localName);
        if ((className == null) || (!getClassName(className)))
            return null;

        
        if (getClassName(className))
        {
            // first check for a cached component in this thread
            File sourceFile = createSourceFile(className, getFilenameExtension());
            // createSourceFile is expected to return a file for any name that passed the
            // getClassName check above.
            Assert.testAssertion(sourceFile != null);

            Component c = getLoadedCachedComponent(uri, localName);
            if(c == null){
                // check for a cached swc
                File swo = createSwoFilename(sourceFile, className);
                c = getCachedComponent(swo, sourceFile, uri, localName);
            }

            if(c != null)
                return c.getType();
            else
                return loadComponentType(className,uri,sourceFile);
        }
        else return null;
    }
    
    /**
     * Loads a Component and checks for cyclical references.
     * Returns the component Type.
     * If it was already loaded, then returns the cached component type.
     * If loading is in progress, throws CyclicalReferenceException.
     */

    private Type loadComponentType(String className, String uri, File sourceFile){

        MxmlDocument doc = null;

        // A cached entry is final, even a null one, so a failed file is never reparsed by this
        // loader.
        if(documents.containsKey(className)){
            doc =  (MxmlDocument)(documents.get(className));
            return (doc == null)? null : doc.getType();
        }
        else if(!loading.contains(className)){
            try{
                // The name is added before parsing so that a nested request for the same class
                // during parse reaches the cyclical-reference branch below.
                loading.add(className);
                doc = parse(sourceFile.getAbsolutePath(), uri, className);
                // A null result is stored too, recording the failure for later lookups.
                documents.put(className, doc);

                if(doc != null)
                {            
                    // Until this runs, the cached document's asfile stays null, which
                    // source2ASFile reports as a cycle.
                    doc.asfile = createASFile(doc);
                }
            }
            finally{
                // Removed even when parse throws, so a later attempt is not mistaken for a cycle.
                loading.remove(className);
            }

            return (doc != null)? doc.getType() : null;
        }
        else{
            throw new CyclicalReferenceException("Cyclical reference to class " + className +
                                ". Two MXML Files cannot reference each other as child tags.");
        }

    }


    /**
     * Parses, then compiles, then prepares the component for export. Null is returned if parsing
     * failed, compilation produced nothing, or an IOException occurred. checkErrors runs in every
     * case.
     */
    protected Component loadComponent(String className, String uri, File sourceFile){

        MxmlComponent mxmlComponent = null;
        MxmlDocument doc;

        Type t = loadComponentType(className, uri, sourceFile);

        if(t != null){

            doc = (MxmlDocument)(documents.get(className));
            // if we didn't have an error parsing then compile
            if (doc != null)
            {
                try{
                    // compileComponent's return value only signals success; the returned component
                    // is the one stored on the document.
                    mxmlComponent = (compileComponent(doc) != null)? doc.component : null;
                }
                catch(java.io.IOException ex){
                    if(Trace.error)
                        ex.printStackTrace();
                }

                if(mxmlComponent != null)
                {
                    // create the swf filename that we will write into
                    File swo = createSwoFilename(sourceFile, className);
                    // The output file is derived from the source file and class name, as in
                    // getType's cache lookup.
                    setupForExport(mxmlComponent, swo, sourceFile, stage);
                    doc.asfile = createASFile(doc);
                }            
            }
        }

        checkErrors(className);
        
        return mxmlComponent;
    }

    /**
     * Builds an ASFile over the document's parsed package tree, dated with the document's
     * modification time. The extension is replaced by the last match of ".mxml", so
     * "/app/views/Login.mxml" becomes "/app/views/Login.as". A path without the extension is kept
     * unchanged.
     */
    private ASFile createASFile(MxmlDocument doc)
    {
        ASFile file = new ASFile();
        
        file.lastModified = doc.getModTime();
        file.tree = doc.pkg;
        file.isInternal = false;
        file.location = doc.path;
        
        int index = file.location.lastIndexOf(getFilenameExtension());
        if (index != -1)
            file.location = file.location.substring(0,index) + ".as";

        file.loader = this;
        
        return file;
    }
    
    /**
     * Parses one MXML file from disk and registers the document with the stage loader. An
     * IOException only prints a stack trace when Trace.error is set. A CompileErrorException is
     * reported through error and the document is still returned.
     */
    private MxmlDocument parse(String mxmlPath, String uri, String className) {

        MxmlDocument doc = null;

        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();

        String oldLocalPath = pathResolver.getLocalPath();

        try {
            try {
                File mxmlFile = new File(mxmlPath);
                // Relative references inside the MXML file resolve against its own directory while
                // parsing.
                pathResolver.setLocalPath(mxmlFile.getParent());
                MxmlParser childParser = new MxmlParser(manager, stage, globalStyleSheet);
                doc = childParser.parseDocument(mxmlPath, stage, className, uri, this);                
                
                if (doc != null)
                {
                    // hook this document up to compiler so we can find it later
                    stage.loader.addMxmlDocument(doc);
                    
                    try{
                    			// When createClassStub returns true the document is returned.
                    			// Otherwise generated AS is saved and null is returned, which
                    			// loadComponentType caches as a failed entry.
                    			if (new SwcBuilder().createClassStub(doc)) return doc;
                    			doc.saveGeneratedAS(); // only create/save the generated AS if we do not have an linked SWC
                    			return null;
                    }
                    catch(CompileErrorException ex){
                        error(doc, ex);
                    }
                }
            
            } catch (IOException ex) {
                if(Trace.error)
                    ex.printStackTrace();
            }
        } finally {
            // The resolver is thread-local, so the previous path must be restored even when
            // parsing throws.
            pathResolver.setLocalPath(oldLocalPath);
            checkErrors(className);
        }
        
        return doc;
    }
    
    /**
     * Parses MXML supplied as text instead of read from disk, with an empty namespace URI. The
     * result is registered with the stage loader but not stored in this loader's documents map,
     * and IOException propagates to the caller.
     */
    final MxmlDocument createDocument(String sourceCode, String path, String className)
        throws IOException
    {
        MxmlDocument doc = null;
        
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();

        String oldLocalPath = pathResolver.getLocalPath();

        try
        {            
            File mxmlFile = new File(path);
            pathResolver.setLocalPath(mxmlFile.getParent());
            MxmlParser parser = new MxmlParser(manager, stage, globalStyleSheet);
            doc = parser.parseDocument(path, sourceCode, className, stage, "", this);
                
            if (doc != null)
            {
                // hook this document up to compiler so we can find it later
                stage.loader.addMxmlDocument(doc);
            }
        }
        finally {
            pathResolver.setLocalPath(oldLocalPath);
            checkErrors(className);
        }

        return doc;
    }
    
    /**
     * Runs the visitor passes in a fixed order over the parsed document. Only AtVisitor and
     * MaxChildrenVisitor results decide whether a component is built, and every pass still runs
     * when AtVisitor fails. Returns the built component, or null on failure; a
     * CompileErrorException from SwcBuilder is reported, not thrown.
     */
    final MxmlComponent compileComponent(MxmlDocument doc) throws IOException
    {
        MxmlComponent swc = null;
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        String oldLocalPath = pathResolver.getLocalPath();
            
        try{
            File mxmlFile = new File(doc.path);
            pathResolver.setLocalPath(mxmlFile.getParent());
            boolean success = true;
            boolean successImage;
            boolean successMaxChildren;

            successImage = new AtVisitor().doAtValues(doc);

            new FacelessComponentVisitor().doFacelessComponents(doc);
            
            new WebServiceVisitor().doServices(doc);
            new RemoteObjectVisitor().doServices(doc);
            new BindingVisitor().doBindingsFirstPass(doc);            
            new ValidationVisitor().doValidators(doc);
            new EffectVisitor().doEffects(doc);
            new FontVisitor().doFonts(doc);
            new AccessibilityVisitor().doImports(doc);
            
            // A false result from either check leaves swc null, so no component is defined and no
            // ASFile is created.
            successMaxChildren = new MaxChildrenVisitor(doc).checkMaxChildren(doc);
  
            new SymbolDependencyVisitor().registerDependencies(doc);
            
            success = success && successImage && successMaxChildren;
            
            if(success){
                SwcBuilder swcBuilder = new SwcBuilder();
                try
                {
                    swc = swcBuilder.createSwc(doc);
                    if (swc != null)
                    {
                        // Registers the new component so later lookups find it.
                        defineComponent(swc);
                    }
                }
                catch(CompileErrorException e){
                    error(doc, e);
                }
            }        
        }
        finally{
            pathResolver.setLocalPath(oldLocalPath);
            checkErrors(doc.getClassName());
        }
                
        // Runs after the finally block, so the resolver path is already restored and errors
        // already checked.
        if (swc != null)
        {
            addSpriteDependencies(doc);
            // the compiled class, also for a document given as text (createDocument)
            doc.asfile = createASFile(doc);
        }
        
        return swc;
    }

    /**
     * Compile errors carry line numbers in the generated ActionScript; they are mapped back to the
     * MXML source line before being reported.
     */
    private final void error(MxmlDocument doc, CompileErrorException e){
        // map the as line number to an xml line number
        int mxmlline = MxmlActionScriptCompiler.mapLineNumber(doc, e.getLine());
        error(mxmlline, e.getPath(), e.getMessage());
    }

    /**
     * For each component QName the document uses, adds that component's sprite name, if any, as an
     * import on this document's sprite. The assertion and import are skipped once the thread's
     * message handler has recorded any error.
     */
    private void addSpriteDependencies(MxmlDocument doc)
    {
        for (Iterator i = doc.usedComponentQNames.iterator(); i.hasNext();)
        {
            QName qname = (QName) i.next();
            Component c = doc.stage.loader.findComponent(qname.getNamespaceURI(), qname.getLocalPart());
            if (!MessageHandler.getThreadLocalMessageHandler().errorsExist())
            {
                Assert.testAssertion(c != null, "Unable to find component, " + 
                        qname.getNamespaceURI() + ":" + qname.getLocalPart() + 
                        ", after parser has found it.");
                
                String spriteName = c.getSpriteName();
                if (spriteName != null)
                {
                    doc.component.getSprite().addImport(spriteName);
                }
            }
        }
    }

    protected final FilenameFilter getFilenameFilter()
    {
        return filenameFilter;
    }

    protected final String getFilenameExtension()
    {
        return MXML_EXTENSION;
    }

    protected final String[] getClassPath()
    {
        return approot;
    }

    public final Stage getStage()
    {
        return stage;
    }

    public String toString()
    {
        // Only the first application root is shown, so approot must hold at least one entry here.
        return "MxmlLoader: " + approot[0];
    }
}
