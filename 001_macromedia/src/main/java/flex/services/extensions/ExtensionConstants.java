/*
 * Public static string constants for file name suffixes, including compound ones that join a
 * source suffix to an output suffix.
 */
package flex.services.extensions;

/**
 * File extension constants.
 */
public class ExtensionConstants
{
    public static String SWF_EXT = ".swf";
    public static String SWD_EXT = ".swd";

    /**
     * Ends with SWF_EXT, so an endsWith test for ".swf" is also true for these names.
     */
    public static String MXML_SWF_EXT = ".mxml.swf";
    public static String MXML_SWD_EXT = ".mxml.swd";

    public static String SWC_SWF_EXT = ".swc.swf";
    public static String SWC_SWD_EXT = ".swc.swd";

    public static String MXML_EXT = ".mxml";
    public static String SWC_EXT = ".swc";

    public static String SWS_EXT = ".sws";
}
