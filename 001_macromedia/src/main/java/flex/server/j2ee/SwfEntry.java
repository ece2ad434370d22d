/*
 * Writes the HTML page that embeds a compiled movie. A start fragment emits the title and body
 * style, and an end fragment closes the page. In between, a plugin fragment emits an object/embed
 * pair twice: once as plain markup inside noscript, and once as JavaScript document.write calls
 * whose flashvars also carry history settings. Request parameters and setFlashVar values collect
 * in one map, which is URL-encoded into flashvars. Callers set the profile, dimensions, title and
 * param maps first, then call sendStartHtml, sendHtml or sendPluginFragment, and sendEndHtml on
 * one response in that order.
 */
package flex.server.j2ee;

import flex.compiler.ConfigConstants;
import flex.compiler.Stage;
import flex.server.j2ee.cache.CacheFilter;
import flex.server.j2ee.filemanager.HistorySettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.StringUtils;
import macromedia.util.URLHelper;

public final class SwfEntry implements ConfigConstants 
{
    private String pageTitle;
    private int width;
    private int height;
    /**
     * When set, these strings replace the pixel width and height in every tag, for example "50%"
     * instead of "400".
     */
    private String widthPercent = null;
    private String heightPercent = null;
    private PluginProfile pluginProfile;
    private String swfUri;
    private HashMap flashVars;
    /**
     * These three maps are replaced by reference in the setters, so the defaults
     * sendPluginFragment adds to objectParams and embedParams land in the caller's maps.
     */
    private Map optionalParams= new HashMap();
    private Map objectParams = new HashMap();
    private Map embedParams = new HashMap();

    public SwfEntry(String uri, String jsessionid)
    {
        if(jsessionid != null)
        {
            // Adds the session id as a servlet URL-rewriting path parameter, for example
            // "main.swf" becomes "main.swf;jsessionid=ABC".
            swfUri = uri + ";jsessionid=" + jsessionid;
        }
        else
        {
            swfUri = uri;
        }
        flashVars = new HashMap();
    }

    public SwfEntry(HttpServletRequest request, String uri, Stage stage)
    {
        this(uri, CacheFilter.getSessionId(request));
        setPluginProfile(stage.client);
    }

    /**
     * Copies only the title and dimensions from oldSwf; its param maps and flash variables are not
     * carried over.
     */
    public SwfEntry(HttpServletRequest request, String uri, Stage stage, SwfEntry oldSwf)
    {
        this(uri, CacheFilter.getSessionId(request));
        setPluginProfile(stage.client);
        setPageTitle(oldSwf.pageTitle);
        setDimensions(oldSwf.width, oldSwf.height, oldSwf.widthPercent, oldSwf.heightPercent);
    }

    /**
     * Leaves swfUri, pluginProfile and flashVars unset; copyCacheableProperties fills in only the
     * title and dimensions.
     */
    private SwfEntry(){ 
        // for copy ctor
    }

    public void setDimensions(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
        
    public void setPageTitle(String pageTitle)
    {
        this.pageTitle = pageTitle;
    }
        
    public void setDimensions(int width, int height, String wPercent, String hPercent)
    {
        setDimensions(width, height);
        widthPercent = wPercent;
        heightPercent = hPercent;                           
    }

    public void setPluginProfile(PluginProfile profile)
    {
        pluginProfile = profile;
    }
        
    /**
     * In script mode the text is wrapped as document.write("text"); and inserted as-is, so any
     * double quote in it ends the JavaScript string.
     */
    private void outputLine(PrintWriter out, String text, boolean javaScript)
    {
        if (javaScript)
        {
            out.print("document.write(\"");
        }
        out.print(text);
        if (javaScript)
        {
            out.println("\");");
        }
        else
        {
            out.println();
        }
    }
    
    /**
     * Emits an opening object tag with objectParams as attributes, then one param child per entry
     * in params. The tag is left open so printEmbed can nest the embed inside it; the caller
     * writes the closing tag.
     */
    private void printObject(PrintWriter out, String contextPath, HashMap params, boolean javaScript, boolean isSecure)
    {
		String widthStr = widthPercent != null ? widthPercent : ("" + width);
		String heightStr = heightPercent != null ? heightPercent : ("" + height);
		
        String activexDownloadURL;
        if(isSecure)
        {
            activexDownloadURL = pluginProfile.codebaseHttps;    
        }
        else
        {
            activexDownloadURL = pluginProfile.codebase;
        }
        // The profile's download URL may contain the placeholder {context.root}, which is replaced
        // with the web application's context path.
        activexDownloadURL = StringUtils.substitute(activexDownloadURL, "{context.root}", contextPath);

        // codebaseVersion is appended directly to the codebase URL, so the profile must supply any
        // separator between them.
        outputLine(out, "<object classid='" + pluginProfile.classid + "' codebase='" + activexDownloadURL + 
            pluginProfile.codebaseVersion + "' width='" + widthStr + "' height='" + heightStr + "'", javaScript);
        Iterator it = objectParams.entrySet().iterator();

        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String) entry.getKey();
            String value = entry.getValue().toString();
            outputLine(out, name + "='" + value + "'", javaScript);
        }
        outputLine(out, ">", javaScript);
        it = params.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();
            outputLine(out, "  <param name='" + name + "' value='" + value + "'>", javaScript);
        }
	}

    /**
     * Writes a self-closed embed tag whose attributes are params followed by embedParams. Both
     * orders follow HashMap iteration, so attribute order is not fixed.
     */
    private void printEmbed(PrintWriter out, String contextPath, HashMap params, boolean javaScript, boolean isSecure)
    {
		String widthStr = widthPercent != null ? widthPercent : ("" + width);
		String heightStr = heightPercent != null ? heightPercent : ("" + height);
		
        String pluginDownloadURL;
        if(isSecure)
        {
            pluginDownloadURL = pluginProfile.pluginPageHttps;
        }
        else
        {
            pluginDownloadURL = pluginProfile.pluginPage;
        }
        pluginDownloadURL = StringUtils.substitute(pluginDownloadURL, "{context.root}", contextPath);
        
        // print out embed
        outputLine(out, "  <embed pluginspage='" + pluginDownloadURL + "' width='" + widthStr + "' height='" + heightStr + "'", javaScript);
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry entry  = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();
            outputLine(out, "    " + name + "='" + value + "'", javaScript);
        }

        //print out additional embed params
        it = embedParams.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String) entry.getKey();
            // do not add params that are already there
            // i.e. src is included in params.
            if (!params.containsKey(name))
            {
                String value = entry.getValue().toString();
                outputLine(out, "    " + name + "='" + value + "'", javaScript);
            }
        }
        outputLine(out, "  />", javaScript);
    }

    public void sendStartHtml(HttpServletRequest req, HttpServletResponse response) throws IOException
    {
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        // Only the fallback servlet path is HTML-escaped; a title set with setPageTitle is written
        // unchanged.
        String title = pageTitle == null ? escapeHtml(req.getServletPath()) : pageTitle;
        out.println("<title>" + title + "</title>");
        out.println("</head>");
            
        out.println("<style>BODY {margin:0px;");
        // Scrolling is disabled only when both dimensions are exactly "100%"; "100%" by "50%" gets
        // a plain body.
        if ((widthPercent != null && widthPercent.equals("100%")) && 
            (heightPercent != null && heightPercent.equals("100%")))
        {
            out.println(" overflow:hidden}</style>");
            out.println("<body scroll='no'>");
        }
        else 
        {
            out.println("}</style>");
            out.println("<body>");
        }
    }
        
    public void sendHtml(HttpServletRequest req, HttpServletResponse response) throws IOException
    {
        final PrintWriter out = response.getWriter();
        // addRequestParameters must run before the fragment so the query parameters are included
        // in flashvars. Passing true emits the history script and iframe.
        out.println("<table width='100%' height='100%' cellspacing='0' cellpadding='0'><tr><td valign='top'>");
        addRequestParameters(req);
        sendPluginFragment(req, out, true);
        out.println("</td></tr></table>");
    }

    private static String escapeHtml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    public void sendEndHtml(HttpServletResponse response) throws IOException
    {
        PrintWriter out = response.getWriter();
        out.println("</body>");
        out.println("</html>");
    }

    
    
    /**
     * These four names are not passed to the movie by addRequestParameters; any other key,
     * including a null-free unknown one, returns false.
     */
    public static boolean isCompilerDirective(String key){
        boolean directive = false;
        if(key.equals("accessible") ||
           key.equals("debug") ||
           key.equals("asprofile") ||
           key.equals("networkCapturePort")){
            directive = true;
        }
        return directive;
    }
        
    public void addRequestParameters (HttpServletRequest req)
    {
        Set keySet;
        Map parameterMap = req.getParameterMap();
        if (parameterMap != null && (keySet = parameterMap.keySet()) != null)
        {
            Iterator i = keySet.iterator();
            while(i!= null && i.hasNext()){
                String key = (String)i.next();
                // For a multi-valued parameter getParameter returns only the first value; a null
                // value is stored as an empty string.
                String value = req.getParameter(key);
                if(!isCompilerDirective(key)){
                    flashVars.put(key, value == null ? "" : value);
                }
            }
        }
    }

    public void setOptionalParams(Map params)
    {
        optionalParams = params;
    }
    
    public void setObjectParams(Map params)
    {
        objectParams = params;
    }
    
    public void setEmbedParams(Map params)
    {
        embedParams = params;
    }
        
    public void sendPluginFragment(HttpServletRequest req, PrintWriter out, boolean firstOnPage)
    {
        // The history URIs are derived from the context path, and the secure or plain variant is
        // chosen by the request scheme.
        HistorySettings history = new HistorySettings(req.getContextPath());
        String historyLocation;
        if(req.isSecure())
        {
            historyLocation = history.getHtmlSecureUri();
        }
        else
        {
            historyLocation = history.getHtmlUri();
        }

        final HashMap params = new HashMap();

        // Do the required encoding on the Source URL.
        final String fullUri = swfUri.startsWith("/") ? req.getContextPath() + swfUri : swfUri;
        String encodedSwfUri = encodeSrcUrl(fullUri);

        params.put("src", encodedSwfUri);
        // optionalParams entries are copied after "src", so an optional "src" would replace the
        // encoded URL.
        params.putAll(optionalParams);

        // The history script and iframe are written only for the first fragment on a page.
        if(firstOnPage)
        {
            out.println("<script language='javascript' charset='utf-8' src='" + history.getJsUri() + "'></script>");
        }

        boolean isSecure = req.isSecure();
        String shortName;
        
        if(swfUri.lastIndexOf("/") == -1)
        {
            shortName = swfUri;
        }
        else
        {
            // For example, "/app/main.swf;jsessionid=ABC" gives "main.swf;jsessionid=ABC", which
            // becomes the default embed name and object id.
            shortName = swfUri.substring(swfUri.lastIndexOf("/")+1);
        }
        
        // add compulsory default values.
        if(!embedParams.containsKey("name"))
            embedParams.put("name", shortName);
        if(!objectParams.containsKey("id"))
            objectParams.put("id", shortName);
        if(params.get("flashvars") != null)
		{			
			// An existing flashvars value "a=1" becomes "a=1&" followed by the encoded map. The
			// map is appended only when non-empty, which avoids a dangling "&".
			if (!flashVars.isEmpty()) 
			{				
				params.put("flashvars", params.get("flashvars") + "&" + URLHelper.encode(flashVars));
			}
		}
		else
		{
			params.put("flashvars", flashVars.isEmpty() ? "" : URLHelper.encode(flashVars));
		}
		
		
        // no script
        out.println("<noscript>");
        // The noscript copy is printed before the history variables are added, so it carries only
        // the plain flashvars.
        printObject(out, req.getContextPath(), params, false, isSecure);
        printEmbed(out, req.getContextPath(), params, false, isSecure);
        out.println("</object>");
        out.println("</noscript>");


        // JavaScript
        Map history_variable = new HashMap(2);
        history_variable.put("historyUrl", historyLocation);
        
		// The JavaScript copy prefixes the encoded historyUrl and an lconid whose value is spliced
		// in from the script variable lc_id when the page runs. With empty flashvars, the value
		// ends in a trailing "&".
		params.put("flashvars", URLHelper.encode(history_variable) + "&lconid=\" + lc_id +\"" + "&" + params.get("flashvars"));
        out.println("<script language='javascript' charset='utf-8'>");
        printObject(out, req.getContextPath(), params, true, isSecure);
        printEmbed(out, req.getContextPath(), params, true, isSecure);
        outputLine(out, "</object>", true);
        out.println("</script>");

        // send back the iframe for history management
        if(firstOnPage)
        {
            out.println("<script language='javascript' charset='utf-8'>");
            // The iframe named _history loads the history page; it is zero pixels high, so it does
            // not show.
            outputLine(out, "<br><iframe src='" + historyLocation + 
                "' name='_history' frameborder='0' scrolling='no' width='22' height='0'></iframe></br>", true);
            out.println("</script>");
        }
    }

    
    /**
     * Non-ASCII characters are percent-encoded as their UTF-8 bytes in lowercase hex, for example
     * "é" becomes "%c3%a9". ASCII characters, including spaces, pass through unchanged. If UTF-8
     * is unsupported, the input is returned as-is.
     */
    private String encodeSrcUrl(String s)
    {
        try
        {
            int len = s.length();
            StringBuffer buf = new StringBuffer(len);   
            for (int i = 0; i < len; i++) 
            {
                char c = s.charAt(i);
                if (c > 127) // non-ASCII
                {
                    // Encodes one char at a time, so each half of a surrogate pair is converted
                    // separately.
                    byte bytes[] = s.substring(i, i+1).getBytes("UTF-8");
                    for (int j = 0; j < bytes.length; j++) 
                    {
                        int b = (int) bytes[j] & 0xff;
                        buf.append('%');
                        if (b < 16) 
                        {
                            buf.append('0');
                        }
                        buf.append(java.lang.Integer.toHexString(b));
                    }
                } 
                else 
                {
                    buf.append(c);
                }
            }      
            return buf.toString();
        }
        catch(UnsupportedEncodingException e)
        {
            return s;   
        }
    }
    
    public void setFlashVar(String name, Object value)
    {
        // Shares the map that addRequestParameters fills, so a later request parameter with the
        // same name overwrites this value.
        flashVars.put(name, value);    
    }
    
    /**
     * Returns a new entry holding only the title and dimensions; the URI, profile, param maps and
     * flash variables are left out.
     */
    public SwfEntry copyCacheableProperties()
    {
        final SwfEntry copySwf = new SwfEntry();
        copySwf.setDimensions(width, height, widthPercent, heightPercent);
        copySwf.setPageTitle(pageTitle);
        return copySwf;
    }
}
