package flex.server.j2ee.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/*
 * Request wrapper that reports no If-Modified-Since date,
 * so downstream content is always generated.
 *
 */
public class ContentCacheRequestWrapper extends HttpServletRequestWrapper 
{
	/**
	 * -1 stands for a missing header, so downstream code treats every request as unconditional.
	 */
	private static int LAST_MODIFIED  = -1;

	public ContentCacheRequestWrapper(HttpServletRequest request) 
	{
		super(request);
	}

	public long getDateHeader(String name)
	{
		// The header name is compared without regard to case, as HTTP header names are
		// case-insensitive.
		if (name.equalsIgnoreCase("If-Modified-Since"))	
			return LAST_MODIFIED;
		else
			return super.getDateHeader(name);
	}

}
