/*
 * Supplies the browser-history helper files to the shared map the file servlet serves from, keyed
 * by action names rather than paths. init stores a history swf and script once at start.
 * initializeDynamicFiles, run on the first request, creates the history settings and then builds a
 * plain and a secure HTML page that embed the swf. The pages fill in their FlashVars in the
 * browser with script that reads Vars, getSearch and lc_id from the top window, so the top page
 * must define them.
 */
package flex.server.j2ee.filemanager;

import flex.compiler.ConfigConstants;
import flex.services.ServiceFactory;
import flex.services.config.FlashPlayerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import macromedia.util.StringUtils;

class HistoryFileManager extends FileManager implements ConfigConstants
{
    // base URI of the internal history files
    public static String HISTORY_URI = "{context.root}/flex-internal";

    // Constants for actions used to indicate which action to perform
    public static String HISTORY_ACTION_SWF = "history_swf";
    public static String HISTORY_ACTION_JS = "history_js";
    /**
     * Values of the servlet's action parameter double as map keys, and the two HTML actions pick
     * the plain or the secure page.
     */
    public static String HISTORY_ACTION_HTML = "history_html";
    public static String HISTORY_ACTION_HTML_SECURE = "history_html_secure";
    
    // settings for the history swf
    public HistorySettings historySettings;
    
    void init(Map internalFiles) throws IOException
    {
        internalFiles.put(HISTORY_ACTION_SWF, getFile("history/history.swf"));
        internalFiles.put(HISTORY_ACTION_JS, getFile("history/history.js"));
    }
    
    void initializeDynamicFiles(HttpServletRequest request, Map internalFiles)
    {
        // This must be set before the pages are built, because getHistoryHtml reads the swf URI
        // from it.
        historySettings = new HistorySettings(request.getContextPath());
        
        internalFiles.put(HISTORY_ACTION_HTML, getHistoryHtml(request, false)); //unsecured
        internalFiles.put(HISTORY_ACTION_HTML_SECURE, getHistoryHtml(request, true)); //secured
    }
     
    /**
     * Method to generate the default history.html in memory
     *
     * @param request
     * @param secure
     * @return Returns a ByteArrayOutputStream containing history.html
     */
    private ByteArrayOutputStream getHistoryHtml(HttpServletRequest request, boolean secure)
    {
        String contextPath = request.getContextPath();
        String pluginDownloadURL = null;
        String activexDownloadURL = null;
        FlashPlayerConfiguration config = ServiceFactory.getConfigurator().getFlashPlayerConfiguration();
        // The secure page prefers the https download URLs when configured and falls back to the
        // plain ones.
        if (secure && config.getPluginDownloadHttpsUrl() != null)
            pluginDownloadURL = config.getPluginDownloadHttpsUrl();
        else
            pluginDownloadURL = config.getPluginDownloadUrl();

        if (secure && config.getActivexDownloadHttpsUrl() != null)
            activexDownloadURL = config.getActivexDownloadHttpsUrl();
        else
            activexDownloadURL = config.getActivexDownloadUrl();
        pluginDownloadURL = StringUtils.substitute(pluginDownloadURL, "{context.root}", contextPath);
        activexDownloadURL = StringUtils.substitute(activexDownloadURL, "{context.root}", contextPath);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out);
        
        try
        {
            writer.println("<html>");
            writer.println("<head>");
            // Runs in the browser: builds fv from the frame's search string through top.Vars,
            // passing $_ to toString.
            writer.println("<script type='text/javascript' language='JavaScript1.2' charset='utf-8'>");
            writer.println("var v = new top.Vars(top.getSearch(window));");
            writer.println("var fv = v.toString('$_');");    
            writer.println("</script>");
            writer.println("</head>");
            writer.println("<body >");
            
            // The object and embed tags are written by script because fv and top.lc_id are known
            // only in the browser.
            writer.println("<script type='text/javascript' language='JavaScript1.2' charset='utf-8'>");
            
            // Java builds JavaScript string literals in single quotes that hold HTML attributes in
            // double quotes, so the quoting must stay nested this way.
            writer.println("document.writeln('<object id=\"utility\" name=\"" + historySettings.getSwfUri() + "\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"" + activexDownloadURL + "#version=7,0,14,0\" width=\"100\" height=\"50\">');");
            writer.println("document.writeln('<param name=\"movie\" value=\""+historySettings.getSwfUri()+"\" />');");
            // FlashVars becomes fv, then &$_lconid=, then the top window's lc_id.
            writer.println("document.writeln('<param name=\"FlashVars\" value=\"'+fv+'&$_lconid='+top.lc_id+'\"/>');");
            writer.println("document.writeln('<param name=\"quality\" value=\"high\" />');");
            writer.println("document.writeln('<param name=\"bgcolor\" value=\"#FFFFFF\" />');");
            writer.println("document.writeln('<param name=\"profile\" value=\"false\" />');");
            // The embed tag repeats the object for plugin browsers, with the same flashvars and a
            // 100 by 50 size, and points pluginspage at the plugin download URL.
            writer.println("document.writeln('<embed id=\"utilityEmbed\" name=\"history.swf\" src=\"" + historySettings.getSwfUri() + "\" type=\"application/x-shockwave-flash\"" +
                    " flashvars=\"'+fv+'&$_lconid='+top.lc_id+'\"" +
                    " profile=\"false\" quality=\"high\" bgcolor=\"#FFFFFF\" width=\"100\" height=\"50\" align=\"\" pluginspage=\"" + pluginDownloadURL + "\"></embed>');" );
            writer.println("document.writeln('</object>');");
            
            writer.println("</script>");
            writer.println("</body>");
            writer.println("</html>");
            // Without this flush the PrintWriter buffer might never reach the byte stream.
            writer.flush();
        }
        finally
        {
            // Closing the byte stream keeps its contents, so it can still be returned.
            try
            {
                if (out != null)
                    out.close();
            }
            catch (Exception e)
            {
                // ignore if we can't close, about to leave scope
            }
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (Exception e)
            {
                // ignore if we can't close, about to leave scope
            }
        }
        return out;
    }
}
