package flex.server.j2ee.cache;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/*
 * Writer class used by the ContentCacheResponseWrapper.
 * A writer is an implementation of PrintWriter 
 * that overrides the write methods to write to a
 * cache Writer in addition to its own writer.
 *
 */
public class CachePrintWriter extends PrintWriter 
{
	/**
	 * Receives a copy of every character written, in addition to the response writer.
	 */
	Writer cacheWriter = null;

	public CachePrintWriter(Writer cacheWriter, PrintWriter responseWriter) 
	{
		super(responseWriter);
		this.cacheWriter = cacheWriter;
	}

	public void flush()
	{
		// The response writer is flushed first; an IOException from the cache writer only sets the
		// error flag, which checkError reports.
		super.flush();
		try 
		{
			cacheWriter.flush();
		} 
		catch (IOException ie) 
		{	
			super.setError();
		}
	}

	public void close()
	{
		// The response writer is closed even when closing the cache writer later fails.
		super.close();
		try 
		{
			cacheWriter.close();
		} 
		catch (IOException ie) 
		{	
			super.setError();
		}
	}

	public void write(char[] buf, int off, int len)
	{
		super.write(buf, off, len);
		try 
		{
			cacheWriter.write(buf, off, len);
		} 
		catch (IOException ie) 
		{	
			super.setError();
		}
	}

	/**
	 * Each write goes to the response first and then to the cache writer with the same arguments,
	 * so both hold the same text.
	 */
	public void write(char[] buf)
	{
		super.write(buf, 0, buf.length);
		try 
		{
			cacheWriter.write(buf);
		} 
		catch (IOException ie) 
		{	
			super.setError();
		}
	}

	public void write(int c)
	{
		super.write(c);
		try 
		{
			cacheWriter.write(c);
		} 
		catch (IOException ie) 
		{	
			super.setError();
		}
	}

	public void write(String s, int off, int len)
	{
		super.write(s, off, len);
		try 
		{
			cacheWriter.write(s, off, len);
		} 
		catch (IOException ie) 
		{	
			super.setError();
		}
	}
}
