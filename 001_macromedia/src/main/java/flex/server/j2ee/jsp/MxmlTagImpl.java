/*
 * Compiles MXML supplied either as a file named by the source attribute or as the tag body, then
 * writes an HTML fragment that embeds the resulting SWF. setPageContext captures the servlet
 * context and request. doStartTag prepares the caches, numbers this tag within the request, reads
 * the SWF extensions and asks for the body to be buffered. doEndTag then creates the compiler on
 * first use and chooses compileExternal or compileInlined. Both of those end in addParamsAndSend,
 * which merges size overrides, flash vars, params and attributes into a SwfEntry and sends it.
 * Inline compilations are kept in a SourceCache so that repeat requests skip compiling.
 */
package flex.server.j2ee.jsp;

import com.opensymphony.oscache.base.Cache;

import flex.compiler.HtmlFragmentOutputHandler;
import flex.compiler.J2eeMxmlCompiler;
import flex.compiler.MessageHandler;
import flex.compiler.MxmlBaseServlet;
import flex.compiler.MxmlCompiler;
import flex.compiler.MxmlManager;
import flex.compiler.SourceCache;
import flex.compiler.SourceCacheEntry;
import flex.compiler.Stage;
import flex.compiler.parser.MxmlComponent;
import flex.server.j2ee.SwfEntry;
import flex.server.j2ee.cache.CacheFilter;
import flex.server.j2ee.cache.DependencyChecker;
import flex.services.ServiceFactory;
import flex.services.extensions.ExtensionManager;
import flex.util.PathResolver;
import flex.util.ServletPathResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class MxmlTagImpl extends ObjectEmbedTagSupport implements MxmlTag
{
    private String source;
    private String mxmlSwfExt;
	private String swfExt;
    private MxmlCompiler compiler;
	private MxmlManager manager;
	private ServletContext servletContext;
    private HttpServletRequest request;
    private Cache contentCache;

	/**
	 * True only for the first tag of this class handled in the current request; it is passed to
	 * sendPluginFragment.
	 */
	private boolean firstOnPage;
	/**
	 * Zero-based position of this tag among tags of the same class in the request; compileInlined
	 * uses it to form the entry name "jsp" plus appid.
	 */
	private int appid; 

    private SourceCache sourceCache;
    private DependencyChecker dependencyChecker;
    
    public void setPageContext(PageContext pageContext)
    {
        super.setPageContext(pageContext);
        this.servletContext = pageContext.getServletContext();
        this.request = (HttpServletRequest)pageContext.getRequest();
	}

    /**
     * Returns EVAL_BODY_BUFFERED so that bodyContent holds any inline MXML for doEndTag,
     * compileInlined and isBodyEmpty to read.
     */
    public int doStartTag() throws JspException 
    {
        initCache();
        computeAppId();
        ExtensionManager extMgr = ServiceFactory.getExtensionManager();
		mxmlSwfExt = extMgr.getMxmlSwfExt();
		swfExt = extMgr.getSwfExt();
        return BodyTag.EVAL_BODY_BUFFERED;
    }

    /**
     * Each cache is fetched only while its field is null, so a tag instance that is reused keeps
     * the caches it already holds.
     */
    private void initCache()
    {
        if (sourceCache == null)
        {
            sourceCache = SourceCache.getInstance(servletContext);
        }
        if (contentCache == null)
        {
            contentCache = CacheFilter.initCache(this.servletContext);
        }
    }
    
    /**
     * A request attribute named after this class serves as a per-request counter: the first tag
     * finds null, takes appid 0 and stores 1; the second reads 1, takes appid 1 and stores 2.
     */
    private void computeAppId()
    {
        Integer appidInteger = (Integer) request.getAttribute(this.getClass().getName());
        firstOnPage = (appidInteger == null);
        appid = firstOnPage ? 0 : appidInteger.intValue();
        request.setAttribute(this.getClass().getName(), new Integer(appid + 1));
    }
    
    public void setSource(String src)
    {
        this.source = src;
    }

    public int doEndTag() throws JspException
    {
        if(compiler == null)
        {
            createCompiler();
        }
        // Installed for this thread before compiling, so path lookups during compilation go
        // through the servlet context.
        PathResolver.setThreadLocalPathResolver(new ServletPathResolver(servletContext));
        try
        {
            // A null encoding or the lowercase "utf-8" is replaced with "UTF-8"; any other
            // encoding is left alone, and an unsupported-encoding failure is ignored.
            if (request.getCharacterEncoding() == null ||
                    request.getCharacterEncoding().equals("utf-8"))
            {
                request.setCharacterEncoding("UTF-8");
            }
        }
        catch (UnsupportedEncodingException x) { }
        try
        {
            // Any non-null source, even an empty string, takes the external path.
            if(source != null)
            {
                // put source="..." tags here
                // plus <mx:MXML src="...">
                compileExternal();
            }
            else
            {
                // put inline MXML here
                // plus <mx:MXML><doc>...</doc></mx:MXML>
                compileInlined();
            }
            return Tag.EVAL_PAGE;
        }
        catch(IOException ie)
        {
            throw new JspException(ie);
        }
	}

    private void compileInlined() throws IOException
    {
        // source code
        String sourceCode = bodyContent.getString();
        // The body is cleared so the raw MXML is not written to the page; output goes to the
        // enclosing writer instead.
        bodyContent.clearBody();

        PrintWriter out = new PrintWriter(bodyContent.getEnclosingWriter());
        
        // The key comes from the source text and is then combined with request data; the result
        // serves as both the cache lookup key and the entry's dependency path and key.
        String cacheKey = SourceCache.sourceToKey(sourceCode);
        String dependencyPathOrKey = CacheFilter.generateJspCacheKey(this.request, cacheKey);

        SourceCacheEntry entry = sourceCache.getEntry(dependencyPathOrKey);
        // On a hit, compilation is skipped and the cached entry's URI and dimensions are sent
        // directly.
        if (entry == null)
        {
            String sp = this.request.getServletPath();
            String inline = this.servletContext.getRealPath(sp);

            Stage stage = new Stage();
            stage.description = "Inline content " + inline;
            MxmlBaseServlet.handleAnytimeOptions(this.request, stage);
            // Restricted request options are applied only when the application is not in
            // production mode.
            if(!ServiceFactory.getConfigurator().getApplicationConfiguration().isProductionMode())
            {
                MxmlBaseServlet.handleRestrictedOptions(this.request, stage);
            }
            
            HtmlFragmentOutputHandler handler = null;
            try
            {
                this.manager.initStage(stage, new File(inline).getParent());
                handler =
                    new HtmlFragmentOutputHandler(stage, inline, this.request, out, this.servletContext);
                
                // The SWF URI is the servlet path's directory plus the cache key plus the MXML SWF
                // extension, e.g. "/app/page.jsp" gives "/app/" + key + ext.
                StringBuffer swfUri = new StringBuffer(sp.substring(0, sp.lastIndexOf('/') + 1)
                                                                + cacheKey
                                                                + this.mxmlSwfExt);
                CacheFilter.appendCompilerDirectives(swfUri, this.request);
                    
                entry =
                    new SourceCacheEntry(sourceCode, stage.client, swfUri.toString(), "jsp" + appid,
                                         inline, dependencyPathOrKey, dependencyPathOrKey);
                
                flex.server.j2ee.cache.ContentEntry check =
                    ((J2eeMxmlCompiler)compiler).compileSourceEntry(entry, stage, handler, getDependencyChecker(),
                                                                    contentCache);
                // A null result means compilation failed. Output written so far is flushed, then
                // the JspTagException is caught below, rethrown as IOException, and wrapped again
                // as JspException by doEndTag.
                if (check == null)
                {
                    out.flush();
                    throw new JspTagException("Errors exist in Inlined MXML.<br>");
                }
                entry.widthPercent = stage.widthPercent;
                entry.heightPercent = stage.heightPercent;
            }
            catch(JspException je)
            {
                throw new IOException(je.getMessage());
            }
            finally
            {
                // Handler output runs in finally, so compiler messages reach the page even when
                // compilation throws.
                if (handler != null)
                {
                    handler.output();
                }
            }
            // Reached only when compilation succeeded, because every failure throws past this
            // line; failed sources are therefore never cached.
            this.sourceCache.addEntry(entry);
        }
        
        SwfEntry swfEntry = new SwfEntry(entry.swfUri, CacheFilter.getSessionId(this.request));
        swfEntry.setPluginProfile(entry.pluginProfile);
        addParamsAndSend(swfEntry, out, entry.width, entry.height, entry.widthPercent, entry.heightPercent);
    }

    /**
     * Tag width and height attributes override the compiled size. A value containing "%" replaces
     * the percentage and keeps the numeric size. Any other value is parsed as an int and clears
     * the percentage; a non-numeric value throws NumberFormatException. The attribute is removed
     * once applied.
     */
    private void addParamsAndSend(SwfEntry swfEntry, PrintWriter out, int w, int h, String wPct, String hPct)
    {
        Iterator keys;
        String key;
        Object val;

        // width & height can be overridden
        // attribute value of object & embed is reused
        String tmp = (String)super.getHtmlAttribute("width");
        if(tmp != null)
        {
            if(tmp.indexOf("%") != -1)
            {
                wPct = tmp;
            }
            else
            {
                w = Integer.parseInt(tmp.toString());
                wPct = null;
            }

            super.removeHtmlAttribute("width");
        }
        tmp = (String)super.getHtmlAttribute("height");
        if(tmp != null)
        {
            if(tmp.indexOf("%") != -1)
            {
                hPct = tmp;
            }
            else
            {
            h = Integer.parseInt(tmp.toString());
            hPct = null;
            }

            super.removeHtmlAttribute("height");
        }
        swfEntry.setDimensions(w,h,wPct,hPct);

        keys = super.getFlashVarKeys();
        while(keys.hasNext())
        {
            key = (String)keys.next();
            val = super.getFlashVar(key);
            swfEntry.setFlashVar(key,val);
        }

        // Each tag param is copied into both the optional object params and the embed attributes.
        keys = super.getParamKeys();
        while(keys.hasNext())
        {
            key = (String)keys.next();
            val = super.getParamValue(key);

            // set as optional object param
            super.setOptionalParamAttribute(key,val);
            // and embed
            super.setEmbedAttribute(key,val);
        }

        // get from ObjectEmbedTagSupport
        Map objParams = new HashMap(60);
        // objectAttribs are added after attribs, so on a duplicate key the objectAttribs value
        // wins.
        objParams.putAll(super.attribs);
        objParams.putAll(super.objectAttribs);
        swfEntry.setObjectParams(objParams);

        Map embedParams = new HashMap(60);
        embedParams.putAll(super.embedAttribs);
        swfEntry.setEmbedParams(embedParams);

        swfEntry.setOptionalParams(super.optionalParams);

        // pass request parameters to the SWF
        swfEntry.addRequestParameters(request);

        // firstOnPage lets the fragment writer tell whether this is the first embed from this tag
        // class in the request.
        swfEntry.sendPluginFragment(this.request, out, this.firstOnPage);
    }

    
    public DependencyChecker getDependencyChecker()
    {
        return dependencyChecker;
    }

    /**
     * The body must be empty or whitespace only. A relative source is resolved against the servlet
     * path's directory and stored back into the source field: "main.mxml" on "/app/page.jsp"
     * becomes "/app/main.mxml".
     */
    private void compileExternal() throws IOException, JspTagException
    {
        if(!isBodyEmpty())
        {
            throw new JspTagException("Inline MXML not allowed when source attribute is given");
        }

        if(source.length() > 0 && source.charAt(0) != '/')
        {
            // relative vs absolute
            String sp = this.request.getServletPath();
            source = sp.substring(0, sp.lastIndexOf('/') + 1).concat(source);
        }

        // External SWF URI is the resolved source path plus the plain SWF extension, followed by
        // any compiler directives from the request.
        StringBuffer swfUri = new StringBuffer(this.source + this.swfExt);
        CacheFilter.appendCompilerDirectives(swfUri, this.request);

        String inline = this.servletContext.getRealPath(source);

        HtmlFragmentOutputHandler handler = null;
        Stage stage = new Stage();
		stage.description = "External " + inline;
		MxmlBaseServlet.handleAnytimeOptions(this.request, stage);
		if (!ServiceFactory.getConfigurator().getApplicationConfiguration().isProductionMode())
		{
		    MxmlBaseServlet.handleRestrictedOptions(this.request, stage);
		}

        File f = new File(inline);
        // A missing path or a directory raises FileNotFoundException, which doEndTag wraps in a
        // JspException.
        if (!f.isFile())
        {
            throw new FileNotFoundException(inline);
        }

        MessageHandler origMessageHandler = null;
        MxmlComponent component = null;
        PrintWriter out = new PrintWriter(this.pageContext.getOut());
        try
        {
            this.manager.initStage(stage, f.getParent());
            handler = new HtmlFragmentOutputHandler(stage, inline, this.request, out, this.servletContext);
            // During openDocument the handler is the thread's message handler. The previous
            // handler is put back in finally when it was non-null.
            origMessageHandler = MessageHandler.setThreadLocalMessageHandler(handler);
            component = compiler.openDocument(inline, stage);
        }
        finally
        {
            if(handler != null)
            {
                handler.output();
            }
            if(origMessageHandler != null)
            {
                MessageHandler.setThreadLocalMessageHandler(origMessageHandler);
            }
        }
        // When openDocument yields no component, only the handler's messages are written and no
        // plugin fragment is sent.
        if (component != null)
        {
            SwfEntry swfEntry = new SwfEntry (this.request, swfUri.toString(), stage);
            addParamsAndSend (swfEntry, out, stage.width, stage.height,
                              stage.widthPercent, stage.heightPercent);
        }
    }

    /**
     * A null body or one that is blank after trimming counts as empty.
     */
    private boolean isBodyEmpty()
    {
        if(this.bodyContent != null)
        {
            String con = this.bodyContent.getString();
            if(con != null && con.trim().length() > 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    public void setParamValue(Object k, Object v) throws JspTagException
    {
        // Once the body holds non-blank text, further params are rejected, so params must come
        // before inline MXML.
        if(!isBodyEmpty())
        {
            throw new JspTagException("Parameters must be set before inlined MXML");
        }

        super.setParamValue(k,v);
    }

    private void createCompiler()
    {
        // the manager is stored in the servlet context under its class loader hash plus class name
        Class managerClass = mxmlManagerClass != null ? mxmlManagerClass : (mxmlManagerClass = loadClass("flex.compiler.MxmlManager"));
        ClassLoader cl = managerClass.getClassLoader();
        // For a loader hash of 12345 the key is "12345flex.compiler.MxmlManager".
        String loaderKey = new StringBuffer().append(cl.hashCode()).append(managerClass.getName()).toString();

		this.manager = (MxmlManager) servletContext.getAttribute(loaderKey);
        this.compiler = new J2eeMxmlCompiler();
        // The compiler and dependency checker are created here with the manager, so doEndTag
        // builds all three once, the first time compiler is null.
        this.dependencyChecker = DependencyChecker.getChecker();
    }

    /**
     * Holds the manager Class once loaded, so later calls skip Class.forName.
     */
    static Class mxmlManagerClass;
    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError carrying the same message.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
