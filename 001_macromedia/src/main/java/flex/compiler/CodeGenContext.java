package flex.compiler;

import java.io.IOException;

import macromedia.asc.ActionScriptCompiler;
import macromedia.asc.ActionType;
import macromedia.asc.AsActionsContainerInfo;
import macromedia.asc.AsNode;
import macromedia.asc.AsPackage;
import macromedia.asc.CompileFlags;
import macromedia.swf.ActionDecoder;
import macromedia.swf.DebugDecoder;
import macromedia.swf.SwfDecoder;
import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.DebugTable;
import macromedia.swf.types.ActionList;
import macromedia.util.Assert;

/**
 * CodeGenContext is a convenience class for building up and compiling
 * (portions of) ActionScript code in the compiler.  This can be used
 * two ways:
 * 1)  CodeGenContext.compileActions() to compile ActionScript into actions
 * 2)  CodeGenContext.compilePackage() to compile ActionScript into a class
 *
 * Each script fragment gets its own AS compiler.  This means that variable
 * references from one fragment to another are not allowed.
 */
final class CodeGenContext
{
    private final StringBuffer generatedCode;
    private final int actionType;
    private final CompilerPackageManager packageManager;
    private final boolean debug;
    private StringBuffer reportBuf;
    private final DebugModule debugModule;
    private final String classname;
    private final String linkage;
    private final int line;
    private int customCompilerFlags;
    private final boolean keepGenerated;
    private ActionList actionList;
    private AsPackage asPackage;

    /**
     * Constructor when a classname will be compiled using the specified
     * linkage.
     * @param linkage   What class to bind to in the EXPORT tag.
     * @param classname Class to be bound in ActionScript to the specified linkage
     * @param dump      indicates whether to keep the generated source
     */
    CodeGenContext(int actionType,
                   int line,
                   CompilerPackageManager packageManager,
                   boolean debug,
                   StringBuffer reportBuf,
                   String moduleName,
                   String linkage,
                   String classname,
                   boolean dump)
    {
        this.actionType = actionType;
        this.line = line;
        this.packageManager = packageManager;
        this.debug = debug;
        this.reportBuf = reportBuf;
        this.classname = classname;
        this.linkage = linkage;
        keepGenerated = dump;

        generatedCode = new StringBuffer();
    	debugModule = new DebugModule();
    	debugModule.name = moduleName;
    }

    /**
     * Constructor used if no classname will be specified.
     */
    CodeGenContext(int actionType,
                   int line,
                   CompilerPackageManager packageManager,
                   boolean debug,
                   StringBuffer reportBuf,
                   String moduleName,
                   boolean dump)
    {
        this(actionType, line, packageManager, debug, reportBuf, moduleName, null, null, dump);
    }

    /**
     * Constructor used without a report buffer or classname.
     */
    CodeGenContext(int actionType,
                   int line,
                   CompilerPackageManager packageManager,
                   boolean debug,
                   String moduleName)
    {
        this(actionType, line, packageManager, debug, null, moduleName, null, null, false);
    }

    public void setFlags(int flags)
    {
        customCompilerFlags = flags;
    }

    /**
     * Append <code>code</code> to internal representation.
     * @param code  append to global representation.
     */
    void append(String code)
	{
        generatedCode.append(code);
	}

    /**
     * Parses the generated code without generating bytecode.
     *
     * @param serialize  if MXML serialization is to be output
     * @return Abstract Syntax Tree Node
     */
    AsNode parseOnly(boolean serialize)
    {
        // compile flags
        int compileFlags = 1025;
        if (serialize)
        {
            compileFlags |= CompileFlags.kCompileSerialize;
        }

        // output generated AS fragments into a single file (for debugging)
        if (reportBuf != null)
        {
            // The same fragment is echoed to the report buffer on every parse or compile call, so
            // calling both methods writes it twice.
            reportBuf.append("// " + debugModule.name + "\n");
            reportBuf.append(toString() + "\n");
        }

        AsActionsContainerInfo info = new AsActionsContainerInfo();
        // A named debug module is required before any compiler is created; every constructor sets
        // the name from moduleName, so null or empty module names fail here.
        Assert.testAssertion( debugModule != null && debugModule.name != null && debugModule.name.length() > 0 );
        info.setModuleName(debugModule.name);
        info.setDebugOn(debug);
        // Each compile gets a pseudo-random module id; ids are not guaranteed unique, and the
        // module name set just above is what identifies the fragment.
        info.setModule((int) (Math.random() * Integer.MAX_VALUE));

        ActionScriptCompiler ourCompiler = packageManager.createCompiler(info, actionType, compileFlags, line);
        ((MxmlActionScriptCompiler) ourCompiler).setKeepGenerated(keepGenerated);

        // The assembled source is stored on the debug module as well, so debug line records can
        // refer back to the exact text that was compiled.
        String script = debugModule.text = generatedCode.toString();
        // Action type 5 is the package kind; it is compiled through compilePackage in compile(),
        // so parseOnly has no tree to return for it.
        if (actionType == ActionType.kPackageActions)
        {
            // packages are not parsed here
            return null;
        }
        else
        {
            return ourCompiler.parseOnly(script);
        }
    }

    /**
     * Parse and codegen the (valid) code.
     *
     * @param className  name of the package to compile, or null for actions
     * @return boolean  true if compile succeeded
     * @throws IOException
     */
    private boolean compile(String className) throws IOException
    {
        // compile flags
        int compileFlags = customCompilerFlags | CompileFlags.kCompileScript | CompileFlags.kCompileExportDebug;
        // Uses the classname field, not the className parameter: registration depends on how the
        // context was built, while the parameter only names the package to compile.
        if (classname != null)
		{
			compileFlags |= CompileFlags.kCompileGenerateRegClass;
		}

        // output generated AS fragments into a single file (for debugging)
        if (reportBuf != null)
		{
			reportBuf.append("// " + debugModule.name + "\n");
			reportBuf.append(toString() + "\n");
		}

        AsActionsContainerInfo info = new AsActionsContainerInfo();
        Assert.testAssertion( debugModule != null && debugModule.name != null && debugModule.name.length() > 0 );
        info.setModuleName(debugModule.name);
        info.setDebugOn(debug);
        info.setModule((int) (Math.random() * Integer.MAX_VALUE));

        ActionScriptCompiler ourCompiler = packageManager.createCompiler(info, actionType, compileFlags, line);
        ((MxmlActionScriptCompiler) ourCompiler).setKeepGenerated(keepGenerated);

        if (classname != null)
        {
            ourCompiler.setClassnameForRegister(classname, linkage);
        }

        String script = debugModule.text = generatedCode.toString();
        boolean success;
        if (actionType == ActionType.kPackageActions)
        {
            // The old package is dropped first so that a recompiled class replaces the stale entry
            // instead of being resolved against it.
            packageManager.removePackage(className);
            asPackage = ourCompiler.compilePackage(className, script, debugModule.name);
            success = (asPackage != null);

            if (success)
            {
                // Packages compiled from generated text may have no source path; the module name
                // is used instead so later messages and debug data still have a location.
                if (asPackage.getFullASPath() == null)
				{
					asPackage.setFullASPath(debugModule.name);
				}
                packageManager.addPackage(asPackage);
            }
        }
        else
        {
            ourCompiler.compile(script, true);
            // Success for actions depends on the compiler's error state, not on the compile call
            // returning, since compile itself gives no result here.
            success = ! ourCompiler.errorsExist();
            if (success)
            {
                byte[] asBytes = ourCompiler.getAsBytes();
                SwfDecoder swfIn = new SwfDecoder(asBytes, packageManager.getCurrentPlayerVersion());
                DebugTable table = null;
                if (debug)
                {
					// Debug data is only requested when debugging, and the decoded table lets the
					// action decoder attach line records to the actions.
					byte[] debugBytes = ourCompiler.getDebugData(0);
                	table = new DebugTable();
                	new DebugDecoder(debugBytes).readTags(table);
				}
				// Decodes the whole byte array back into an action list for the caller.
				actionList = new ActionDecoder(swfIn, table).decode(asBytes.length);
            }
        }

        return success;
    }

    /**
     * Compile the code as a package
     *
     * @return AsPackage, the compiled package.
     */
    AsPackage compilePackage(String className) throws IOException
	{
		// Null means the compile failed; asPackage is only meaningful after a successful package
		// compile.
		return compile(className) ? asPackage : null;
	}

    /**
     * Compile the code as actions
     *
     * @return ActionList, the compiled code.
     */
    ActionList compileActions() throws IOException {
		// Null means the compile reported errors; actionList keeps the previous result otherwise
		// untouched.
		return compile(null) ? actionList : null;
	}

	public String toString()
	{
		return generatedCode.toString();
	}
}
