/*
 * Shared string constants for compiler configuration: descriptor file names, the MXML namespace
 * URI, brace-delimited placeholder tokens and default gateway and proxy paths.
 */
package flex.compiler;

/**
 * This is an interface containing constants used by the
 * Flex Compiler configuration.
 *
 */
public interface ConfigConstants
{
    public static final String INSTALLED_COMPONENTS_XML = "InstalledFlashComponents.xml";
    public static final String CATALOG_XML = "Catalog.xml";

    public static final String MXML_NAMESPACE = "http://www.macromedia.com/2003/mxml";
    public static final String TOKEN_CONTEXT_ROOT = "{context.root}";
    public static final String TOKEN_LOCALSERVER = "{localserver}";

    public static final String DEFAULT_AMFGATEWAY_URL = "/amfgateway";
    public static final String DEFAULT_PROXY_URL = "/flashproxy";
}
