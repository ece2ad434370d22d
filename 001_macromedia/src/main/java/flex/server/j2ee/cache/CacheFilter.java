package flex.server.j2ee.cache;

import com.opensymphony.oscache.base.Cache;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.web.ServletCacheAdministrator;

import flex.server.j2ee.FileNameGenerator;
import flex.server.j2ee.RequestContext;
import flex.server.j2ee.SwfEntry;
import flex.services.ServiceFactory;
import flex.services.config.CacheConfiguration;
import flex.services.config.Configurator;
import flex.services.config.DebuggingConfiguration;
import flex.services.config.InvalidConfigurationException;
import flex.services.extensions.ExtensionManager;
import flex.services.license.AddressRestrictionFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.Trace;
import macromedia.util.URLHelper;

/**
 * Filter class that provides an output cache for
 * dynamically generated content used by the
 * flex framework.
 *
 */
public class CacheFilter implements Filter 
{
	private Cache cache = null;
	private ServletContext context;
	private DependencyChecker checker;
	private ServiceFactory serviceImpl;

	/**
	 * Set from the debugging configuration in initCache; forceRecompile honours the recompile
	 * parameter only while this is true.
	 */
	public static boolean processRecompile;

	public static String NO_COMPILE = "FLEX_NO_COMPILE";	
	public static String JSESSIONID = "FLEX_JSESSIONID";	
	/**
	 * The class loader hash code is prefixed so that web apps with separate class loaders get
	 * separate cache and admin keys.
	 */
	public static String CACHE_KEY = new StringBuffer().append(CacheFilter.class.getClassLoader().hashCode()).append(CacheFilter.class.getName()).toString();
	public static String ADMIN_KEY = new StringBuffer().append(CacheFilter.class.getClassLoader().hashCode()).append(ServletCacheAdministrator.class.getName()).toString();

	private static String mxmlExt;
	private static String mxmlSwfExt;
	private static String mxmlSwdExt;

	/*
	 *
	 * Filter interface methods
	 *
	 */

	/** 
	 * Initialize the filter with its configuration object
	 */
	public void init(FilterConfig filterConfig) throws ServletException 
	{
		context = filterConfig.getServletContext();
		// The service factory must be started before initCache, which reads its configurator.
		setupFlexService(context);
		cache = initCache(context);

		// initialize the extension manager
		ExtensionManager em = new ExtensionManager();
		mxmlExt = em.getMxmlExt();
		mxmlSwfExt = em.getMxmlSwfExt();
		mxmlSwdExt = em.getMxmlSwdExt();
	}

    private void setupFlexService(ServletContext context) throws ServletException
    {
        try
        {
            HashMap properties = new HashMap();
            properties.put("ServletContext", context);

            serviceImpl = ServiceFactory.getFactory(properties);
            serviceImpl.start();
        }
        catch (InvalidConfigurationException ice)
        {
            throw new ServletException(ice.getMessage());
        }
        catch (Exception e)
        {
            throw new ServletException(e.getMessage());
        }
    }

    /** 
    * Create content cache object for the web app
    */
    public static Cache initCache(ServletContext context)  
    {
		// Create the cache
		Configurator config = ServiceFactory.getConfigurator();
		DebuggingConfiguration debugConfig = config.getDebuggingConfiguration();
		processRecompile = debugConfig.processDebugQueryParams();
		CacheConfiguration cacheconfig = config.getCacheConfiguration();

		Properties props = new Properties();

		props.put("admin.key", ADMIN_KEY);
		props.put("cache.key", CACHE_KEY);
		props.put("cache.capacity", Integer.toString(cacheconfig.getContentSize()));
		// With blocking on, a thread that gets NeedsRefreshException holds the update for that
		// key; other threads wait until putInCache or cancelUpdate releases it.
		props.put("cache.blocking", "true");

		ServletCacheAdministrator admin = ServletCacheAdministrator.getInstance(context, props);
		return admin.getAppScopeCache(context);
	}

	/**
	 * Cache the response content.
	 */
	private void cache(String cacheKey, String depKey, HttpServletRequest req, ContentCacheResponseWrapper resp)
	{
		// don't cache if the request was marked with the content-cache attribute
		if (req.getAttribute("content-cache") != null)
		{
			// A request carrying the content-cache attribute is passed through but never stored.
			if (Trace.cache) Trace.trace("CacheFilter: no cache, key = " + cacheKey);
			return;
		}

		// get the dependency checker
		DependencyChecker checker = DependencyChecker.getChecker();

		ContentEntry respContent = resp.getContent();
		if (respContent.isCacheable()) 
		{
			if (Trace.cache) 
				Trace.trace("CacheFilter: Caching entry for key = " + cacheKey);
			// lock the content against further writes before caching it
			respContent.lockWrite();
			CacheEntryRefreshPolicy policy = new CacheEntryRefreshPolicy();
			policy.init(checker, depKey, respContent.getMaxage());
			cache.putInCache(cacheKey, respContent, policy);
		} 
		else 
		{
			if (Trace.cache) 
				Trace.trace("CacheFilter: Entry not cacheable, key = " + cacheKey);
		}
	}

	/**
	 * Clean up resources on destroy.
	 */
	public void destroy()
	{
		if (serviceImpl != null)
		{
			serviceImpl.stop();
		}
	}

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException
    {
		HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
		new AddressRestrictionFilter().invoke(request);

        request.setCharacterEncoding("UTF-8");
		// Creates the session if needed before any output is written.
		request.getSession();

		String method = request.getMethod();
		if (method.equals("POST"))
		{
			throw new ServletException("Post not supported by this filter.");
		}
		else if (method.equals("HEAD"))
		{
			throw new ServletException("Head not supported by this filter.");
		}
		else
		{
			// generate a cache key
			UrlData urlData = getUrlData(request);

			// get the key of the dependencies to monitor for recompiles.
			String dependencyKey = new RequestContext(context, request).getDependencyKey();

			if (Trace.cache)
				Trace.trace("CacheFilter: Checking cache key = " + urlData.cacheKey);

			boolean needsRefresh = false;

			// get the dependency checker
			if (checker == null)
				checker = DependencyChecker.getChecker();

			// non-mxml content can be served from the browser or content cache
			if (!isMxmlRequest(request))
			{
				// A request that is not mxml gets 304 when no recompile is forced and the
				// dependencies are not newer than the browser's If-Modified-Since date.
				if (!forceRecompile(request) && !checker.needsRecompile(dependencyKey, request.getDateHeader("If-Modified-Since")))
				{
					// Return 304 if the browser's copy is up to date.
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					if (Trace.cache)
						Trace.trace("CacheFilter: Browser cache up-to-date, key = " + urlData.cacheKey);
				}
				else
				{
					// remove forced refresh entry if present
					if (forceRecompile(request))
					{
						cache.flushEntry(urlData.cacheKey);
					}

					ContentEntry respContent=null;
					try
					{
						// A refresh period of -1 leaves staleness entirely to the entry's refresh
						// policy.
						respContent = (ContentEntry)cache.getFromCache(urlData.cacheKey, -1);
						response.setStatus(HttpServletResponse.SC_OK);

						if (Trace.cache)
							Trace.trace("CacheFilter: Return from content cache, key = " + urlData.cacheKey);
						respContent.writeTo(urlData.isSwd, response);
					}
					catch (NeedsRefreshException nre)
					{
						needsRefresh = true;
						if (Trace.cache)
							Trace.trace("CacheFilter: needs refresh, key = " + urlData.cacheKey);
					}
				}
			}
			else
			{
				// remove refresh entry if present
				if (forceRecompile(request))
				{
					cache.flushEntry(urlData.cacheKey);
				}

				// check the cache
				try
				{
					// The content itself is not used here; the lookup only decides whether a full
					// compile is needed.
					cache.getFromCache(urlData.cacheKey, -1);
					needsRefresh = false;
				}
				catch (NeedsRefreshException nre)
				{
					needsRefresh = true;
					if (Trace.cache)
						Trace.trace("CacheFilter: recompile swf, key = " + urlData.cacheKey);
				}
			}
			// mxml requests always run the chain; when the cache entry is current, NO_COMPILE asks
			// downstream to generate the wrapper only.
			if (needsRefresh || isMxmlRequest(request) )
			{
				try 
				{
					// refresh the cache entry
					if (isMxmlRequest(request) && !needsRefresh)
					{
						req.setAttribute(NO_COMPILE, Boolean.TRUE);	
						if (Trace.cache)
							Trace.trace("CacheFilter: generate wrapper only, key = " + urlData.cacheKey);
					}
					if (urlData.sessionId != null)
					{
						req.setAttribute(JSESSIONID, urlData.sessionId);
					}
					ContentCacheRequestWrapper cacheRequest = new ContentCacheRequestWrapper(request);
					ContentCacheResponseWrapper cacheResponse = new ContentCacheResponseWrapper(response);
					// The request wrapper hides If-Modified-Since, so downstream always produces
					// the full body for the cache.
					chain.doFilter(cacheRequest, cacheResponse);
												
					if (cacheResponse.getStatusCode() == HttpServletResponse.SC_OK) 
					{
						// write return content to the client
						cacheResponse.flushBuffer();
						// cache the results
						cache(urlData.cacheKey, dependencyKey, request, cacheResponse);
					}
					else
					{
						// don't cache if something went wrong in compilation
						cacheResponse.flushBuffer();
					}
				} 
				finally 
				{
					// Always releases the update held after NeedsRefreshException, so blocked
					// threads do not wait forever when the response fails or is not cacheable.
					cache.cancelUpdate(urlData.cacheKey);
				}
			}
		}
    }

	/**
	 * Builds the cache key; swf, swd and mxml URLs share the swf keying so they map to the same
	 * entry.
	 */
	public static UrlData getUrlData(HttpServletRequest request)
	{
		// The extensions are loaded lazily because these static methods can run before init.
		if (mxmlSwdExt == null)
		{
			mxmlSwdExt = ServiceFactory.getExtensionManager().getMxmlSwdExt(); 	
		}
		if (mxmlSwfExt == null)
		{
			mxmlSwfExt = ServiceFactory.getExtensionManager().getMxmlSwfExt(); 	
		}
		if (mxmlExt == null)
		{
			mxmlExt = ServiceFactory.getExtensionManager().getMxmlExt(); 	
		}
		UrlData data = new UrlData();

		String url = request.getRequestURL().toString();

		// Use a swf ending to identify mxml and swf content,
		// so both types of content are keyed the same way.

		data.isSwd = url.indexOf(mxmlSwdExt) != -1;
		if ((url.indexOf(mxmlSwfExt) != -1) || data.isSwd)
		{			
			// a swf request, generate a swf key
			data.cacheKey = generateSwfCacheKey(request, data);
		}
		else if ((url.indexOf(mxmlExt) != -1) && (request.getParameter("errors") == null))
		{			
			// an mxml request, generate a swf key
			data.cacheKey = generateSwfCacheKey(request, data);	
		}
		else
		{
			// not mxml so generate regular old key 
			data.cacheKey = generateGenericCacheKey(request, data);
		}	
		return data;
	}

	public static String generateGenericCacheKey(HttpServletRequest request, UrlData data)
	{
		// A generic key is "//" plus the URL without its session part, then "?" and the full query
		// string if there is one.
		StringBuffer key = new StringBuffer("//");

		String uri =request.getRequestURL().toString();

		uri = parseUri(uri, data);

		key.append(uri);
		
		String query = request.getQueryString();
		if (query != null)
		{
			key.append("?");
			key.append(query);
		}
		return key.toString();
	}

	public static String generateSwfCacheKey(HttpServletRequest request, UrlData data)
	{
		StringBuffer key = new StringBuffer("//");

		String uri = request.getRequestURL().toString();
		
		uri = parseUri(uri, data);

		// Swf keys keep only compiler directives from the query, so other parameters do not create
		// extra entries.
		key.append(FileNameGenerator.swfFileName(uri));

		appendCompilerDirectives(key, request);
		
		return key.toString();
	}

	public static String generateJspCacheKey(HttpServletRequest request, String sourceKey)
	{
		if (mxmlSwfExt == null)
		{
			mxmlSwfExt = ServiceFactory.getExtensionManager().getMxmlSwfExt(); 	
		}

		String requestUrl = request.getRequestURL().toString();
		StringBuffer key = new StringBuffer("//");

		// strip off everything after the last "/", then 
		// append the sourceKey
		key.append(requestUrl.substring(0, (requestUrl.lastIndexOf('/') +1)) + sourceKey + mxmlSwfExt);
		appendCompilerDirectives(key, request);
		return key.toString();
	}

	public static StringBuffer appendCompilerDirectives(StringBuffer url, HttpServletRequest request)
	{
		// get the query string map
		Map params = URLHelper.getParameterMap(request.getQueryString());
		// clear out non compiler directives
		Set entries = params.entrySet();
		for (Iterator iter = entries.iterator(); iter.hasNext();)
		{
		    Map.Entry entry = (Map.Entry)iter.next();
		    if (!SwfEntry.isCompilerDirective((String)entry.getKey()))
		    {
		        iter.remove();
		    }
		}

		// re-encode params
		String query = URLHelper.encode(params);
		// The map is encoded a second time for the append; the same value is expected both times.
		if (query != null)
		{
			url.append("?");
			url.append(URLHelper.encode(params));
		}
		return url;
	}

	/**
	 * Strip session parameter
	 */
	private static String parseUri(String uri, UrlData data)
	{
		String newUri = uri;

		// The uppercase form is tried first; when both appear, the uppercase one decides where the
		// URI is cut.
		String sessionPathMatch = ";JSESSIONID=";
		int index = uri.indexOf(sessionPathMatch);

		if (index == -1)
		{
			// try the lowercase session id parameter
			sessionPathMatch = ";jsessionid=";
			index = uri.indexOf(sessionPathMatch);
		}

		if (index != -1)
		{
			// Everything after the id is dropped from the URI, including any later path
			// parameters.
			String id = uri.substring(index + sessionPathMatch.length());

			// strip the session param
			newUri = uri.substring(0, index);

			// parse the end of the id
			index = id.indexOf(';');
			// Without another ';' the id runs to the end of the URI.
			if (index < 0)
				index = id.length();

			// truncate anything else
			if (data != null)
				data.sessionId = id.substring(0, index);
		}

		return newUri;
	}

	public static String getSessionId(HttpServletRequest request)
	{
		return (String)request.getAttribute(JSESSIONID);
	}

	private boolean isMxmlRequest(HttpServletRequest request)
	{
		boolean mxml = false;

		// This uses the servlet path suffix, while getUrlData searches the whole URL for the
		// extension anywhere.
		if (request.getServletPath().endsWith(mxmlExt) && 
					request.getParameter("errors") == null)
		{
			mxml = true;
		}
		return mxml;
	}

	/**
	 * true when debug query parameters are processed
	 * (per the debugging configuration) and the
	 * recompile parameter is "true".
	 */
	private boolean forceRecompile(HttpServletRequest request)
	{
		boolean recompile = false;
		if (processRecompile)
		{
			String param = request.getParameter("recompile");
			if (param != null && "true".equalsIgnoreCase(param))
				recompile = true;
		}
		return recompile;
	}

	static class UrlData
	{
		public String cacheKey;
		public String sessionId;
		public boolean isSwd = false;
	}
}
