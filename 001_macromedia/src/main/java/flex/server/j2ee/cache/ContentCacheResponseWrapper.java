package flex.server.j2ee.cache;

import com.opensymphony.oscache.web.filter.SplitServletOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/*
 * Wrapper for an HttpServletResponse that allows you to peek 
 * at the data that a servlet or jsp writes to the stream.
 *
 */
public class ContentCacheResponseWrapper extends HttpServletResponseWrapper 
{
	/**
	 * The response content holder results.
	 */
	private ContentEntry result = null;

	/**
	 *  The output stream which writes both to response and an internal buffer.
	 */
	private SplitServletOutputStream cacheOut = null;

	/**
	 * Cache writer.
	 */
	private PrintWriter cacheWriter = null;

	/**
	 * Used to determine cacheability - default is SC_OK.
	 * Updated on each setStatus and sendError call.
	 */
	private int statusCode = HttpServletResponse.SC_OK;

	/**
	 * Create a new ContentCacheResponseWrapper to wrap the given HttpServletResponse
	 *
	 * @param response the HttpServletResponse to wrap.
	 */
	public ContentCacheResponseWrapper(HttpServletResponse response) 
	{
		super(response);
		// A new ContentEntry for each response; the filter may store it in the cache after a
		// successful response.
		result = new ContentEntry();
	}

	/**
	 * Get the result object containing the cached response data.
	 */
	public ContentEntry getContent() 
	{
		return result;
	}

	/**
	 * Get the status code.
	 */
	public int getStatusCode() 
	{
		return statusCode;
	}

	/**
	 * Set the content type.
	 */
	public void setContentType(String value) 
	{
		super.setContentType(value);
		result.setContentType(value);
	}

	/**
	 * Set the locale.
	 */
	public void setLocale(Locale value)
	{
		super.setLocale(value);
		result.setLocale(value);
	}

	/**
	 * Set a header.
	 */
	public void setHeader(String name, String value) 
	{
		super.setHeader(name, value);
		result.setHeader(name, value);
	}

	/**
	 * Set a date header.
	 */
	public void setDateHeader(String name, long value)  
	{
		super.setDateHeader(name, value);
		result.setDateHeader(name, value);
	}

	/**
	 * Set the status code.
	 */
	public void setStatus(int statusCode) 
	{
		// The status is recorded and passed on to the wrapped response.
		super.setStatus(statusCode);
		this.statusCode = statusCode;
	}

	/**
	 * Set the status code.
	 */
	public void setStatus(int statusCode, String statusDescription) 
	{
		super.setStatus(statusCode, statusDescription);
		this.statusCode = statusCode;
	}

	/**
	 * Send an error.
	 */
	public void sendError(int statusCode, String statusDescription) throws IOException
	{
		// The status is recorded after the error is sent, so the filter treats the response as
		// failed and does not cache it.
		super.sendError(statusCode, statusDescription);
		this.statusCode = statusCode;
	}

	/**
	 * Send an error.
	 */
	public void sendError(int statusCode) throws IOException
	{
		super.sendError(statusCode);
		this.statusCode = statusCode;
	}

	/**
	 * Set an integer header.
	 */
	public void setIntHeader(String name, int value) 
	{
		super.setIntHeader(name, value);
		result.setIntHeader(name, value);
	}

	/**
	 * Create an output stream which allows us to copy the response data to an internal buffer.
	 *
	 * @return the SplitServletOutputStream which does the copy.
	 */
	private SplitServletOutputStream createOutputStream() throws IOException 
	{
		// Each byte goes both to the cache entry and to the client response.
		return new SplitServletOutputStream(result.getOutputStream(), super.getOutputStream());
	}

	/**
	 * Get the OutputStream for this response. You cannot use getWriter and getOutputStream together.
	 *
	 * @return an OutputStream.
	 */
	public ServletOutputStream getOutputStream() throws IOException 
	{
		// if we already have an output stream, don't create a new one
		if (cacheOut != null) 
		{		
			return cacheOut;
		}

		// you cannot use both a cacheWriter and the output stream
		if (cacheWriter != null) 
		{
			// Writer and stream are exclusive, as the servlet specification requires of responses.
			throw new IllegalStateException("getWriter() has already been called for this response");
		}

		// create the output stream and return it
		cacheOut = createOutputStream();
		return cacheOut;
	}

	/**
	 * Get the Writer for this response. You cannot use getWriter and getOutputStream together.
	 *
	 * @return a Writer.
	 */
	public PrintWriter getWriter() throws IOException 
	{
		// if we already have a writer, don't create a new one
		if (cacheWriter != null) 
		{		
			return cacheWriter;
		}

		// you cannot use both a cacheWriter and the output stream
		if (cacheOut != null) 
		{
			throw new IllegalStateException("getOutputStream() has already been called for this response");
		}

		// create the writer and return it
		cacheWriter = new CachePrintWriter(result.getWriter(), super.getWriter());
		return cacheWriter;
	}

	/**
	 * Flush the response if necessary.
	 */
	public void flushBuffer() throws IOException
	{
		try
		{
			// Use either the cacheWriter if it was used,
			// else flush the servlet response.
			if (cacheWriter != null)
			{
				cacheWriter.flush();
			}
			else
			{
				// Without a writer, the stream's data is flushed through the wrapped response.
				super.getResponse().flushBuffer();
			}
		}
		catch (SocketException se)
		{
		}
		catch (IOException ioe)
		{
		}
	}
}
