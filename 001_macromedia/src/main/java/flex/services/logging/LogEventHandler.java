package flex.services.logging;

/**
 * @exclude
 * A <code>LogEventHandler</code> writes the events of a logger to one destination.
 */
public abstract class LogEventHandler
{
    /**
     * This gives lines like "<date> <time> [Info] message", where {1} is the type name from
     * LogEvent.
     */
    private static final String FORMAT = "{0,date,yyyy-MM-dd HH:mm:ss} [{1}] {2}";

    /**
     * Logs a <code>LogEvent</code>.
     *
     * @param event <code>LogEvent</code> to log.
     * @return whether the event was written.
     */
    public abstract boolean logEvent(LogEvent event);

    /**
     * Returns the pattern that <code>LogEvent.getFormattedMessage</code> formats events with.
     */
    protected String getFormat()
    {
        // Subclasses may override this to change the line layout.
        return FORMAT;
    }

    /**
     * Releases what the handler holds open; the handler may not be used afterwards.
     */
    void close()
    {
    }
}
