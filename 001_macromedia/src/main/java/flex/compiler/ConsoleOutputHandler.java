/*
 * Writes compiler messages to the console. Errors go to standard error and set errorsExist, while
 * warnings and infos go to standard output and set no flag. Each message prints a one-line header
 * with its code, then indented location lines built by printLocation; the two-location overloads
 * print the XML location before the ActionScript one. The suppressMessages flag silences printing
 * but not the error flag, and the two stored streams are only handed back by the accessors.
 */
package flex.compiler;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * An OutputHandler that prints messages to the console.
 */
public class ConsoleOutputHandler extends OutputHandler
{
    // ------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------

    public ConsoleOutputHandler()
    {
    }

    /**
     * The streams are stored as given. The no-argument constructor leaves both null, so the
     * accessors then return null.
     */
    public ConsoleOutputHandler(OutputStream debugOut, OutputStream swfOut)
    {
        this.debugOut = debugOut;
        this.swfOut = swfOut;
    }

    // ------------------------------------------------------------
    // Member Variables
    // ------------------------------------------------------------

    private OutputStream swfOut;
    private OutputStream debugOut;

    // ------------------------------------------------------------
    // Accessor Methods
    // ------------------------------------------------------------

    public OutputStream getSwfStream()
    {
        return swfOut;
    }

    public OutputStream getSwdStream()
    {
        return debugOut;
    }

    // ------------------------------------------------------------
    // Errors
    // ------------------------------------------------------------

    public void error(int code, int line, String path, String description)
    {
        // Set before the suppression check, so a suppressed error still counts toward errorsExist.
        errorsExist = true;

        if (!suppressMessages)
        {
            // A code of zero or less drops the number: code 5 gives "Error 5: text", while code 0
            // gives "Error: text".
            System.err.println((code > 0 ? ("Error " + code + ": ") : "Error: ") + description);

            printLocation(path, line, System.err);
        }
    }

    public void error(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber, String actionScriptPath, String description)
    {
        errorsExist = true;

        if (!suppressMessages)
        {
            System.err.println((code > 0 ? ("Error " + code + ": ") : "Error: ") + description);

            // Either location may be absent, because printLocation skips it, so a message shows
            // zero, one or two location lines.
            printLocation(xmlPath, xmlLineNumber, System.err);
            printLocation(actionScriptPath, actionScriptLineNumber, System.err);
        }
    }

    /**
     * Prints nothing for a null or empty path. A line of zero or less prints the path alone:
     * ("a.mxml", 12) gives "(a.mxml:12)", while ("a.mxml", 0) gives "(a.mxml)".
     */
    private void printLocation(String path, int line, PrintStream out)
    {
        // now print path (filename)
        if (path != null && path.length() > 0)
        {
            if (line > 0)
            {
                out.println("      (" + path + ":" + line + ") ");
            }
            else
            {
                out.println("      (" + path + ") ");
            }
        }
    }

    // ------------------------------------------------------------
    // Warnings
    // ------------------------------------------------------------

    public void warning(int code, int line, String path, String description)
    {
        if (!suppressMessages)
        {
            // Uses the same code-prefix rule as errors, but writes to standard output and leaves
            // errorsExist untouched.
            System.out.println((code > 0 ? ("Warning " + code + ": ") : "Warning: ") + description);
            printLocation(path, line, System.out);
        }
    }

    public void warning(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber, String actionScriptPath, String description)
    {
        if (!suppressMessages)
        {
            System.out.println((code > 0 ? ("Warning " + code + ": ") : "Warning: ") + description);
            printLocation(xmlPath, xmlLineNumber, System.out);
            printLocation(actionScriptPath, actionScriptLineNumber, System.out);
        }
    }

    // ------------------------------------------------------------
    // Infos
    // ------------------------------------------------------------

    public void info(int code, int line, String path, String description)
    {
        if (!suppressMessages)
        {
            // Uses the same format as warnings, with an "Info" prefix.
            System.out.println((code > 0 ? ("Info " + code + ": ") : "Info: ") + description);
            printLocation(path, line, System.out);
        }
    }

    public void info(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber, String actionScriptPath, String description)
    {
        if (!suppressMessages)
        {
            System.out.println((code > 0 ? ("Info " + code + ": ") : "Info: ") + description);
            printLocation(xmlPath, xmlLineNumber, System.out);
            printLocation(actionScriptPath, actionScriptLineNumber, System.out);
        }
    }

}
