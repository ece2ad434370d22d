package flex.server.j2ee;

import flex.services.extensions.ExtensionConstants;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The names one request for an MXML page, its SWF or its SWD stands for: the page's key in the
 * dependency checker, its source file, its SWF URI and the files a generated SWF is kept in.
 */
public class RequestContext
{
	private ServletContext context;
	private String swfUri;

	public RequestContext(ServletContext context, HttpServletRequest request)
	{
		this.context = context;
		// Normalised once here, so that requests for the page, its SWF and its SWD share every
		// name below.
		this.swfUri = FileNameGenerator.swfFileName(request.getServletPath());
	}

	/**
	 * The same for "x.mxml", "x.mxml.swf" and "x.mxml.swd": the context-relative SWF URI.
	 */
	public String getDependencyKey()
	{
		return swfUri;
	}

	/**
	 * The real path of the MXML source.
	 */
	public String getSourceFileName()
	{
		// getRealPath returns null when the application is not unpacked on disk.
		return context.getRealPath(FileNameGenerator.sourceFileName(swfUri));
	}

	/**
	 * The context-relative URI of the SWF, for example "/dir/x.mxml.swf".
	 */
	public String getSwfUri()
	{
		return swfUri;
	}

	public String getGeneratedSwfFileName()
	{
		return context.getRealPath(swfUri);
	}

	public String getGeneratedSwdFileName()
	{
		// For example, "/dir/x.mxml.swf" gives the real path of "/dir/x.mxml" followed by SWD_EXT.
		return context.getRealPath(FileNameGenerator.sourceFileName(swfUri) + ExtensionConstants.SWD_EXT);
	}
}
