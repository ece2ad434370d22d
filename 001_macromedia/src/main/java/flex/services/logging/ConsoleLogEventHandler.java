package flex.services.logging;

import java.io.PrintStream;

/**
 * A <code>ConsoleLogEventHandler</code> logs messages to either
 * <code>System.out</code> or <code>System.err</code>.
 * 
 * @exclude
 */
public class ConsoleLogEventHandler extends LogEventHandler
{
	//-----------------------------------------------------
    //
    //  Public API
    //
    //-----------------------------------------------------

    public ConsoleLogEventHandler()
    {   
    }

    /**
     * Logs a <code>String</code> representation of the <code>LogEvent</code>
     * to the console.
     * 
     * @param event <code>LogEvent</code> to log.
     * 
     * @return used for technology-specific logging implementation. Defaults to <code>true</code>.
     */ 
    public boolean logEvent(LogEvent event)
    {
    	PrintStream out = System.out;
    	// Event type 1 goes to System.err; every other type goes to System.out.
    	switch (event.getType())
       	{
        case LogEvent.ERROR: // error events go to System.err
            out = System.err;
            break;
       	default:        
       		break;
    	}
    	
    	// Serialises output from this handler across threads; the message is also formatted inside
    	// the lock.
    	synchronized (this)
        {
    		out.println(event.getFormattedMessage(getFormat()));	        
        }
        
        // Always reports success, even if the stream has an error.
        return true;
    }
}
