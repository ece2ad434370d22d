package flex.compiler;

import java.util.HashSet;

/**
 * Base class for message handlers.
 *
 */
public abstract class MessageHandler
{
    /**
     * Notify the handler that an error has occurred.
     *
     * @param code Unique error code.
     * @param line line number of error.
     * @param path path to file with error.
     * @param description description of error.
     */
    public abstract void error(int code, int line, String path, String description);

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
    public abstract void error(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                               String actionScriptPath, String description);

    /**
     * Notify the handler that a warning has occurred.
     *
     * @param code Unique error code.
     * @param line line number of error.
     * @param path path to file with error.
     * @param description description of error.
     */
    public abstract void warning(int code, int line, String path, String description);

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
    public abstract void warning(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                                 String actionScriptPath, String description);

    /**
     * Notify the handler that info has occurred.
     *
     * @param code Unique info code.
     * @param line line number of info.
     * @param path path to file with info.
     * @param description description of info.
     */
    public abstract void info(int code, int line, String path, String description);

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
    public abstract void info(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                                 String actionScriptPath, String description);
    /**
     * Returns true if any errors have been reported.
     *
     * @return true if any errors have been reported.
     */
    public boolean errorsExist() { return errorsExist; }

    /**
     * Returns true if any warnings have been reported.
     *
     * @return true if any warnings have been reported.
     */
    public boolean warningsExist() { return warningsExist; }

    /**
     * Returns true if any bad classes have been reported.
     *
     * @return true if any bad classes have been reported.
     */
    public boolean badClassExist() { return badClasses != null && badClasses.size() != 0; }

    /**
     * Adds a bad class to the list, unless bad classes are ignored.
     */
    public void addBadClass(String className)
    {
        // Once ignoreBadClasses has been called, bad classes are dropped, so badClassExist stays
        // false for classes reported later.
        if (ignoreBadClasses)
            return;

        // The set is created on first use, which is why badClassExist also checks for null.
        if (badClasses == null)
            badClasses = new HashSet(3);
        if (!badClasses.contains(className))
            badClasses.add(className);
    }

    public void ignoreBadClasses()
    {
        ignoreBadClasses = true;
    }

    public void setSuppressMessages (boolean suppressMessages)
    {
        this.suppressMessages = suppressMessages;
    }

    protected boolean errorsExist;
    protected boolean warningsExist;
    protected HashSet badClasses;
    protected boolean ignoreBadClasses;
    protected boolean suppressMessages;

    /**
     * Each thread has its own handler, so concurrent compilations report to separate handlers.
     */
    private static ThreadLocal threadLocal = new ThreadLocal();

    /**
     * Installs h for the current thread and returns the one it replaces, or null, so a caller can
     * restore it afterwards.
     */
    public static final MessageHandler setThreadLocalMessageHandler(MessageHandler h)
    {
        Object obj = getThreadLocalMessageHandler();
        threadLocal.set(h);
        return obj != null ? (MessageHandler)obj : null;
    }
    public static final MessageHandler getThreadLocalMessageHandler()
    {
        return (MessageHandler)threadLocal.get();
    }
}
