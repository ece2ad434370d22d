/*
 * Servlet filter that runs an address restriction check on each request and then either passes the
 * request down the chain or answers it with a generated HTML page that loads a player detection
 * movie. init must run before any request: it keeps the servlet context, starts the service
 * factory and caches the player configuration that doFilter and the page builder read; destroy
 * stops that factory. The detection page is sent only when detection is enabled, the request does
 * not qualify for Windows auto-install and the versionChecked parameter is not "true". The page
 * hands the movie the original request URL and the download URL as parameters.
 */
package flex.server.j2ee;

import flex.compiler.ConfigConstants;
import flex.services.ServiceFactory;
import flex.services.config.Configurator;
import flex.services.config.FlashPlayerConfiguration;
import flex.services.config.InvalidConfigurationException;
import flex.services.license.AddressRestrictionFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.StringUtils;
import macromedia.util.URLEncoder;

/**
 The DetectionFilter class serves a Flash Player detection page
 unless detection is disabled, Windows auto-install applies, or
 the request reports that the player version was already checked.
**/

public class DetectionFilter implements ConfigConstants, Filter
{
	/**
	 * The configurator is fetched only after setupFlexService has started the factory, so config
	 * is set by the time the first request reaches doFilter.
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		context = filterConfig.getServletContext();

		setupFlexService(context);

		Configurator configurator = ServiceFactory.getConfigurator();
		config = configurator.getFlashPlayerConfiguration();
	}

	/**
	 * Every failure becomes a ServletException carrying only the original message, not the cause,
	 * which makes init fail as a whole.
	 */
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
	 * The null check covers a destroy call after init failed before the factory was assigned.
	 */
	public void destroy()
	{
		if (serviceImpl != null)
			serviceImpl.stop();
	}

	/**
	 * The casts assume an HTTP request and response. The address restriction check runs first on
	 * every request, including those later passed down the chain.
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
		throws ServletException, IOException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		new AddressRestrictionFilter().invoke(request);

		// The operands short-circuit, so the User-Agent is examined only when detection is
		// enabled, and the request parameter only when auto-install does not apply.
		if (config.isEnable() && !useWindowsAutoInstall(request) && !validPlayerVersion(request))
		{
			sendDetectionHtml(request, response);
		}
		else
		{
			chain.doFilter(request, response);
		}
	}

	private void sendDetectionHtml(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The context path is both the prefix of the movie's location and the replacement for the
		// {context.root} placeholder in each download URL.
		String contextPath = request.getContextPath();

		// The query string is kept: a request for /app/main.mxml?a=1 yields "/app/main.mxml?a=1"
		// before encoding, which lets the movie return to exactly that address.
		String flashContentURL = request.getRequestURI();
		if (request.getQueryString() != null)
			flashContentURL += "?" + request.getQueryString();
		flashContentURL = URLEncoder.encode(flashContentURL);

		String downloadURL;
		// The HTTPS variant is used only when the request is secure and an HTTPS URL is
		// configured; otherwise the plain URL is used. With context "/app",
		// "{context.root}/install" becomes "/app/install".
		if (request.isSecure() && config.getDownloadHttpsUrl() != null)
		{
			downloadURL = config.getDownloadHttpsUrl();
		}
		else
		{
			downloadURL = config.getDownloadUrl();
		}
		downloadURL = StringUtils.substitute(downloadURL, "{context.root}", contextPath);
		// Only this URL and flashContentURL are encoded, because they go into the movie's query
		// string; the ActiveX and plugin URLs below go straight into HTML attributes.
		downloadURL = URLEncoder.encode(downloadURL);

		String activexDownloadURL;
		if (request.isSecure() && config.getActivexDownloadHttpsUrl() != null)
		{
			activexDownloadURL = config.getActivexDownloadHttpsUrl();
		}
		else
		{
			activexDownloadURL = config.getActivexDownloadUrl();
		}
		activexDownloadURL = StringUtils.substitute(activexDownloadURL, "{context.root}", contextPath);

		String pluginDownloadURL;
		if (request.isSecure() && config.getPluginDownloadHttpsUrl() != null)
		{
			pluginDownloadURL = config.getPluginDownloadHttpsUrl();
		}
		else
		{
			pluginDownloadURL = config.getPluginDownloadUrl();
		}
		pluginDownloadURL = StringUtils.substitute(pluginDownloadURL, "{context.root}", contextPath);

		HttpCache.setCacheHeaders(false, 0, 0, response);
		response.setContentType("text/html;charset=UTF-8");

		PrintWriter out = response.getWriter();

		out.println("<html>");
		out.println("<head>");
		// The servlet path comes from the request, so it is entitized before being placed in the
		// page.
		out.println("<title>" + StringUtils.entitizeHtml(request.getServletPath()) + "</title>");
		out.println("<script language=\"JavaScript\">");
		out.println("  <!--");
		// The movie sends an FSCommand whose args are the target URL; the handler stops the movie
		// and replaces the location after a 1 ms timeout, so the detection page is not left in the
		// history.
		out.println("  var url;");
		out.println("  function flashDetection_DoFSCommand(command, args) {");
		out.println("    url = args;");
		out.println("    window.document.flashDetection.StopPlay();");
		out.println("    setTimeout('replace()', 1);");
		out.println("  }");
		out.println("  function replace() {");
		out.println("    window.location.replace(url);");
		out.println("  }");
		out.println("  //-->");
		out.println("</script>");
		out.println("<script language=\"VBScript\">");
		out.println("  <!--");
		// This VBScript sub receives the object's FSCommand event and forwards it to the
		// JavaScript handler above.
		out.println("  Sub flashDetection_FSCommand(ByVal command, ByVal args)");
		out.println("    call flashDetection_DoFSCommand(command, args)");
		out.println("  end sub");
		out.println("  //-->");
		out.println("</script>");
		out.println("</head>");
		out.println("<body>");
		out.println("<object id=\"flashDetection\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"" + activexDownloadURL + "#version=4,0,0,0\" width=\"80\" height=\"80\">");
		// The object tag passes the configured auto-install flag, while the embed tag below always
		// passes false; both pass the same required version numbers.
		out.println("<param name=\"movie\" value=\"" + contextPath + "/flex-internal/detection-kit/flash_detection.swf?flashContentURL=" + flashContentURL + "&altContentURL=" + downloadURL + "&contentVersion=" + config.getRequiredVersion() + "&contentMajorRevision=" + config.getRequiredMajorRevision() + "&contentMinorRevision=" + config.getRequiredMinorRevision() + "&allowFlashAutoInstall=" + config.isWindowsAutoInstall() + "\">");
		out.println("<param name=\"quality\" value=\"low\">");
		out.println("<param name=\"profile\" value=\"false\">");
		out.println("<embed name=\"flashDetection\" src=\"" + contextPath + "/flex-internal/detection-kit/flash_detection.swf?flashContentURL=" + flashContentURL + "&altContentURL=" + downloadURL + "&contentVersion=" + config.getRequiredVersion() + "&contentMajorRevision=" + config.getRequiredMajorRevision() + "&contentMinorRevision=" + config.getRequiredMinorRevision() + "&allowFlashAutoInstall=false\" " + "quality=\"low\" " + "profile=\"false\" " + "swliveconnect=\"true\" " + "pluginspage=\"" + pluginDownloadURL + "\" " + "type=\"application/x-shockwave-flash\" " + "width=\"80\" " + "height=\"80\">");
		out.println("</embed>");
		out.println("</object>");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * True only when auto-install is configured and the User-Agent contains the MSIE token, lacks
	 * the Opera token and names Windows; a missing header gives false.
	 */
	private boolean useWindowsAutoInstall(HttpServletRequest request)
	{
		boolean useAutoInstall = false;
		if (config.isWindowsAutoInstall())
		{
			String user_agent = request.getHeader("User-Agent");
			if (user_agent != null &&
			    user_agent.indexOf("MSIE") != -1 &&
			    user_agent.indexOf("Opera") == -1 &&
			    isWindows(request))
			{
				useAutoInstall = true;
		   }
		}
		return useAutoInstall;
	}

	/**
	 * Only the exact value "true" counts; a missing parameter or any other value, such as "TRUE",
	 * gives false and so leads to the detection page.
	 */
	private boolean validPlayerVersion(HttpServletRequest request)
	{
		boolean valid = false;
		if (request.getParameter("versionChecked") != null)
		{
			valid = request.getParameter("versionChecked").equals("true");
		}
		return valid;
	}

	/**
	 * The match is a case-sensitive substring test on the User-Agent header.
	 */
	private boolean isWindows(HttpServletRequest request)
	{
		boolean isWindows = false;
		String user_agent = request.getHeader("User-Agent");
		if (user_agent != null && user_agent.indexOf("Windows") != -1) isWindows = true;
		return isWindows;
	}

	/**
	 * All three fields are assigned in init and shared by every request the filter handles.
	 */
	private ServletContext context;
	private FlashPlayerConfiguration config;
	private ServiceFactory serviceImpl;
}
