/*
 * Supplies the about page's content to the shared map the file servlet serves from. init stores
 * the static swf, read through the inherited getFile, once at servlet start.
 * initializeDynamicFiles then builds two HTML pages in memory from the first request, one for
 * plain and one for secure access. Both depend on the request's context path and on the player
 * download URLs in configuration.
 */
package flex.server.j2ee.filemanager;

import flex.compiler.ConfigConstants;
import flex.services.ServiceFactory;
import flex.services.VersionInfo;
import flex.services.config.FlashPlayerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import macromedia.util.StringUtils;

class AboutFileManager extends FileManager implements ConfigConstants
{
    /**
     * The key /about/aboutFlex.swf is the path info under which the servlet's sendFile looks this
     * entry up.
     */
    void init(Map internalFiles) throws IOException
    {
        internalFiles.put("/about/aboutFlex.swf", getFile("about/aboutFlex.swf"));
    }
    
    /**
     * Both variants are built from the same request; only the choice of download URLs differs.
     */
    void initializeDynamicFiles(HttpServletRequest request, Map internalFiles)
    {
        internalFiles.put("/about/aboutFlex.mxml", getAboutFlexMxml(request, false)); //unsecured
        internalFiles.put("/secure/about/aboutFlex.mxml", getAboutFlexMxml(request, true)); //secured
    }
    
    /**
     * Method to generate the default aboutFlex.mxml in memory
     *
     * @param request
     * @param secure
     * @return Returns a ByteArrayOutputStream containing aboutFlex.mxml
     */
    private ByteArrayOutputStream getAboutFlexMxml(HttpServletRequest request, boolean secure)
    {
        String contextPath = request.getContextPath();
        String pluginDownloadURL = null;
        String activexDownloadURL = null;           
        
        FlashPlayerConfiguration config = ServiceFactory.getConfigurator().getFlashPlayerConfiguration();
        // The secure page takes the https URL only when one is configured and otherwise falls back
        // to the plain one; the same rule repeats for the ActiveX URL below.
        if (secure && config.getPluginDownloadHttpsUrl() != null)
            pluginDownloadURL = config.getPluginDownloadHttpsUrl();
        else
            pluginDownloadURL = config.getPluginDownloadUrl();

        if (secure && config.getActivexDownloadHttpsUrl() != null)
            activexDownloadURL = config.getActivexDownloadHttpsUrl();
        else
            activexDownloadURL = config.getActivexDownloadUrl();

        // Configured URLs may contain the {context.root} token, which is substituted with this
        // application's context path.
        pluginDownloadURL = StringUtils.substitute(pluginDownloadURL, "{context.root}", contextPath);
        activexDownloadURL = StringUtils.substitute(activexDownloadURL, "{context.root}", contextPath);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(out);
        // After the /flex-internal prefix, this is the same key init stored the swf under.
        String aboutFlexSwf = request.getContextPath() + "/flex-internal/about/aboutFlex.swf"; 
        String build = VersionInfo.getBuild();
        
        try {
            writer.println("<html>");                
            
            writer.println("<head>");
            writer.println("<title>/aboutFlex.mxml</title>");
            writer.println("</head>");
            
            writer.println("<body >");
            // The object tag serves browsers using the ActiveX control and the nested embed tag
            // serves plugin browsers; both pass the build number and use the same 600 by 276 size.
            writer.println("<object id=\"utility\" name=\"" + aboutFlexSwf + "\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"" + activexDownloadURL + "#version=7,0,14,0\" width=\"600\" height=\"276\">");
            writer.println("<param name=\"movie\" value=\""+aboutFlexSwf+"\" />");
            // the build number is passed to the swf through FlashVars
            writer.println("<param name=\"FlashVars\" value=\"build=" + build + "\"/>");
            writer.println("<param name=\"quality\" value=\"high\" />");
            writer.println("<param name=\"bgcolor\" value=\"#FFFFFF\" />");
            writer.println("<param name=\"profile\" value=\"false\" />");
            writer.println("<embed id=\"utilityEmbed\" name=\"aboutFlex.swf\" src=\"" + aboutFlexSwf + "\" type=\"application/x-shockwave-flash\"" +
                " flashvars=\"build=" + build + "\"" + 
                " profile=\"false\" quality=\"high\" bgcolor=\"#FFFFFF\" width=\"600\" height=\"276\" align=\"\" pluginspage=\"" + pluginDownloadURL + "\"></embed>" );           
            writer.println("</object>");
                        
            writer.println("</script>");
            writer.println("</body>");
            writer.println("</html>");
            // PrintWriter buffers its output, so without this flush the returned stream could be
            // empty or cut short.
            writer.flush();
        }
        finally
        {
            // Closing a ByteArrayOutputStream leaves its bytes readable, so the stream can still
            // be returned and written out later.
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
