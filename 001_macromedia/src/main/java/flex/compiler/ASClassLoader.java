/*
 * Compiles ActionScript source files into components. loadComponent first asks the package manager
 * pm for a complete package for the class name. If one exists, it is wrapped in an ASComponent
 * directly; otherwise the source is read through source2ASFile and compiled by createComponent,
 * which registers the result with pm. Each step reports problems through error and then calls
 * checkErrors for the class. No constructor assigns pm, so it has to be set before any component
 * is loaded.
 */
package flex.compiler;

import flex.compiler.parser.ASFile;
import flex.compiler.reflect.CompileErrorException;
import flex.compiler.reflect.Component;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import macromedia.asc.ActionScriptCompiler;
import macromedia.asc.ActionType;
import macromedia.asc.AsActionsContainerInfo;
import macromedia.asc.AsPackage;
import macromedia.asc.CodeGenException;
import macromedia.util.Assert;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/**
 * A ClassLoader that constructs Type objects from ActionScript class source
 * files. 
 */
public class ASClassLoader extends CachedComponentLoader
{
	/**
	 * One filter instance is shared by every loader; the filter class has no fields.
	 */
	private static final FilenameFilter filenameFilter = new ASFilenameFilter();
	public	static final String	AS_EXTENSION = ".as";
	/**
	 * Source path roots searched for class files; the constructor asserts it is non-null.
	 */
	protected			String[]						aspath;
	/**
	 * Package Manager that handles the various ActionScript virtual machines.
	 */
	public				CompilerPackageManager			pm;
	/**
	 * Compile with debug information.
	 */
	public boolean debug = true;

	/**
	 * Copied into each ASFile and ASComponent this loader produces.
	 */
	private final boolean internal;

	/**
	 * Character set passed to FileUtils.readFile when reading source text; null until taken from
	 * the package manager or stage, or given directly.
	 */
	private String encoding = null;

	/**
	 * Creates an ASClassLoader with the given source path and indication of
	 * whether classes are at an internal level (mx.core) of the framework. 
	 */
	public ASClassLoader(String[] aspath, boolean internal, String encoding)
	{
		// Delegating with no stage and no manager leaves encoding null, so it is assigned after
		// the delegate returns.
		this(aspath, internal, null, null);
		this.encoding = encoding;
	}

	public ASClassLoader(String[] aspath, boolean internal, Stage stage, 
                         CompilerPackageManager loader)
	{
		super(stage, loader);
		Assert.testAssertion(aspath != null);
		this.aspath = aspath;
		this.internal = internal;
        // The package manager's encoding takes precedence over the stage's; with neither, encoding
        // stays null.
        if (loader != null)
            encoding = loader.getEncoding();
        else if (stage != null)
            encoding = stage.encoding;
	}

	/**
	 * @see CachedComponentLoader#source2ASFile
	 */
	protected ASFile source2ASFile(File sourceFile, String classname, boolean sourceOnly)
	{
		ASFile file = new ASFile();
		file.lastModified = sourceFile.lastModified();
		// With sourceOnly the parse tree cache is not consulted, so the text is always read.
		if (!sourceOnly) {
			file.tree = getParseTree(classname);
		} 
		// A cached tree older than the file is dropped and evicted from the cache; e.g. a file
		// modified at 2000 with a tree created at 1500 forces a reread.
		if (file.tree != null && file.lastModified > file.tree.getCreationTime()) {
			file.tree = null;
			removeParseTree(classname);
		}
		// Text is read only when no usable tree remains; a read failure is reported and the method
		// returns null.
		if (file.tree == null) {
			try {
				file.text = FileUtils.readFile(sourceFile, encoding);
			} catch (IOException ex) {
				error(ex.getMessage()); 
				return null; 
			}
		}
		file.isInternal = internal;
		file.location = sourceFile.getAbsolutePath();
		file.loader = this;
		return file;
	}

    /**
     * @see flex.compiler.ComponentLoader#loadComponent(String, String, File)
     */
    protected Component loadComponent(String className,
                                      String uri,
                                      File sourceFile)
    {
        Component c = null;

        // A null result means pm had no package or threw CodeGenException, and sends the class to
        // a compile from source.
        AsPackage asPackage = getAsPackage(className);
        
        File swo = createSwoFilename(sourceFile, className);

        if (asPackage != null)
        {
            try
            {
            	c = new ASComponent(uri, this, asPackage, internal);
                setupForExport(c, swo, sourceFile, stage);
            }
            catch (CompileErrorException e)
            {
                error(e);
            }
            catch (Exception ex)
            {
                // Any other failure becomes a plain error message; the stack is printed only when
                // error tracing is on.
                error(new StringBuffer().append("Unable to create ")
                		.append("ActionScript Component for ")
                		.append(className).append(": ")
                		.append(ex.getMessage()).toString());
                if (Trace.error) ex.printStackTrace();
            }            
        }
        else
        {
        	// sourceOnly is true, so file.text is filled whenever file is not null.
        	ASFile file = source2ASFile(sourceFile, className, true);
        	if (file != null)
        	{
   	        	c = createComponent(uri, className, file.text, file.location);
   	            if (c != null)
   	                setupForExport(c, swo, sourceFile, stage);        		
        	}        	
        }

        checkErrors(className);

        return(c);
    }

    private final void error(CompileErrorException e)
    {
        error(e.getLine(), e.getPath(), e.getMessage());
    }

	private ASComponent createComponent(String uri, String className, String source, String moduleName)
	{
		ASComponent c = null;
		AsActionsContainerInfo info = new AsActionsContainerInfo();
		info.setModuleName(moduleName);
		info.setDebugOn(debug);
		// The module number is a random int from 0 up to Integer.MAX_VALUE - 1, since
		// Math.random() stays below 1.
		info.setModule((int)(Math.random()*Integer.MAX_VALUE));			
		ActionScriptCompiler compiler = 
			pm.createCompiler(info, ActionType.kPackageActions, 0, 0);
		AsPackage asPackage = 
			compiler.compilePackage(className, source, moduleName);
		// Any compiler error discards the result, so no component is made.
		if (compiler.errorsExist())
			asPackage = null;
		if (asPackage != null) 
        {
			// A package without a path gets the module name, which is the source file's absolute
			// path when called from loadComponent.
			if (asPackage.getFullASPath() == null)
				asPackage.setFullASPath(moduleName);
			// The package is fetched again from pm rather than reusing the compile result, and
			// only that fetched package is added to pm.
			asPackage = getAsPackage(className);
			if (asPackage != null) 
            {
				pm.addPackage(asPackage);
				try { 
					c = new ASComponent(uri, this, asPackage, internal);
				} catch (CompileErrorException e)
                {
					error(e);
				} catch (IOException ex)
                {
					error(new StringBuffer()
                            .append("Unable to create ").append("ActionScript Component ")
                            .append(className).append(": ").append(ex.getMessage()).toString());
				}
			} 
		}
		checkErrors(className);
		return(c);
	}

	private AsPackage getAsPackage(String classname)
	{
		AsPackage p = null;
		try {
			// A CodeGenException is swallowed here, so callers see only a null package.
			p = pm.getAsPackageComplete(classname, true);
		} catch (CodeGenException e) {
			if (Trace.error) e.printStackTrace();
		}
		checkErrors(classname);
		return(p);
	}

	protected final FilenameFilter getFilenameFilter()
	{
		return filenameFilter;
	}

	protected final String getFilenameExtension()
	{
		return AS_EXTENSION;
	}

	protected String[] getClassPath() { return aspath; }

	public String toString()
	{
		// Shows the first source path entry only.
		return "ASClassLoader: " + aspath[0];
	}
}
