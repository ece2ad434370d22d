package flex.services.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;

/**
 * @exclude
 * A <code>LogEvent</code> is one message of the logger, with its type and time.
 */
public class LogEvent
{
    // event types; a logger at a given level passes the types up to that level
    static final int ERROR = 1;
    static final int WARNING = 2;
    static final int INFO = 3;
    static final int DEBUG = 4;

    /**
     * Indexed by type. Slot 0 is unused because the types start at 1.
     */
    private static final String[] TYPE_NAMES = {null, "Error", "Warning", "Info", "Debug"};

    private int type;
    private String message;
    private Throwable throwable;
    /**
     * The time the event was created, not written, so every handler prints the same time.
     */
    private Date date = new Date();

    LogEvent(int type, String message, Throwable throwable)
    {
        this.type = type;
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Returns the type of the event: 1 error, 2 warning, 3 info, 4 debug.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Formats the event with a <code>java.text.MessageFormat</code> pattern whose arguments are
     * {0} the time, {1} the type name and {2} the message. The stack trace of the event's
     * exception, if any, follows on the next lines.
     *
     * @param format the pattern.
     * @return the formatted message.
     */
    public String getFormattedMessage(String format)
    {
        // The arguments follow the {0}, {1}, {2} order of the pattern. A type outside 1 to 4
        // throws ArrayIndexOutOfBoundsException.
        String text = MessageFormat.format(format, new Object[] {date, TYPE_NAMES[type], message});
        if (throwable == null)
            return text;

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(text);
        throwable.printStackTrace(pw);
        pw.flush();
        // trim drops the line separator that printStackTrace ends with; each handler adds its own.
        return sw.toString().trim();
    }
}
