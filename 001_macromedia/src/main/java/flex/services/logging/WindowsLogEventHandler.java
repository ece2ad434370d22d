package flex.services.logging;

/**
 * @exclude 
 * A <code>WindowsLogEventHandler</code> accepts log events and discards them.
 */
public class WindowsLogEventHandler extends LogEventHandler
{
    
    //-----------------------------------------------------
    //
    //  Public API
    //
    //-----------------------------------------------------

    public WindowsLogEventHandler(String s)
    {
    }

    /**
     * Accepts a <code>LogEvent</code> without writing it anywhere.
     * 
     * @param event <code>LogEvent</code> to log.
     */ 
    public boolean logEvent(LogEvent event)
    {
    // Always reports success, although the event is not written anywhere.
    return true;
    }
}
