package flex.services.logging;

import flex.services.config.LoggingConfiguration;

/**
 * @exclude
 * A <code>Logger</code> does very simple logging.  It contains four logging methods.
 */
public interface Logger 
{

	/** gets called at initialization time on the logger , after it has been created. */
	void initializeLogger(LoggingConfiguration config);
	//---------------------
	//
	//
	//	Public API
	//
	//---------------------
    /**
     * set the log level of the logger.
     */
     void setLogLevel(String level);
    
    /**
     * Sets the <code>LogEventHandler</code>.
     * 
     * @param leh <code>LogEventHandler</code> to set.
     */ 
    void addLogEventHandler(LogEventHandler leh);
    
    void start();
    void stop();
    // level checks and logging
    boolean isDebugEnabled();
    /**
     * There is no isErrorEnabled check; error logging has no level query in this interface.
     */
    boolean isInfoEnabled();
    boolean isWarningEnabled();
    /**
     * Debug, warning and error each have a plain form and a form taking a Throwable; info has only
     * the plain form.
     */
    void logDebug(String s);

    void logDebug(String s, Throwable x);
    void logWarning(String s);        
    void logWarning(String s, Throwable x);
    void logError(String s);
    void logError(String s, Throwable x);    
    void logInfo(String s);
}
