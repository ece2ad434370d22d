/*
 * Compiles ActionScript files from the command line, and its compiler object can be reset and
 * reused. main reads option flags into the shared static fields, then loads toplevel.as from the
 * first -aspath entry into one CompilerPackageManager and links an ASClassLoader over all path
 * entries to it. Every remaining argument is then compiled by its own compiler instance sharing
 * that package manager, and the bytes go to a ".abj" file only when no errors were recorded. Error
 * and warning reports go to standard output.
 */
package macromedia.asc;

import flex.compiler.ASClassLoader;
import flex.compiler.CompilerPackageManager;
import flex.compiler.ConsoleOutputHandler;
import flex.compiler.MessageHandler;
import flex.util.PathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import macromedia.util.FileUtils;
import macromedia.util.StringUtils;

public class TestActionScriptCompiler extends ActionScriptCompiler
{
    public TestActionScriptCompiler(int version, AsActionsContainerInfo acInfo, int type, int flags, int as_version, AsPackageManager pm, String encoding)
    {
	super(version, acInfo, type, flags, as_version);
	super.setPackageManager(pm);
	super.setEncoding(encoding);
    }

    /**
     * Takes the version, ActionScript version and the extra flags from the static fields, so it
     * sees whatever main parsed. The action type is fixed at 5, and the caller's flags are ORed
     * into testflags; for example, testflags 1 and flags 4 give 5.
     */
    public TestActionScriptCompiler(int flags, AsActionsContainerInfo acInfo, AsPackageManager pm, String encoding)
    {
	super(version, acInfo, 5, testflags|flags, asversion);
	super.setPackageManager(pm);
	super.setEncoding(encoding);
    }

    /**
     * Clean the compiler so that we can reuse it to compile another file with the 
     * same action type, version, and action  version flags.
     */
    public void cleanCompiler()
    {
	// The superclass is reset first, then the error list, so errors left from the previous file
	// are not carried into the next one.
	super.cleanCompiler();

	clearErrors();
	
	String toplevelstr;
	// aspathstr must be set before this runs, as main ensures. Each entry is separated by the
	// platform path separator.
	String[] paths = StringUtils.split (aspathstr, java.io.File.pathSeparator);
	try
	{
	    //
	    // Canonicalize ActionScript path
	    //
	    for (int i = 0; i < paths.length; i++)
		paths[i] = (new File(paths[i])).getCanonicalPath();
	
	    // Only the first path entry is searched for toplevel.as. Any IOException, including one
	    // from canonicalizing, leaves toplevelstr null.
	    toplevelstr = FileUtils.readFile(paths[0] + File.separator + "toplevel.as", null);
	}
	catch (IOException readerr)
	{
	    toplevelstr = null;
	}
	
	AsPackageManager pm = new CompilerPackageManager(7, toplevelstr, 0);
	pm.setEncoding(encoding);
	// The new package manager takes over the previous compile set, so only the toplevel source is
	// reloaded.
	pm.m_compileSet = getPackageManager().m_compileSet;
	setPackageManager(pm);
	setEncoding(encoding);
    }

    public void showWarning(int e)
    {
	System.out.println("Warning: [" + e + "]");
    }

    public void reportError(AsError e)
    {
	System.out.println((e.isWarningOnly() ? "Warning " : "Error ") +
		e.getFileName() + ":" + e.getLineNumber() + ": " + "[" + e.getErrorCode() + "] " + e.getErrorMessage());
    }

    void reportString(String s)
    {
	if(verbose)
	    System.out.println(s);
    }


    /**
     * Defaults that main overrides from the options; the second constructor reads version,
     * asversion and testflags.
     */
    static private int                 asversion       = 2;
    static private int                 version         = 6;
    static private int                 action          = 1;
    static private int                 testflags       = 1;
    static private boolean             verbose         = false;
    static public String         asopath;
    static public String         aspathstr       = null;
    static public String         intrinsic       = null;
    static private String        encoding        = null;

    private final static String usage =
	"Usage: java asc.TestActionScriptCompiler [-firefox|-as1|-as2|-button|-package|-init|-sprite|-serialize|-retaincomments|-version N|-aspath PATH|-verbose] [-encoding file_encoding] foo.as";
    
    public static void main(String[] argv)
	throws IOException, CodeGenException
    {
	int argc = argv.length;
	if (argc == 0)
	{
	    System.err.println(usage);
	    System.exit(1);
	}

	int arg;
	// Options are read until the first argument that is not one; that argument and all after it
	// are treated as source files.
	for (arg = 0; arg < argc; arg++)
	{
	    if ("-firefox".equals(argv[arg]))
		testflags |= kCompileFireFox;
	    else if ("-verbose".equals(argv[arg]))
		verbose = true;
	    else if ("-as1".equals(argv[arg]))
		asversion = 1;
	    else if ("-as2".equals(argv[arg]))
		asversion = 2;
	    else if ("-button".equals(argv[arg]))
		action = ActionType.kButtonActions;
	    else if ("-package".equals(argv[arg]))
		action = ActionType.kPackageActions;
	    else if ("-init".equals(argv[arg]))
		testflags |= (kCompileAllowInitClip|kCompileKeepInitClip|kCompileParseInitClip);
	    else if ("-sprite".equals(argv[arg]))
		action = ActionType.kSpriteActions;
	    else if ("-serialize".equals(argv[arg]))
		testflags |= kCompileSerialize;
	    else if ("-retaincomments".equals(argv[arg]))
		testflags |= kCompileRetainComments;
	    else if ("-version".equals(argv[arg]))
	    {
		// When -version is the last argument it is ignored. When its value does not parse, version
		// is left unchanged and arg is not advanced, so the next pass reads the bad value as a
		// possible source file.
		if (argv.length > (arg + 1))
		{
		    try
		    {
			version = Integer.parseInt(argv[arg+1]);
			arg++;
		    }
		    catch (Exception e)
		    {
			System.err.println("Warning: wrong syntax for -version [number], defaulting to version flash 6");
		    }
		}
	    }
	    else if ("-aspath".equals(argv[arg]))
	    {
		aspathstr = argv[++arg];
	    }
	    else if ("-encoding".equals(argv[arg]))
	    {
		encoding = argv[++arg];
	    }
	    else
		break;
	}

	// Setting the retaincomments system property has the same effect as -retaincomments.
	if (System.getProperty("retaincomments") != null)
	{
		System.out.println("retain comments");
		testflags |= kCompileRetainComments;
	}
	    
	if (aspathstr == null)
	{
	    System.err.println("Error: Missing -aspath");
	    System.err.println(usage);
	    System.exit(1);
	}

	String toplevelstr;
	String[] paths = StringUtils.split (aspathstr, java.io.File.pathSeparator);
	// Unlike in cleanCompiler, a canonicalization failure here is not caught and escapes main.
	for (int i = 0; i < paths.length; i++)
	    paths[i] = (new File(paths[i])).getCanonicalPath();
	
	//
	// Read toplevel
	//
	try
	{
	    toplevelstr = FileUtils.readFile(paths[0] + File.separator + "toplevel.as", null);
	}
	catch (IOException readerr)
	{
	    toplevelstr = null;
	}

	CompilerPackageManager pm = new CompilerPackageManager(7, toplevelstr, 0);
	pm.setEncoding(encoding);
	MessageHandler.setThreadLocalMessageHandler(new ConsoleOutputHandler());
	ASClassLoader as_loader = new ASClassLoader( paths, false, encoding );
	as_loader.pm = pm;
	as_loader.debug = false;
	// The loader and package manager refer to each other: the loader's parent is pm, and pm lists
	// the loader.
	as_loader.setParent(pm);
	pm.addLoader(as_loader);
	
	//
	// compile the files
	//
	for (; arg < argc; arg++)
	{
	    File srcfile =  FileUtils.getCanonicalFile(new File(argv[arg]));
	    String path = srcfile.getPath();	
	    // The resolver is set per thread and per file, rooted at the source file's directory.
	    PathResolver.setThreadLocalPathResolver(new PathResolver(srcfile.getParent()));
            // Each file gets a fresh compiler, but all of them share pm, so classes loaded for one
            // file stay available to the next.
            TestActionScriptCompiler compiler = new TestActionScriptCompiler(version, null, action, testflags, asversion, pm, encoding);
	    compiler.compileFile(path, true);
	    
	    if (!compiler.errorsExist())
	    {
		// The output name appends to the full source path, for example /src/foo.as becomes
		// /src/foo.as.abj.
		writeFile(path + ".abj", compiler.getAsBytes());
		System.out.println(path + ": " + "Created " + compiler.getCount() + " ActionScript Bytes." );
	    }
	    else
	    {
		System.out.println(path + ": " + "Compilation failed." );
	    }
	}
    }

    private static void writeFile(String fname, byte[] b) throws IOException {
	FileOutputStream f = new FileOutputStream(fname);
	f.write(b);
	f.close();
    }
}
