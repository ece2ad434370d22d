package flex.server.j2ee;

import flex.services.extensions.ExtensionConstants;

/**
 * Maps the names of an MXML page, its SWF and its SWD onto each other.
 */
public class FileNameGenerator
{
	/**
	 * The SWF name of an MXML page: "/a/x.mxml", "/a/x.mxml.swd" and "/a/x.mxml.swf" all give
	 * "/a/x.mxml.swf". Other names are returned unchanged.
	 */
	public static String swfFileName(String uri)
	{
		// For example, "/a/x.mxml" becomes "/a/x" plus MXML_SWF_EXT.
		if (uri.endsWith(ExtensionConstants.MXML_EXT))
			return uri.substring(0, uri.length() - ExtensionConstants.MXML_EXT.length()) + ExtensionConstants.MXML_SWF_EXT;
		if (uri.endsWith(ExtensionConstants.MXML_SWD_EXT))
			return uri.substring(0, uri.length() - ExtensionConstants.MXML_SWD_EXT.length()) + ExtensionConstants.MXML_SWF_EXT;
		return uri;
	}

	/**
	 * The MXML source of a SWF or SWD request: "/a/x.mxml.swf" gives "/a/x.mxml".
	 */
	public static String sourceFileName(String servletPath)
	{
		// Both suffixes are cut by the SWF suffix's length, keeping length - |MXML_SWF_EXT| +
		// |MXML_EXT| characters. This assumes the SWD suffix has the same length.
		if (servletPath.endsWith(ExtensionConstants.MXML_SWF_EXT) || servletPath.endsWith(ExtensionConstants.MXML_SWD_EXT))
			return servletPath.substring(0, servletPath.length() - ExtensionConstants.MXML_SWF_EXT.length() + ExtensionConstants.MXML_EXT.length());
		return servletPath;
	}
}
