package flex.services;

/**
 * Version and build of the product, written into every SWF's product information.
 */
public class VersionInfo
{
    public static final int FLEX_MAJOR_VERSION = 1;
    public static final int FLEX_MINOR_VERSION = 5;

    /**
     * The build is 0, so buildMessage gives "Version 1.5 build 0".
     */
    private static final long BUILD = 0;

    public static String getBuild()
    {
        return Long.toString(BUILD);
    }

    public static long getBuildAsLong()
    {
        return BUILD;
    }

    /**
     * Returns the version and build, for the log.
     */
    public static String buildMessage()
    {
        return "Version " + FLEX_MAJOR_VERSION + "." + FLEX_MINOR_VERSION + " build " + getBuild();
    }
}
