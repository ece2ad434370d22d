package flex.compiler.swc;

import flex.tools.CmdLineOptions;
import flex.tools.Mxmlc;
import flex.util.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import macromedia.util.FileUtils;

/**
 * The options to CompCompiler.
 * 
 * @exclude
 * 
 */
public class CompCompilerOptions 
{   
	/**
	 * Printed after every argument error.
	 */
	public static String COMPILER_USAGE = 
		"Usage: compc " + CmdLineOptions.usage + " [-manifest manifest] [-root root] foo.mxml";
	
	private static final String FILELOG = "-filelog";
	private static final String SWO = "-swo";
	private static final String FRAMEWORK = "-framework";
	private static final String ROOT = "-root";
	private static final String FLASHMX = "-flashmx";
	private static final String MANIFEST = "-manifest";
	private static final String VERBOSE = "-verbose";

	/**
	 * Options in customArgs take a value; those in customFlags are bare switches. The parser is
	 * configured from both sets.
	 */
	private static Set customArgs = new HashSet();	// set of Strings
	private static Set customFlags = new HashSet();	// set of Strings

	static {

		customFlags.add(FILELOG);
		
		// undocumented- suppresses external swc generation
		customFlags.add(SWO);
		
		// used when building the framework components
		customFlags.add(FRAMEWORK);

		// root directory that component namespaces are derived from
		customArgs.add(ROOT);

		// export one SWC per component
		customFlags.add(FLASHMX);

		// takes the path of a manifest file to write for the specified components
		customArgs.add(MANIFEST);
		
		// usual compiler verbose option.
		customFlags.add(VERBOSE);
	}

	private CmdLineOptions options = null;

	private String root;
    
	private List fileList;

	public CompCompilerOptions(String args[])
	{
		options = new CmdLineOptions();
		// this has the effect of configuring the parser to handle the given set of optional arguments
		options.setCustom(customFlags, customArgs);
		// Batch mode is turned off; only one compile runs per invocation.
		options.setUseBatch(false);
		options.getArguments(args);
	}

	public void parseArguments() throws CompCompilerException
	{
		options.parseArguments();

		// output file not compatible with flash mx
		if (isFlashMX() && options.outputFileName != null && getFileList().size() > 1)
		{
			throw new CompCompilerException("Multiple components can not be specified when -o and -flashmx are used.  Please specify only one component or do not use -o.");
		}

		// always specify false.
		options.stage.exportSwc = false;

		if (isFramework())
		{
		    // prefer source when building the framework.
		    options.stage.preferSource = true;
		}
		
		options.stage.usePreloader = false;

		// namespaces (ex: language, mxml) should not be cached.
		options.stage.cacheSwos = false;
		options.stage.setNetworkCapturePort(null);
	}
	
	public boolean useFilelog()
	{
		// A flag counts as set whenever the parser saved any entry for it.
		return options.savedCustomFlags.get(FILELOG) != null;
	}

	public boolean isFramework() 
	{
	    return options.savedCustomFlags.get(FRAMEWORK) != null;
	}
	
	public boolean isSwo()
	{
		return options.savedCustomFlags.get(SWO) != null;
	}

	public boolean isFlashMX() 
	{
		return options.savedCustomFlags.get(FLASHMX) != null;
	}
	
	public boolean isVerbose()
	{
        return options.savedCustomFlags.get(VERBOSE) != null;
	}

	public File getManifest()
	{
		String pathName = (String)options.savedCustomArgs.get(MANIFEST);
		return pathName == null ? null : new File(pathName);
	}

	public String getOutFile() throws IOException
	{
	    // If output file name has been specified
		String outFile = options.outputFileName;
		// If the output filename has not been specified
		if (outFile == null)
		{
		    // If we're working with multiple source files, name output file accordingly.
            if (options.files.size() > 1)
            {
                outFile = "Merged.swc";
            }
            // Else if we're working with a single source file, make the output file basically
            // be the same as the file with the extension changed.
            else
            {
    	        // force, since we know that it's a file by this point.
    		    File file = new File((String) options.files.get(0));
                String filePath = file.getCanonicalPath();
                int ind = filePath.lastIndexOf(File.separatorChar);
                ind = (ind == -1) ? 0 : ind + 1;
    	        // Throws if the name has no dot. The result is resolved against the working
    	        // directory, not the source's directory.
    	        String outName = filePath.substring(ind, filePath.lastIndexOf(".")) + ".swc";
    	        File newFile = new File(outName);
    	        outFile = newFile.getAbsolutePath();
	       }
		}
		
		return outFile;
	}

	public List getFileList()
	{
	    // Cached after the first call, so the directory scan and file checks run only once.
	    if (fileList == null) fileList = getFileList(options.files, false);
	    return fileList;
	}
	
	private List getFileList(List list, boolean check)
	{
	    List files = new ArrayList();
	    
	    for (int i=0; i < list.size(); i++)
	    {
	        Object obj = list.get(i);
	        File file = null;
	        if (obj instanceof File)
	         file = (File) obj;
	        else 
        	    file = new File((String) obj);
	        
	        // Directories are scanned recursively. Files found there are filtered, but files named
	        // directly are always kept.
	        if (file.isDirectory())
	        {
	            File[] dirArr = FileUtils.listFiles(file);
	            List newList = getFileList(Arrays.asList(dirArr), true);
	            files.addAll(newList);
	        }
	        else if (file.isFile())
	        {
	        	String name = file.getName();
	            // Generated ActionScript ("-generated.as") is excluded from directory scans.
	            if (!check || (name.endsWith(".as") && !name.endsWith("-generated.as")) || name.endsWith(".mxml")) {
	                files.add(file);
	            }
	        }
	        else
	         throw new IllegalArgumentException("No such file: " + file);
	    }
	        
	    // We could check recursion here for duplicates, but the compiler will
	    // do that anyway.
	    
	    return files;
	}
	
	public String getRoot() throws IOException
	{
        // Computed once and cached, and always canonical after the first call.
        if (root != null)
            return root;

        boolean defaultRoot = false;
        root = (String)options.savedCustomArgs.get(ROOT);
	    if (root == null)
	    {
            defaultRoot = true;
	        root = options.webroot;
	    }
	    findRootFile();
	    
	    // if we used the default root, make sure first file is in it.
        if (defaultRoot) {
            // The default webroot is kept only if it contains the first input file; otherwise the
            // root falls back to that file's parent directory.
            String firstFile = ((File) getFileList().get(0)).getCanonicalPath();
            if (firstFile != null && !firstFile.startsWith(root)) {
                File first = new File(firstFile);
                // fall back to the directory of the first file
                root = first.getParent();
                findRootFile();
            }
        }
	    
		return root;
	}
	
	private void findRootFile() throws IOException
	{
        File rootFile = (root == null) ? null : new File(root);            
		
		if (rootFile == null || !rootFile.exists()) {
			throw new IllegalArgumentException("Must specify a valid 'root' argument.");
		}

		// Canonical form is needed because getCompNS compares it as a prefix of canonical file
		// paths.
		root = rootFile.getCanonicalPath();			
	}

	public void initStage(File file) throws IOException
	{
	    // The manager is static and shared; it is built once and later runs only reset the path
	    // resolver.
	    if (Mxmlc.manager == null)
	    {
	        Mxmlc.manager = options.setupManager(options.stage, file);
	    }
	    else
	    {
	        PathResolver.setThreadLocalPathResolver(new PathResolver(options.webroot));
	    }
	    
	    Mxmlc.manager.initStage(options.stage, this.getRoot());
	}

	public CmdLineOptions getCmdLineOptions()
	{
		return options;
	}
}
