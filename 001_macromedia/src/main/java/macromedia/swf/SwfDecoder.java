/*
 * Reads SWF primitives from a byte array, or from a stream that load() copies fully into memory
 * the first time a read or size query needs it. Byte reads go little-endian from pos. Bit reads
 * take bits from bitBuf, most significant first, and fetch a new byte when it runs out. Any
 * whole-byte read or setOffset drops the rest of a partly read byte, so a byte read after a bit
 * field starts on a byte boundary.
 */
package macromedia.swf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the little-endian integers, bit fields and strings of the SWF file
 * format. A stream is read into memory on first use.
 */
public class SwfDecoder
{
    private InputStream in;
    private byte[] data;
    private int pos;
    private int end;
    /**
     * Strings decode as UTF-8 from version 6 on, and with the platform default charset below that.
     */
    private int swfVersion;
    private int bitBuf;
    private int bitPos;

    public SwfDecoder(InputStream in, int swfVersion)
    {
        this.in = in;
        this.swfVersion = swfVersion;
    }

    public SwfDecoder(byte[] data, int swfVersion)
    {
        this.data = data;
        this.end = data.length;
        this.swfVersion = swfVersion;
    }

    SwfDecoder(byte[] data, int pos, int swfVersion)
    {
        this(data, swfVersion);
        this.pos = pos;
    }

    int getSwfVersion()
    {
        return swfVersion;
    }

    int getOffset() throws IOException
    {
        load();
        return pos;
    }

    void setOffset(int pos)
    {
        this.pos = pos;
        bitPos = 0;
    }

    int available() throws IOException
    {
        load();
        return end - pos;
    }

    private void load() throws IOException
    {
        if (data == null)
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The stream is read to its end and then dropped; later reads use only data.
            while ((n = in.read(buf)) > 0)
                b.write(buf, 0, n);
            data = b.toByteArray();
            end = data.length;
            in = null;
        }
    }

    int readUI8() throws IOException
    {
        load();
        bitPos = 0;
        if (pos >= end)
            throw new IOException("unexpected end of data at offset " + pos);
        return data[pos++] & 0xff;
    }

    int readUI16() throws IOException
    {
        // Java evaluates the left operand first, so the first byte is the low one: 0x34 then 0x12
        // gives 0x1234.
        return readUI8() | (readUI8() << 8);
    }

    int readSI16() throws IOException
    {
        return (short) readUI16();
    }

    long readUI32() throws IOException
    {
        // The low word comes first, and the mask keeps the result unsigned.
        return (readUI16() | ((long) readUI16() << 16)) & 0xffffffffL;
    }

    int readSI32() throws IOException
    {
        return (int) readUI32();
    }

    byte[] readBytes(int n) throws IOException
    {
        load();
        if (n < 0 || pos + n > end)
            throw new IOException("unexpected end of data at offset " + pos);
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        bitPos = 0;
        return b;
    }

    String readString() throws IOException
    {
        load();
        int start = pos;
        // Reads up to and including the NUL, and pos - start - 1 leaves the NUL out; without a
        // NUL, readUI8 throws at the end of the data.
        while (readUI8() != 0)
            ;
        try
        {
            return swfVersion >= 6 ? new String(data, start, pos - start - 1, "UTF8")
                    : new String(data, start, pos - start - 1);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IOException(e.toString());
        }
    }

    double readDouble() throws IOException
    {
        // The high 32 bits come first, each half little-endian.
        long hi = readUI32();
        long lo = readUI32();
        return Double.longBitsToDouble((hi << 32) | lo);
    }

    float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readSI32());
    }

    boolean readBit() throws IOException
    {
        return readUBits(1) != 0;
    }

    int readUBits(int n) throws IOException
    {
        int v = 0;
        for (int i = 0; i < n; i++)
        {
            if (bitPos == 0)
            {
                bitBuf = readUI8();
                bitPos = 8;
            }
            // Bits come from the top of the byte down: readUBits(3) on 0xA0 gives binary 101,
            // which is 5.
            v = (v << 1) | ((bitBuf >> --bitPos) & 1);
        }
        return v;
    }

    int readSBits(int n) throws IOException
    {
        int v = readUBits(n);
        // Shifting left and then arithmetic right sign-extends, so 3 bits 101 become -3; for n of
        // 0 or 32 the value is returned as read.
        return n > 0 && n < 32 ? (v << (32 - n)) >> (32 - n) : v;
    }

    /**
     * Drops what is left of the current byte of a bit field.
     */
    void syncBits()
    {
        bitPos = 0;
    }
}
