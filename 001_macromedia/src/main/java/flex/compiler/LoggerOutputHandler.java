package flex.compiler;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Writes compiler messages to the servlet log, reporting the compiled mxml file under the
 * request's servlet path.
 */
public class LoggerOutputHandler extends BufferOutputHandler
{
    private HttpServletRequest request;
    private GenericServlet servlet;
    private String mxmlFileName;
    /**
     * Taken from the stage; when false, warnings are still counted but not logged.
     */
    private boolean warnings = true;

    public LoggerOutputHandler(Stage stage, GenericServlet servlet, HttpServletRequest request, String mxmlFileName)
    {
        super(stage);
        this.servlet = servlet;
        this.request = request;
        this.mxmlFileName = mxmlFileName;
        warnings = stage.showAllWarnings;
    }

    /**
     * Notify the handler that an error has occurred.
     *
     * @param code Unique error code.
     * @param line line number of error.
     * @param path path to file with error.
     * @param description description of error.
     */
    public void error(int code, int line, String path, String description)
    {
        errorsExist = true;
        // Messages for the compiled mxml file are shown under the servlet path of the request,
        // since that is the name the client used.
        if (path.equals(mxmlFileName))
        {
            path = request.getServletPath();
        }
        servlet.log("Error: " + description);
        printLocation(path, line);
    }

    /**
     * Notify the handler that an error has occurred.
     *
     * @param code Unique error code.
     * @param xmlLineNumber line number in xml path of error.
     * @param xmlPath path to file with error.
     * @param actionScriptLineNumber line number in action script path of error.
     * @param actionScriptPath path to file with error.
     * @param description description of error.
     */
    public void error(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber, String actionScriptPath,
                       String description)
    {
        errorsExist = true;
        if (xmlPath.equals(mxmlFileName))
        {
            xmlPath = request.getServletPath();
        }
        servlet.log("Error: " + description);
        // Logs both the xml location and the generated ActionScript location so each can be found.
        printLocation(xmlPath, xmlLineNumber);
        printLocation(actionScriptPath, actionScriptLineNumber);
    }

    private void printLocation(String path, int line)
    {
        // A line of 0 or less means no line is known, so only the path is printed.
        if (line > 0)
        {
            servlet.log("\tat " + path + ":" + line);
        }
        else
            servlet.log("\tat " + path);
    }

    /**
     * Notify the handler that a warning has occurred.
     *
     * @param code Unique error code.
     * @param line line number of error.
     * @param path path to file with error.
     * @param description description of error.
     */
    public void warning(int code, int line, String path, String description)
    {
        // Set even when warnings are not shown, so warningsExist reports them regardless.
        warningsExist = true;
        if (warnings)
        {
            if (path.equals(mxmlFileName))
            {
                path = request.getServletPath();
            }
            servlet.log("Warning: " + description);
            printLocation(path, line);
        }
    }

    /**
     * Notify the handler that a warning has occurred.
     *
     * @param code Unique error code.
     * @param xmlLineNumber line number in xml path of error.
     * @param xmlPath path to file with error.
     * @param actionScriptLineNumber line number in action script path of error.
     * @param actionScriptPath path to file with error.
     * @param description description of error.
     */
    public void warning(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                         String actionScriptPath, String description)
    {
        warningsExist = true;
        if (warnings)
        {
            if (xmlPath.equals(mxmlFileName))
            {
                xmlPath = request.getServletPath();
            }
            servlet.log("Warning: " + description);
            printLocation(xmlPath, xmlLineNumber);
            printLocation(actionScriptPath, actionScriptLineNumber);
        }
    }

    /**
     * Notify the handler that info has occurred.
     *
     * @param code Unique info code.
     * @param line line number of info.
     * @param path path to file with info.
     * @param description description of info.
     */
    public void info(int code, int line, String path, String description)
    {
        // Info messages are always logged, unlike warnings, and set no flag.
        if (path.equals(mxmlFileName))
        {
            path = request.getServletPath();
        }
        servlet.log("Info: " + description);
        printLocation(path, line);
    }

    /**
     * Notify the handler that info has occurred.
     *
     * @param code Unique info code.
     * @param xmlLineNumber line number in xml path of info.
     * @param xmlPath path to file with info.
     * @param actionScriptLineNumber line number in action script path of info.
     * @param actionScriptPath path to file with info.
     * @param description description of info.
     */
    public void info(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                         String actionScriptPath, String description)
    {
        if (xmlPath.equals(mxmlFileName))
        {
            xmlPath = request.getServletPath();
        }
        servlet.log("Info: " + description);
        printLocation(xmlPath, xmlLineNumber);
        printLocation(actionScriptPath, actionScriptLineNumber);
    }

}
