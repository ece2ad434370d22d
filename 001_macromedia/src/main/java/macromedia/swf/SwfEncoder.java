package macromedia.swf;

import java.io.UnsupportedEncodingException;

/**
 * Writes the little-endian integers, bit fields and strings of the SWF
 * file format into a buffer.
 */
public class SwfEncoder extends RandomAccessBuffer
{
    private int swfVersion;
    private int bitBuf;
    private int bitPos;

    public SwfEncoder(int swfVersion)
    {
        this.swfVersion = swfVersion;
    }

    int getSwfVersion()
    {
        return swfVersion;
    }

    /**
     * Drops the bytes from size on.
     */
    void truncate(int size)
    {
        count = size;
        if (pos > size)
            pos = size;
    }

    void writeUI8(int c)
    {
        write(c);
    }

    void writeUI16(int c)
    {
        write(c);
        write(c >> 8);
    }

    void writeUI32(long c)
    {
        write((int) c);
        write((int) (c >> 8));
        write((int) (c >> 16));
        write((int) (c >> 24));
    }

    void writeUI16At(int at, int c)
    {
        int p = pos;
        pos = at;
        writeUI16(c);
        pos = p;
    }

    void writeUI32At(int at, long c)
    {
        int p = pos;
        pos = at;
        writeUI32(c);
        pos = p;
    }

    void writeString(String s)
    {
        try
        {
            byte[] b = swfVersion >= 6 ? s.getBytes("UTF8") : s.getBytes();
            write(b, 0, b.length);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
        write(0);
    }

    public void writeBytes(byte[] b)
    {
        if (b != null)
            write(b, 0, b.length);
    }

    /**
     * Writes the SWF double: the high 32 bits first, each half little-endian.
     */
    void writeDouble(double d)
    {
        long l = Double.doubleToLongBits(d);
        writeUI32(l >>> 32);
        writeUI32(l);
    }

    void writeFloat(float f)
    {
        writeUI32(Float.floatToIntBits(f));
    }

    void writeBit(boolean b)
    {
        writeUBits(b ? 1 : 0, 1);
    }

    void writeUBits(int v, int n)
    {
        for (int i = n - 1; i >= 0; i--)
        {
            bitBuf = (bitBuf << 1) | ((v >> i) & 1);
            if (++bitPos == 8)
            {
                write(bitBuf);
                bitBuf = 0;
                bitPos = 0;
            }
        }
    }

    void writeSBits(int v, int n)
    {
        writeUBits(v, n);
    }

    /**
     * Pads the current byte of a bit field with zeros.
     */
    void flushBits()
    {
        if (bitPos > 0)
            writeUBits(0, 8 - bitPos);
    }

    static int minBits(int v)
    {
        int n = 0;
        while (v != 0)
        {
            v >>>= 1;
            n++;
        }
        return n;
    }

    /**
     * The number of bits a signed field needs to hold all of the given values.
     */
    static int minSBits(int[] values)
    {
        int n = 0;
        for (int i = 0; i < values.length; i++)
        {
            int v = values[i] < 0 ? ~values[i] : values[i];
            n = Math.max(n, minBits(v) + 1);
        }
        return n;
    }
}
