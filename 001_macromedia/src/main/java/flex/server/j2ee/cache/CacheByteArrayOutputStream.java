/*
 * Buffers written bytes in memory; once lockWrite is called, each later write is checked against
 * the lock by Assert.testAssertion before reaching the buffer.
 */
package flex.server.j2ee.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import macromedia.util.Assert;

public class CacheByteArrayOutputStream extends ByteArrayOutputStream 
{
	private boolean locked;

	public CacheByteArrayOutputStream()
	{
		super();
	}

	public void lockWrite()
	{
		locked = true;
	}

	public synchronized void write(int b) 
	{
		Assert.testAssertion(!locked);
		super.write(b);
	}

	public synchronized void write(byte b[], int off, int len) 
	{
		Assert.testAssertion(!locked);
		super.write(b, off, len);
	}

	public void writeTo(OutputStream out) throws IOException 
	{
		// Copies only the first count bytes of buf, which is the part actually written, and does
		// not take the lock that the write methods hold.
		out.write(buf, 0, count);
	}
}
