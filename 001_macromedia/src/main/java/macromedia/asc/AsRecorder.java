package macromedia.asc;

import java.io.UnsupportedEncodingException;

import macromedia.swf.RandomAccessBuffer;
import macromedia.util.Assert;

/**
 * Growable byte buffer for recorded output. reset creates the buffer, the put methods write values
 * at the current position with the lowest-order byte first, and getBytes or getBytesAt copy
 * recorded data back out; version picks the string encoding.
 */
public class AsRecorder
{
	private RandomAccessBuffer filebuf;
	int uniqueID;
	int version;

	/**
	 * The buffer stays null until reset is called, so reset must come before any put or byte read;
	 * only getPos and setPos handle the null buffer.
	 */
	AsRecorder(int version)
	{
		this.version = version;
		filebuf = null;
		uniqueID = (int)(Math.random() * 1000);
	}

	// Initialize the stream before recording begins
	void reset()
	{
		filebuf = new RandomAccessBuffer();
	}

	int getPos()
	{
		if (filebuf != null)
			return filebuf.getPos();
		else
			return 0;
	}

	void setPos(int pos)
	{
		if (filebuf != null)
			filebuf.setPos(pos);
	}

	void putUByte(int b)
	{
		Assert.testAssertion((b >= 0 && b <= 0xff), "overflowed UI8");

		filebuf.write(b);
	}

	void putWord(int w)
	{
		Assert.testAssertion((w >= -0x8000 && w <= 0x7FFF), "overflowed SI16");

		// Writes w and then w >> 8, so the low-order byte goes first, as in putUWord and putDWord.
		filebuf.write(w);
		filebuf.write((w >> 8));
	}

	void putUWord(int w)
	{
		Assert.testAssertion((w >= 0 && w <= 0xFFFF), "overflowed UI16");

		filebuf.write(w);
		filebuf.write((w >> 8));
	}

	void putDWord(int w)
	{
		filebuf.write(w);
		filebuf.write((w >> 8));
		filebuf.write((w >> 16));
		filebuf.write((w >> 24));
	}

	void putString(String s)
	{
		byte[] bytes;
		try
		{
			// Version 6 and above encode as UTF-8; lower versions, or a failed UTF-8 lookup, use
			// the platform default charset.
			bytes = (version >= 6) ? s.getBytes("UTF8") : s.getBytes();
		}
		catch (UnsupportedEncodingException uee)
		{
			bytes = s.getBytes();
		}

		filebuf.write(bytes, 0, bytes.length);

		// Write null at end
		filebuf.write(0);
	}

	byte[] getBytes()
	{
		int count = getPos();
		byte[] bytes = new byte[count];
		filebuf.setPos(0);
		filebuf.readFully(bytes);
		return bytes;
	}

	byte[] getBytesAt(int pos)
	{
		int currentPos = getPos();
		// Copies from pos up to the current position, so pos 10 with position 25 gives 15 bytes,
		// and then restores the position.
		int count = currentPos - pos;
		byte[] bytes = new byte[count];
		filebuf.setPos(pos);
		filebuf.readFully(bytes);
		filebuf.setPos(currentPos);
		return bytes;
	}

	void putBytes(byte[] bytes)
	{
		int pos = getPos();
		putBytesAt(pos, bytes, bytes.length);
	}

	void putBytesAt(int pos, byte[] bytes, int count)
	{
		filebuf.setPos(pos);
		for (int i = 0; i < count; i++)
			filebuf.write(bytes[i]);
	}

	int getUniqueID()
	{
		return uniqueID;
	}
}
