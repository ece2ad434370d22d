package flex.messaging.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for reporting exceptions.
 */
public class ExceptionUtil
{
    /**
     * Returns the stack trace of the throwable as text.
     */
    public static String toString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushed so all the trace text is in the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
