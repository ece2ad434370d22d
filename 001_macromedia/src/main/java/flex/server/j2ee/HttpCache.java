package flex.server.j2ee;

import flex.server.j2ee.cache.ContentEntry;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the HTTP cache headers of a response, or of a cached response (ContentEntry) that is
 * replayed later.
 */
public class HttpCache
{
	/**
	 * A cacheable response gets "Cache-Control: max-age=<maxage>" (seconds); any other gets no-cache
	 * headers and an Expires in the past. Last-Modified is written when lastModified is positive.
	 */
	public static void setCacheHeaders(boolean cache, long maxage, long lastModified, HttpServletResponse response)
	{
		if (cache)
		{
			response.setHeader("Cache-Control", "max-age=" + maxage);
		}
		else
		{
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			// A date of 0 is the epoch, which has already passed, so the response counts as
			// expired at once.
			response.setDateHeader("Expires", 0);
		}
		// Zero or negative means the time is unknown, and then no Last-Modified header is sent.
		if (lastModified > 0)
			response.setDateHeader("Last-Modified", lastModified);
	}

	/**
	 * The same headers, recorded in a cache entry.
	 */
	public static void setCacheHeaders(boolean cache, long maxage, long lastModified, ContentEntry entry)
	{
		// Must stay in step with the response overload, so that a replayed entry carries the same
		// headers.
		if (cache)
		{
			entry.setHeader("Cache-Control", "max-age=" + maxage);
		}
		else
		{
			entry.setHeader("Cache-Control", "no-cache");
			entry.setHeader("Pragma", "no-cache");
			entry.setDateHeader("Expires", 0);
		}
		if (lastModified > 0)
			entry.setDateHeader("Last-Modified", lastModified);
	}

	/**
	 * An Expires date that has already passed means the response must not be cached.
	 */
	public static boolean isNoCache(Long expires)
	{
		// A date equal to now already counts as expired. A null argument throws.
		return expires.longValue() <= System.currentTimeMillis();
	}
}
