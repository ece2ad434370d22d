package flex.util;

/**
 * Facts about the server the program runs in.
 */
public class ServerUtil
{
    /**
     * Tells whether the program runs on .NET (the <code>flex.platform.CLR</code> property is set).
     */
    public static boolean isDotNet()
    {
        // Any value counts, even an empty string; only absence means not .NET.
        return System.getProperty("flex.platform.CLR") != null;
    }

    /**
     * Returns the name of the configuration file, for messages.
     */
    public static String getFlexConfig()
    {
        return "flex-config.xml";
    }
}
