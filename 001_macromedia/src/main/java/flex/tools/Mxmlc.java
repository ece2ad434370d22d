/*
 * Command-line entry point that compiles one or more MXML files. main parses the arguments into
 * CmdLineOptions with two extra options and checks the license, then loops over the files. One
 * MxmlCompiler and one MxmlManager are created for the first file and reused for the rest, and
 * each file gets its own copy of the stage. A failed file is recorded and the loop goes on, and
 * the exit code is 0 only when every file compiled. The console message handler installed at the
 * start is swapped back out in finally.
 */
package flex.tools;

import flex.compiler.ConsoleOutputHandler;
import flex.compiler.MessageHandler;
import flex.compiler.MxmlCompiler;
import flex.compiler.MxmlManager;
import flex.compiler.OutputHandler;
import flex.compiler.Stage;
import flex.services.ServiceFactory;
import flex.services.license.LicenseService;
import flex.util.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import macromedia.util.AssertionFailedError;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/**
 * flex.tools.Mxmlc: A commandline driver for the MXML compiler.
 */

public class Mxmlc
{
    /**
     * Exit directly when done, or simply return?
     */
    public static boolean exit = true;
    static
    {
        // When flex.platform.CLR is set, main returns instead of calling System.exit, so a hosting
        // process keeps running.
        if( System.getProperty("flex.platform.CLR") != null )
        {

            exit = false;
        }
    }
    static private final String DEBUG_PASSWORD = "-debugpassword";

    static private final String ACCESSIBLE = "-accessible";

    /**
     * Flags take no value and args take one. Both sets are handed to CmdLineOptions, and its
     * savedCustomFlags and savedCustomArgs maps are read back below.
     */
    static private Set customFlags = new HashSet();
    static private Set customArgs = new HashSet();

    static
    {  // Install custom flags.
        customFlags.add(ACCESSIBLE);
        customArgs.add( DEBUG_PASSWORD );
    }

    static private String COMPILER_USAGE =
        "Usage: mxmlc " + CmdLineOptions.usage + " [" + DEBUG_PASSWORD  +" password] [" + ACCESSIBLE + "] " + "[-batch] foo.mxml";

    public static MxmlManager manager = null;

    public static MxmlCompiler mxmlCompiler = null;

    /** mxmlc Execution entry point from the VM */
    public static void main(String[] args)
    {
        // see if any of them tell the compiler version
        if (CmdLineOptions.checkVersion(args)) return;

        // Set up MessageHandler
        boolean success = true;
        OutputHandler outHandler = new ConsoleOutputHandler(null, null);
        // The previous handler is kept so that finally can restore it.
        MessageHandler oldHandler = MessageHandler.setThreadLocalMessageHandler(outHandler);
        CmdLineOptions options = null;
        try
        {
            options = new CmdLineOptions(args, customFlags, customArgs, 1, -1);

            options.stage.debugPassword =
                    (String)options.savedCustomArgs.get(DEBUG_PASSWORD);
            if( options.savedCustomFlags.get(ACCESSIBLE) != null)
            {
                options.stage.accessible = true;

            }


            // An expired beta or a license without MXML compilation stops here, before any file is
            // read. These returns leave main before the exit check, so System.exit is not called.
            LicenseService ls =  ServiceFactory.getLicenseService();
            if( ls.isBetaExpired( ) )
            {
               System.err.println( ls.expiredMessage() );
               return;
            }

            if( !ls.isMxmlCompileEnabled( ) )
            {
                System.err.println( "The current license does not support this feature.");
                return;
            }

            // SWFs compiled with Trial and Developer editions expire,
            // make sure user knows this information
            if( ls.isTimeoutRestricted( ) )
            {
                 System.out.println("Warning: applications compiled into standalone SWFs " +
                        "using the Trial and Developer editions of Macromedia Flex expire " +
                        "1 day after creation.  This restriction is only in place for the " +
                        "Trial and Developer editions of Macromedia Flex.");

            }

            Stage xstage = options.stage;
            String webroot = options.webroot;
            long startTime = 0;

            Iterator file_i = options.files.iterator();
            while(file_i.hasNext())
            {
                String fname = (String)file_i.next();
                File file;
                try
                {
                    // A file whose canonical path can't be found is skipped without changing
                    // success.
                    file = FileUtils.getCanonicalFile(new File(fname));
                }
                catch( IOException ioe)
                {
                    if( Trace.error)
                        ioe.printStackTrace();

                    continue;
                }

                // reuse MxmlCompiler across all compiles
                if( mxmlCompiler == null )
                {
                    // The static fields persist across calls to main, so a later run in the same
                    // process reuses the compiler and manager. A new compiler always forces a new
                    // manager.
                    mxmlCompiler = new MxmlCompiler();
                    manager = null; // so it will init a new manager
                }

                if( manager == null )
                {
                    if (options.batch)
                    {
                        System.out.println("compiling " +  options.files.size()
                            + " files");
                        System.out.println("initializing MxmlManager...");
                        CmdLineUtils.setIOStreams("manager");
                        startTime = System.currentTimeMillis();

                    }
                    // The manager is set up from the first file that reaches this point and serves
                    // every later file.
                    manager = options.setupManager(xstage, file);
                    if (options.batch)
                    {
                        CmdLineUtils.resetIOStreams();
                        // Milliseconds are divided by 100 with integer division, then by 10.0,
                        // giving seconds to one decimal: 12345 ms gives 123, then 12.3.
                        double elapedTime = (System.currentTimeMillis() - startTime)/100/10.0;
                        String timeStr = ""+elapedTime;
                        System.out.println("initialize time: " + timeStr);
                    }
                }
                else
                {
                    // For a reused manager, only this thread's path resolver is reset to the web
                    // root.
                    PathResolver.setThreadLocalPathResolver(new PathResolver(webroot));
                }

                // Existence is checked after the manager is set up, so a missing first file still
                // initializes the manager.
                if( !file.isFile() )
                {
                    System.err.println("no such file: " + fname );
                    success = false;
                    continue;
                }

                boolean result = false;
                if (options.batch)
                {
                    System.out.println("compiling " + file.getName() + "...");
                    String fileName = file.getName();
                    // setIOStreams gets the file name without its last extension: foo.bar.mxml
                    // gives foo.bar.
                    if( file.getName().indexOf(".") > -1 )
                        fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                    CmdLineUtils.setIOStreams(fileName);
                    startTime = System.currentTimeMillis();
                }
                // Exceptions and assertion failures from one compile are only traced. result stays
                // false, so the file counts as failed and the loop continues.
                try
                {
                    String absolutePath = file.getAbsolutePath();

                    // make separate stage for sub compiles
                    Stage xxstage = xstage.copy();
                    xxstage.description = "Movie " + file.getName();

                    manager.initStage( xxstage, FileUtils.getAbsoluteFile(file).getParent());
                    result = mxmlCompiler.compile(absolutePath,
                                                                options.outputFileName,
                                                                xxstage);
                }
                catch( Exception e )
                {
                    if( Trace.error)
                        e.printStackTrace();
                }
                catch( AssertionFailedError afe)
                {
                    if( Trace.error)
                        afe.printStackTrace();
                }
                if (options.batch)
                {
                    CmdLineUtils.resetIOStreams();
                    double elapedTime = (System.currentTimeMillis() - startTime)/100/10.0;
                    String timeStr = ""+elapedTime;
                    System.out.println("compiled " + file.getName() + " result: " + result + " time: " + timeStr + "s");
                }
                else
                    if( !result )
                    {
                        System.err.println( "Failed to compile "
                            + file.getName());
                    }

                // One failed file makes the whole run fail, but later files are still compiled.
                success &= result;
            }
        }
        catch (Exception e)
        {
            // Bad arguments print the message and the usage text. Any other error prints a stack
            // trace.
            if (e instanceof IllegalArgumentException)
            {
                success = false;
                System.err.println("Error: " + e.getMessage());
                System.err.println("");
                System.err.println(COMPILER_USAGE);
            }
            else
            {
                success = false;
                e.printStackTrace();
            }

        }
        catch( Throwable t)
        {
            success = false;
            t.printStackTrace();
        }
        finally
        {
            // Runs even on the early license returns, so the thread gets its old handler back.
            // Batch streams are reset in case a compile left them redirected.
            MessageHandler.setThreadLocalMessageHandler(oldHandler);
            if (options != null && options.batch)
            {
                CmdLineUtils.resetIOStreams();
            }
        }
        if( exit )
        {
            // The status is 1 when any file failed or setup threw.
            System.exit(success?0:1);
        }

    }
}
