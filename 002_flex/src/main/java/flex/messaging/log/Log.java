/*
 * Gives static level checks against the "flex" java.util.logging logger and hands out one wrapper
 * per category. Category loggers are children of "flex", so they take their level and handlers
 * from it unless these are set on them.
 */
package flex.messaging.log;

/**
 * The broker's log: one Logger per category, written through java.util.logging
 * under the name "flex.&lt;category&gt;".
 */
public class Log
{
    private static final java.util.logging.Logger ROOT = java.util.logging.Logger.getLogger("flex");

    public static boolean isDebug()
    {
        // Debug maps to FINE, so isDebug is true only when FINE messages of the root would be
        // written.
        return ROOT.isLoggable(java.util.logging.Level.FINE);
    }

    public static boolean isInfo()
    {
        return ROOT.isLoggable(java.util.logging.Level.INFO);
    }

    public static boolean isWarn()
    {
        return ROOT.isLoggable(java.util.logging.Level.WARNING);
    }

    public static boolean isError()
    {
        return ROOT.isLoggable(java.util.logging.Level.SEVERE);
    }

    public static Logger getLogger(String category)
    {
        return new Logger(java.util.logging.Logger.getLogger("flex." + category));
    }
}
