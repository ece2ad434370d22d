/*
 * Supplies the player-detection content to the shared map the file servlet serves from. init
 * stores a detection swf and an upgrade button image once at start. initializeDynamicFiles builds
 * an upgrade page in memory from the first request, in a plain and a secure variant. The page
 * tells the visitor their player is out of date and links the button image to the configured
 * plugin download URL, using https links in the secure variant.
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

class DetectionFileManager extends FileManager implements ConfigConstants
{       
    void init(Map internalFiles) throws IOException
    {
        // Keys are the path info strings the servlet's sendFile uses, and the file extension
        // chooses the content type it sends.
        internalFiles.put("/detection-kit/flash_detection.swf", getFile("detection-kit/flash_detection.swf"));
        internalFiles.put("/detection-kit/upgrade_flash/images/get_flashplayer_88_31.gif", getFile("detection-kit/upgrade_flash/images/get_flashplayer_88_31.gif"));
    }
    
    void initializeDynamicFiles(HttpServletRequest request, Map internalFiles)
    {
        // The secure variant is reached through the /secure prefix of the path info; both are
        // built from the same request.
        internalFiles.put("/detection-kit/upgrade_flash/upgrade_flash.html", getUpgradeFlash(request, false));
        internalFiles.put("/secure/detection-kit/upgrade_flash/upgrade_flash.html", getUpgradeFlash(request, true));
    }
     
    /**
     * Method to generate the default upgrade_flash.html in memory
     *
     * @param request
     * @param secure
     * @return Returns a ByteArrayOutputStream containing upgrade_flash.html
     */
    private ByteArrayOutputStream getUpgradeFlash(HttpServletRequest request, boolean secure)
    {
        String pluginDownloadURL = null;
        String contextPath = request.getContextPath();
        // The image path goes through this servlet's own path: context /app and servlet path
        // /flex-internal give
        // /app/flex-internal/detection-kit/upgrade_flash/images/get_flashplayer_88_31.gif, which
        // resolves to the gif stored in init.
        String imageURL = contextPath + request.getServletPath() + "/detection-kit/upgrade_flash/images/get_flashplayer_88_31.gif";
        String macromediaURL;
        
        FlashPlayerConfiguration config = ServiceFactory.getConfigurator().getFlashPlayerConfiguration();
        // The secure page uses the https download URL, and falls back to the plain
        // download URL when no https one is configured.
        if( secure )
        {
            pluginDownloadURL = config.getPluginDownloadHttpsUrl();
            if (pluginDownloadURL == null)
                pluginDownloadURL = config.getPluginDownloadUrl();
            // The product-information link follows the page's scheme, https on the secure page and
            // http on the plain one.
            macromediaURL = "https://www.macromedia.com/software/flash/";
        }
        else
        {
            pluginDownloadURL = config.getPluginDownloadUrl();
            macromediaURL = "http://www.macromedia.com/software/flash/"; 
        }
            
        // Replaces the {context.root} token in the configured URL with the context path; only the
        // plugin URL is needed, since this page has no ActiveX object.
        pluginDownloadURL = StringUtils.substitute(pluginDownloadURL, "{context.root}", contextPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out);
        
        try
        {   
            writer.println("<HTML>");
            writer.println("<HEAD>");
            writer.println("<TITLE>Macromedia Flash Player Not Current</TITLE>");
            writer.println("</HEAD>");
            writer.println("<BODY BGCOLOR=\"#ffffff\">");
            writer.println("<BR>");
            writer.println("<BLOCKQUOTE>");
            writer.println("<H3><font color=\"#999999\" face=\"Arial, Helvetica, sans-serif\">You don't have");
            writer.println("the latest version of Macromedia Flash Player.</font></H3>");
            writer.println("<TABLE WIDTH=\"60%\">");
            writer.println("<TR>");
            writer.println("<TD COLSPAN=\"2\"> <P><font face=\"Arial, Helvetica, sans-serif\">T</font><font face=\"Arial, Helvetica, sans-serif\">his");
            writer.println("web site makes use of <A HREF=\"" + macromediaURL + "\" TARGET=\"_new\">Macromedia<SUP>");
            writer.println("<FONT SIZE=\"-1\">&reg;</FONT></SUP> Flash<SUP><FONT SIZE=\"-2\">TM</FONT></SUP></A> software. You have an");
            writer.println("old version of Macromedia Flash Player that cannot play the content");
            writer.println("we've created.</font> <TR>");
            // The 88 by 31 button image is itself the download link.
            writer.println("<TD><font face=\"Arial, Helvetica, sans-serif\"><A HREF=\"" + pluginDownloadURL + "\"><IMG SRC=\"" + imageURL + "\" BORDER=\"0\" WIDTH=\"88\" HEIGHT=\"31\"></A>");
            writer.println("</font>");
            writer.println("<TD> <P><font face=\"Arial, Helvetica, sans-serif\">Why not download and install");
            writer.println("the latest version now? It will only take a moment. </font>");
            writer.println("</TABLE>");
            writer.println("<P><FONT FACE=\"Verdana, Arial, Helvetica, sans-serif\" SIZE=\"-2\">Macromedia");
            writer.println("and Flash are trademarks of Macromedia, Inc.</FONT>");
            writer.println("</BLOCKQUOTE>");
            writer.println("</BODY>");
            writer.println("</HTML>");
            
            // Flushes the PrintWriter's buffer into the byte stream; skipping this could leave the
            // page empty.
            writer.flush();
        }
        finally
        {
            // Closing a ByteArrayOutputStream keeps its bytes, so the page can still be returned.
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
        // The caller stores this stream in the map; the servlet sends its size as the content
        // length and then writes its bytes.
        return out;
    }
}
