/*
 * Compiles single MXML files for a host program that embeds the compiler. initCompiler must be
 * called first: it parses the arguments into the shared static options, creates the compiler and
 * clears the manager. Each compile call reuses one manager, built on the first call after
 * initCompiler, and works on its own copy of the stage so calls don't share per-movie settings.
 */
package flex.tools;

import flex.compiler.MxmlCompiler;
import flex.compiler.MxmlManager;
import flex.compiler.Stage;

import java.io.File;

public class EmbeddedMxmlc
{


    public static MxmlManager manager = null;
    public static CmdLineOptions options;
    public static MxmlCompiler mxmlCompiler;

    public static void initCompiler(String[] compilerArgs) throws IllegalArgumentException
    {
        manager = null; // so compile() will reinit

        mxmlCompiler = new MxmlCompiler();

        // no custom flags or args are processed here
        options = new CmdLineOptions(compilerArgs, null, null);
    }

    public static boolean compile(String inputFileName, String outputFileName) throws Exception
    {
        boolean result = false;
        if (options == null)
            throw new Exception("Embedded compiler has not yet been initialized");
        java.io.File file = new java.io.File(inputFileName);
        if (!file.isFile())
        {
            throw new Exception( "no such file: " + inputFileName);
        }

        if( manager == null )
        {
            // Built from the first file compiled after initCompiler and reused by every later call
            // until initCompiler clears it again.
            manager = options.setupManager(options.stage, file);
        }

        String absolutePath = file.getAbsolutePath();

        // make separate stage for sub compiles
        Stage xstage = options.stage.copy();
        xstage.description = "Movie " + outputFileName;

        manager.initStage(xstage, file.getAbsoluteFile().getParent());
        result = mxmlCompiler.compile(absolutePath, outputFileName, xstage);


        // A false result is turned into an exception, so a normal return is always true.
        if( !result )
        {
            throw new Exception("Failed to compile " + file.getName());
        }
        return result;
    }
}
