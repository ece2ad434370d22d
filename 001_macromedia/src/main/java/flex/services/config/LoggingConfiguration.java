/*
 * Holds logging settings in plain mutable fields with defaults; LoggerService.initializeLogger
 * reads them to pick console, event-log and file handlers and the level. Setters check nothing, so
 * a bad value shows up only when the logger uses it.
 */
package flex.services.config;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where the server logs (console, file, system event log) and from which level on.
 */
public class LoggingConfiguration
{
    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------

    private boolean consoleEnable = true;
    /**
     * Defaults to false, like eventEnable, so only console logging is on until a configuration
     * turns the others on.
     */
    private boolean fileEnable;
    private boolean eventEnable;
    /**
     * LoggerService.setLogLevel matches this ignoring case; any other value leaves the logger's
     * current level unchanged.
     */
    private String logLevel = "info";
    private String fileName = "flex.log";
    /**
     * LoggerService.parseSize turns "200KB" into 200 * 1024 = 204800 bytes; a non-number throws
     * inside initializeLogger's try, so it logs an error and adds no file handler.
     */
    private String fileMaximumSize = "200KB";
    /**
     * LoggerService passes this plus one as the FileHandler file count, so 3 keeps four files: the
     * current one and three older ones.
     */
    private int fileMaximumBackups = 3;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public LoggingConfiguration()
    {
    }

    //--------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------

    public boolean isConsoleEnable()
    {
        return consoleEnable;
    }

    public void setConsoleEnable(boolean consoleEnable)
    {
        this.consoleEnable = consoleEnable;
    }

    public boolean isFileEnable()
    {
        return fileEnable;
    }

    public void setFileEnable(boolean fileEnable)
    {
        this.fileEnable = fileEnable;
    }

    public boolean isEventEnable()
    {
        return eventEnable;
    }

    public void setEventEnable(boolean eventEnable)
    {
        this.eventEnable = eventEnable;
    }

    /**
     * One of debug, info, warn or error, in any case.
     */
    public String getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(String logLevel)
    {
        this.logLevel = logLevel;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Size of one log file, as a number of bytes with an optional KB or MB unit, for example
     * "200KB".
     */
    public String getFileMaximumSize()
    {
        return fileMaximumSize;
    }

    public void setFileMaximumSize(String fileMaximumSize)
    {
        this.fileMaximumSize = fileMaximumSize;
    }

    /**
     * Number of full log files kept besides the current one.
     */
    public int getFileMaximumBackups()
    {
        return fileMaximumBackups;
    }

    public void setFileMaximumBackups(int fileMaximumBackups)
    {
        this.fileMaximumBackups = fileMaximumBackups;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public String toString()
    {
        // Each println ends its field with the platform line separator, including the last one.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("LoggingConfiguration:");
        pw.println("consoleEnable = " + consoleEnable);
        pw.println("fileEnable = " + fileEnable);
        pw.println("eventEnable = " + eventEnable);
        pw.println("logLevel = " + logLevel);
        pw.println("fileName = " + fileName);
        pw.println("fileMaximumSize = " + fileMaximumSize);
        pw.println("fileMaximumBackups = " + fileMaximumBackups);
        return sw.toString();
    }
}
