/*
 * Wraps one java.util.logging logger, mapping debug to FINE, info to INFO, warn to WARNING and
 * error to SEVERE. The overloads that take a Throwable pass it to the handlers with the message.
 */
package flex.messaging.log;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Writes the messages of one log category.
 */
public class Logger
{
    private final java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger)
    {
        this.logger = logger;
    }

    public void debug(String message)
    {
        logger.log(Level.FINE, message);
    }

    /**
     * Logs a message whose {0}, {1}, ... stand for the given arguments.
     */
    public void debug(String message, Object[] args)
    {
        // The level check comes first, so MessageFormat is not run when FINE is off; for example
        // ("sent {0}", ["a"]) logs "sent a".
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, MessageFormat.format(message, args));
    }

    public void info(String message)
    {
        logger.log(Level.INFO, message);
    }

    public void warn(String message)
    {
        logger.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable t)
    {
        logger.log(Level.WARNING, message, t);
    }

    public void error(String message)
    {
        logger.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable t)
    {
        logger.log(Level.SEVERE, message, t);
    }
}
