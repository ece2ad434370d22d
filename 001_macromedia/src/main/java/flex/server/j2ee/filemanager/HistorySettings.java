package flex.server.j2ee.filemanager;

import flex.compiler.ConfigConstants;

import macromedia.util.StringUtils;

/**
 * Bean class to hold history settings for the HTML, HTML secure, JS and
 * SWF URIs.
 */
public class HistorySettings implements ConfigConstants
{
    /**
     * Constructor.
     *
     * @param contextRoot The servlet context root.
     */
    public HistorySettings(String contextRoot)
    {
        translateContextRoot(contextRoot);
    }

    /**
     * Field initializers run before the constructor body, so these URIs still hold the
     * {context.root} placeholder when translateContextRoot is called from the constructor.
     */
    private String historyEndpoint = HistoryFileManager.HISTORY_URI;
    private String htmlUri = historyEndpoint + "?action=" +
                                HistoryFileManager.HISTORY_ACTION_HTML;
    private String htmlSecureUri = historyEndpoint + "?action=" +
                                HistoryFileManager.HISTORY_ACTION_HTML_SECURE;
    private String jsUri = historyEndpoint + "?action=" +
                                HistoryFileManager.HISTORY_ACTION_JS;
    private String swfUri = historyEndpoint + "?action=" +
                                HistoryFileManager.HISTORY_ACTION_SWF;

    /**
     * Get the HTML URI.
     */
    public String getHtmlUri()
    {
        return htmlUri;
    }
    
    /**
     * Get the HTML Secure URI.
     */
    public String getHtmlSecureUri()
    {
        return htmlSecureUri;
    }

    /**
     * Get the JS URI.
     */
    public String getJsUri()
    {
        return jsUri;
    }

    /**
     * Get the SWF URI.
     */
    public String getSwfUri()
    {
        return swfUri;
    }

    /**
     * Translate the context root variable in the settings.
     *
     * @param contextRoot The servlet context root.
     */
    public void translateContextRoot(String contextRoot)
    {
        // Each field is substituted on its own because the URIs were built from the untranslated
        // endpoint; changing only historyEndpoint would leave the placeholder in the others.
        historyEndpoint = StringUtils.substitute(historyEndpoint, "{context.root}", contextRoot);
        htmlUri = StringUtils.substitute(htmlUri, "{context.root}", contextRoot);
        htmlSecureUri = StringUtils.substitute(htmlSecureUri, "{context.root}", contextRoot);
        jsUri = StringUtils.substitute(jsUri, "{context.root}", contextRoot);
        swfUri = StringUtils.substitute(swfUri, "{context.root}", contextRoot);
    }
}
