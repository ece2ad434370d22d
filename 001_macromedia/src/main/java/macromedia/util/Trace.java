package macromedia.util;

/**
 * Diagnostic trace switches and output. Each switch is off unless the system property
 * <code>flex.trace.&lt;name&gt;</code> is <code>true</code> at start-up.
 */
public class Trace
{
    public static boolean asc = flag("asc");
    public static boolean benchmark = flag("benchmark");
    public static boolean cache = flag("cache");
    public static boolean compileTime = flag("compileTime");
    public static boolean config = flag("config");
    public static boolean dependency = flag("dependency");
    public static boolean error = flag("error");
    public static boolean font = flag("font");
    public static boolean lib = flag("lib");
    public static boolean linker = flag("linker");
    public static boolean mxml = flag("mxml");
    public static boolean parser = flag("parser");
    public static boolean profiler = flag("profiler");
    public static boolean swc = flag("swc");
    public static boolean swf = flag("swf");
    public static boolean swo = flag("swo");

    private static boolean flag(String name)
    {
        try
        {
            return Boolean.getBoolean("flex.trace." + name);
        }
        catch (SecurityException e)
        {
            return false;
        }
    }

    /**
     * Writes one diagnostic line, with the current thread's name, to standard error.
     */
    public static void trace(String msg)
    {
        System.err.println("[" + Thread.currentThread().getName() + "] " + msg);
    }
}
