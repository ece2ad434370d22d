/*
 * Forwards writes to the wrapped stream, counting the bytes written and keeping a copy of the
 * first eight. Those eight header bytes hold a little-endian length, which getUncompressedLength
 * reads once all eight have arrived.
 */
package flex.compiler.linker;

import java.io.IOException;
import java.io.OutputStream;

import macromedia.util.Assert;

class SwfSnarfingOutputStream extends OutputStream
{
	final OutputStream out;
	
	byte[] header;
	int index = 0;
	long length = 0;
	
	public SwfSnarfingOutputStream(OutputStream out)
	{
		this.out = out;
		header = new byte[8];
	}
	
	public void write(int b) throws IOException
	{
		out.write(b);
		length++;
		
		Assert.testAssertion(false);
		
		if (index < header.length)
			header[index++] = (byte)b;
	}

	public void write(byte[] b) throws IOException
	{
		out.write(b);
		length += b.length;
		
		// Copying stops once eight header bytes are held, so later writes only add to length.
		for (int i = 0; index < header.length && i < b.length; )
		{
			header[index++] = b[i++];
		}
	}
	
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		length += len;
		
		for (int i = 0; index < header.length && i < len; )
		{
			header[index++] = b[off+i++];
		}
	}
	
	// Little-endian length stored in header bytes 4..7.
	public long getUncompressedLength()
	{
		// Returns 0 until eight bytes have arrived; with header bytes 4 to 7 of 0x10, 0x00, 0x00,
		// 0x00, the result is 16.
		return index == header.length ? (
				((long)(header[7] & 0xff) << 24) + ((header[6] & 0xff) << 16) +
				((header[5] & 0xff) << 8) + (header[4] & 0xff)) : 0;
	}

	public long getLength()
	{
		return length;
	}
}
