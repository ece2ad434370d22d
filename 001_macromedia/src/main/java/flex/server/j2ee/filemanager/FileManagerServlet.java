package flex.server.j2ee.filemanager;

import flex.server.j2ee.HttpCache;
import flex.services.license.AddressRestrictionFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.Assert;

/**
 * Servlet class for File manager servlet. This class will be responsible for
 * serving up all the static docs such as images gifs and swf's for AboutFlex.swf, html files.
 */
public class FileManagerServlet extends HttpServlet
{
    //requests will only be made for a URI from a known set so we can just cache all these files and their data
    private static Map internalFiles = null;
    
    /**
     * Set after the first request builds the request-dependent pages; shared by all instances of
     * this servlet.
     */
    private static volatile boolean initialized = false;
    
    /**
     * Each manager adds its entries to the shared internalFiles map.
     */
    private AboutFileManager aboutFileManager = new AboutFileManager();
    private HistoryFileManager historyFileManager = new HistoryFileManager();
    private DetectionFileManager detectionFileManager = new DetectionFileManager();
    
    /**
     * Called by the web container to indicate that this servlet is being placed
     * into service. We are using this method to load all the internal files.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        
        // The map is static, so a second init of another instance reuses it and the managers
        // overwrite the same keys.
        if (internalFiles == null)
            internalFiles = new HashMap(20);

        try
        {
            aboutFileManager.init(internalFiles);
            historyFileManager.init(internalFiles);
            detectionFileManager.init(internalFiles);
        }
        catch (IOException ioe)
        {
            // The cause is not kept; only this message reaches the container.
            throw new ServletException("Error obtaining internal files");
        }
    }
    
    /**
     * Called by the server (via the service method) to allow a servlet to handle a GET request.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // check address restriction
        new AddressRestrictionFilter().invoke(request);
        
        try
        {
            String actionName = request.getParameter("action");        

            // Dynamic pages are built from the first request's context path and servlet path and
            // are not rebuilt for later requests.
            if(!initialized)
            {
                synchronized (FileManagerServlet.class)
                {
                    if(!initialized)
                        initializeDynamicFiles(request);
                }
            }
                
            // Get the filename or if this is a history action, get the file for the
            // corresponding history action. If not an action, it will be an about file
            if (actionName != null)
            {
                // html actions send the generated history page
                if (actionName.equals(HistoryFileManager.HISTORY_ACTION_HTML) || actionName.equals(HistoryFileManager.HISTORY_ACTION_HTML_SECURE))
                {
                    // The action name itself is the map key, so the plain or secure history page
                    // is chosen by it.
                    sendHtml(actionName, response);
                }
                else if (actionName.equals(HistoryFileManager.HISTORY_ACTION_SWF))
                {
                    // Actions other than these four produce no response body and no error.
                    sendSwf(HistoryFileManager.HISTORY_ACTION_SWF, response);
                }
                else if (actionName.equals(HistoryFileManager.HISTORY_ACTION_JS))
                {
                    sendJS(HistoryFileManager.HISTORY_ACTION_JS, response);
                }
            }
            else
            {
                //Send back the static file
                sendFile(request.getPathInfo(), response);
            }
        }
        catch(Exception e)
        {
            // Any failure, including a missing path info, is rethrown as a ServletException
            // carrying only the message.
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Method initializes the contents of the internal files map
     * that depend on the request
     */
    private void initializeDynamicFiles(HttpServletRequest request)
    {
        aboutFileManager.initializeDynamicFiles(request, internalFiles);
        historyFileManager.initializeDynamicFiles(request, internalFiles);
        detectionFileManager.initializeDynamicFiles(request, internalFiles);
              
        // Set last, so other requests read the map only after the pages are built.
        initialized = true;
    }
    
    /**
     * The type comes only from the name's suffix; a null name fails here with an exception.
     */
    private void sendFile(String filename, HttpServletResponse response) throws IOException
    {
        if(filename.endsWith("swf"))
        {
            sendSwf(filename, response);
        }
        else if(filename.endsWith("html") || filename.endsWith("mxml"))
        {
            sendHtml(filename, response);
        }
        else if(filename.endsWith("gif"))
        {
            sendGif(filename, response);
        }
        else if(filename.endsWith("js"))
        {
            sendJS(filename, response);
        }
        else
        {
            // Unknown suffixes go to the assertion rather than a 404.
            Assert.testAssertion(false, "file type currently not supported");
        }
    }
    
    private void sendHtml(String name, HttpServletResponse response) throws IOException
    {
        ByteArrayOutputStream bos = (ByteArrayOutputStream)internalFiles.get(name);        
       
        // Names not in the map get a 404.
        if(bos == null)
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        else
        {   
            OutputStream out = response.getOutputStream();
            // Every cached file is sent with the same cache header settings.
            HttpCache.setCacheHeaders(false, 0, 0, response);
            response.setContentType("text/html;charset=UTF-8");
            // The length comes from the buffer, which holds the whole file.
            response.setContentLength(bos.size());
            try
            {
                // A write failure is assumed to be a disconnected client and is dropped.
                bos.writeTo(out);
            } catch (IOException ioe) {
                // client may disconnect, ignore
            }
        }
    }

    private void sendGif(String name, HttpServletResponse response) throws IOException
    {
        ByteArrayOutputStream bos = (ByteArrayOutputStream)internalFiles.get(name);
       
        if(bos == null)
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        else
        {
            OutputStream out = response.getOutputStream();
            HttpCache.setCacheHeaders(false, 0, 0, response);
            response.setContentType("image/gif");
            response.setContentLength(bos.size());
            try
            {
                 bos.writeTo(out);
            } catch (IOException ioe) {
                // client may disconnect, ignore
            }
        }
    }

    private void sendSwf(String name, HttpServletResponse response) throws IOException
    {
        ByteArrayOutputStream bos = (ByteArrayOutputStream)internalFiles.get(name);
       
        if(bos == null)
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        else
        {
            OutputStream out = response.getOutputStream();
            HttpCache.setCacheHeaders(false, 0, 0, response);
            response.setContentType("application/x-shockwave-flash");
            response.setContentLength(bos.size());
            try
            {
                bos.writeTo(out);
            } catch (IOException ioe) {
                // client may disconnect, ignore
            }
        }        
    }

    private void sendJS(String name, HttpServletResponse response) throws IOException
    {
        ByteArrayOutputStream bos = (ByteArrayOutputStream)internalFiles.get(name);
       
        if(bos == null)
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        else
        {
            OutputStream out = response.getOutputStream();
            HttpCache.setCacheHeaders(false, 0, 0, response);
            response.setContentType("application/x-javascript");
            response.setContentLength(bos.size());
            try
            {
                bos.writeTo(out);
            } catch (IOException ioe)
            {
                // client may disconnect, ignore
            }
        }        
    }
}
