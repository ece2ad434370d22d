/*
 * Growable stack of int codes that can also be read back as an interned String built by casting
 * each int to a char. Callers add, append, pop and peek codes. getString caches the text it
 * builds, and pushBackBytes hands every code back to an AsScan and then empties the stack.
 */
package macromedia.asc;

public final class StringInt
{

	private int[] buf = new int[10];

	private int count = 0;

	private StringBuffer b;

	public void add(int i)
	{
		if (count == buf.length)
		{
			// Doubles capacity when full, so the 10 starting slots grow to 20, then 40.
			int[] buf2 = new int[count * 2];
			System.arraycopy(buf, 0, buf2, 0, count);
			buf = buf2;
		}
		buf[count++] = i;
	}

	public void append(StringInt other)
	{
		if (count + other.count > buf.length)
		{
			int[] buf2 = new int[count + other.count + 1];
			System.arraycopy(buf, 0, buf2, 0, count);
			buf = buf2;
		}
		System.arraycopy(other.buf, 0, buf, count, other.count);
		count += other.count;
	}

	public void pushBackBytes(AsScan pScan)
	{
		// Walks from last to first, so buf[0] is the final code the scanner receives.
		for (int i = count - 1; i >= 0; --i)
		{
			pScan.pushBack(buf[i]);
		}
		clear();
	}

	public void clear()
	{
		clearBuffer();
		count = 0;
	}

	private void clearBuffer()
	{
		if (b != null)
			b = new StringBuffer();
	}

	public String getString()
	{
		if (b == null)
			b = new StringBuffer(count);
		// The cached buffer is rebuilt whenever its length disagrees with count; pop discards the
		// cache, so matching lengths mean the cached text is current.
		if (count != b.length())
		{
			clearBuffer();
			for (int i = 0; i < count; i++)
			{
				b.append((char) buf[i]);
			}
		}
		return b.toString().intern();
	}

	public boolean isEmpty()
	{
		return count == 0;
	}

	public int pop()
	{
		clearBuffer();
		return buf[--count];
	}

	public int peek()
	{
		return buf[count - 1];
	}

	public char charAt(int i)
	{
		return (char) buf[i];
	}

	public int length()
	{
		return count;
	}
}
