package flex.services.logging;

import flex.services.config.LoggingConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * @exclude
 * The <code>Logger</code> of the services: it hands every event at or above its level to its
 * <code>LogEventHandler</code>s.
 */
public class LoggerService implements Logger
{
    /**
     * Uses the same indexes as the LogEvent types, so a name's index is its level.
     */
    private static final String[] LEVELS = {null, "error", "warn", "info", "debug"};

    private List handlers = new ArrayList();
    /**
     * Events with a type above the level are dropped. At info, error, warning and info pass.
     */
    private int level = LogEvent.INFO;

    /**
     * Returns a logger that writes to the console at level info.
     */
    public static Logger createDefaultLogger()
    {
        Logger logger = new LoggerService();
        logger.addLogEventHandler(new ConsoleLogEventHandler());
        return logger;
    }

    /**
     * Replaces the handlers and level of this logger with those of the configuration.
     */
    public void initializeLogger(LoggingConfiguration config)
    {
        // The old handlers are closed first, so calling this again does not add a second set.
        stop();
        setLogLevel(config.getLogLevel());
        if (config.isConsoleEnable())
        {
            addLogEventHandler(new ConsoleLogEventHandler());
        }
        if (config.isEventEnable())
        {
            addLogEventHandler(new WindowsLogEventHandler(LoggerService.class.getName()));
        }
        if (config.isFileEnable())
        {
            // A bad size or an unwritable file is logged through the handlers already added, and
            // logging goes on without the file.
            try
            {
                addLogEventHandler(new FileLogEventHandler(config.getFileName(),
                                                           parseSize(config.getFileMaximumSize()),
                                                           config.getFileMaximumBackups()));
            }
            catch (Exception e)
            {
                logError("Logger: cannot write the log file " + config.getFileName(), e);
            }
        }
    }

    /**
     * Sets the level: debug, info, warn or error, in any case. Other values leave it unchanged.
     */
    public void setLogLevel(String level)
    {
        // Starts at 1 to skip the null slot. A null level matches nothing, because
        // equalsIgnoreCase(null) is false.
        for (int i = 1; i < LEVELS.length; i++)
        {
            if (LEVELS[i].equalsIgnoreCase(level))
            {
                this.level = i;
            }
        }
    }

    public void addLogEventHandler(LogEventHandler leh)
    {
        // The handler list is guarded by its own lock, which log and stop also take.
        synchronized (handlers)
        {
            handlers.add(leh);
        }
    }

    /**
     * Handlers write as soon as they are added, so there is nothing to start.
     */
    public void start()
    {
    }

    /**
     * Closes and removes every handler.
     */
    public void stop()
    {
        synchronized (handlers)
        {
            for (Iterator i = handlers.iterator(); i.hasNext();)
            {
                ((LogEventHandler)i.next()).close();
            }
            handlers.clear();
        }
    }

    public boolean isDebugEnabled()
    {
        return level >= LogEvent.DEBUG;
    }

    public boolean isInfoEnabled()
    {
        return level >= LogEvent.INFO;
    }

    public boolean isWarningEnabled()
    {
        return level >= LogEvent.WARNING;
    }

    public void logDebug(String s)
    {
        log(LogEvent.DEBUG, s, null);
    }

    public void logDebug(String s, Throwable x)
    {
        log(LogEvent.DEBUG, s, x);
    }

    public void logWarning(String s)
    {
        log(LogEvent.WARNING, s, null);
    }

    public void logWarning(String s, Throwable x)
    {
        log(LogEvent.WARNING, s, x);
    }

    public void logError(String s)
    {
        log(LogEvent.ERROR, s, null);
    }

    public void logError(String s, Throwable x)
    {
        log(LogEvent.ERROR, s, x);
    }

    public void logInfo(String s)
    {
        log(LogEvent.INFO, s, null);
    }

    private void log(int type, String s, Throwable x)
    {
        // Tested before the event is built, so dropped messages create nothing.
        if (type > level)
            return;

        LogEvent event = new LogEvent(type, s, x);
        // Holding the lock while writing keeps the events of concurrent threads whole and in the
        // same order in every handler.
        synchronized (handlers)
        {
            for (Iterator i = handlers.iterator(); i.hasNext();)
            {
                ((LogEventHandler)i.next()).logEvent(event);
            }
        }
    }

    /**
     * Reads a size such as "200KB", "2MB" or "4096" as a number of bytes.
     */
    static int parseSize(String size)
    {
        // For example, " 2 mb " becomes "2MB", then 2 * 1048576 = 2097152 bytes. No unit means
        // bytes.
        String s = size.trim().toUpperCase();
        int unit = 1;
        if (s.endsWith("KB"))
            unit = 1024;
        else if (s.endsWith("MB"))
            unit = 1024 * 1024;
        if (unit != 1)
            s = s.substring(0, s.length() - 2).trim();
        // Other text throws NumberFormatException, which initializeLogger catches. A large number
        // can overflow int.
        return Integer.parseInt(s) * unit;
    }

    /**
     * Writes events to a file through <code>java.util.logging.FileHandler</code>. With backups the
     * current file is name.0 and the older ones name.1, name.2, and so on.
     */
    private static class FileLogEventHandler extends LogEventHandler
    {
        private FileHandler out;

        FileLogEventHandler(String fileName, int maximumSize, int maximumBackups) throws Exception
        {
            // % is doubled because FileHandler reads it as a pattern escape. The count is backups
            // + 1 so it includes the current file, and true appends to it.
            out = new FileHandler(fileName.replaceAll("%", "%%"), maximumSize, maximumBackups + 1, true);
            out.setFormatter(new Formatter()
            {
                public String format(LogRecord record)
                {
                    // The message is already fully formatted, so only a line separator is added.
                    return record.getMessage() + System.getProperty("line.separator");
                }
            });
        }

        public boolean logEvent(LogEvent event)
        {
            out.publish(new LogRecord(Level.INFO, event.getFormattedMessage(getFormat())));
            // Flushed after every event so each line reaches the file at once.
            out.flush();
            return true;
        }

        void close()
        {
            out.close();
        }
    }
}
