package flex.messaging.util;

/**
 * String constants shared by the broker.
 */
public class StringUtils
{
    /**
     * The platform line separator, read once when the class loads.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
}
