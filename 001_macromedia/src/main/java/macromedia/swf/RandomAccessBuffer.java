package macromedia.swf;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer with a movable position. Writes overwrite the
 * bytes at the position and grow the buffer as needed; reads start at the
 * position too.
 */
public class RandomAccessBuffer extends ByteArrayOutputStream
{
    /**
     * May sit below size() after setPos. Writes there overwrite, and size() stays at the highest
     * position written.
     */
    protected int pos;

    public RandomAccessBuffer()
    {
        super(1024);
    }

    public int getPos()
    {
        return pos;
    }

    public void setPos(int pos)
    {
        this.pos = pos;
    }

    public void write(int b)
    {
        if (pos >= buf.length)
            grow(pos + 1);
        buf[pos++] = (byte) b;
        if (pos > count)
            count = pos;
    }

    public void write(byte[] b, int off, int len)
    {
        if (pos + len > buf.length)
            grow(pos + len);
        System.arraycopy(b, off, buf, pos, len);
        pos += len;
        if (pos > count)
            count = pos;
    }

    public void readFully(byte[] b)
    {
        System.arraycopy(buf, pos, b, 0, b.length);
        pos += b.length;
    }

    /**
     * The backing array; only the first size() bytes are valid.
     */
    public byte[] getByteArray()
    {
        return buf;
    }

    private void grow(int min)
    {
        // Doubles the array unless more is needed, so 1024 grows to 2048.
        byte[] b = new byte[Math.max(min, buf.length * 2)];
        // Copies only the count valid bytes.
        System.arraycopy(buf, 0, b, 0, count);
        buf = b;
    }
}
