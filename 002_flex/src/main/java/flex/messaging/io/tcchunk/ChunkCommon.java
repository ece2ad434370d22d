package flex.messaging.io.tcchunk;

/**
 * Helpers shared by the chunk streams: minimum and maximum, big-endian integers and the
 * millisecond clock.
 */
public class ChunkCommon
{
    public static int coreMin(int a, int b)
    {
        return a < b ? a : b;
    }

    public static int coreMax(int a, int b)
    {
        return a > b ? a : b;
    }

    public static long coreMax(long a, long b)
    {
        return a > b ? a : b;
    }

    /**
     * Reads four bytes from the offset as a big-endian int.
     */
    public int get4ByteInt(byte[] buf, int offset)
    {
        return get4ByteInt(buf[offset], buf[offset + 1], buf[offset + 2], buf[offset + 3]);
    }

    public int get4ByteInt(byte b0, byte b1, byte b2, byte b3)
    {
        // Each byte is masked so its sign does not spread into the higher bytes: bytes 00 00 01 80
        // give 384.
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    /**
     * The int read as an unsigned 32-bit value.
     */
    public long S2U(int value)
    {
        // For example, -1 gives 4294967295.
        return value & 0xFFFFFFFFL;
    }

    /**
     * The clock in milliseconds, cut to 32 bits as the handshake carries it.
     */
    public long GETTIME()
    {
        // This wraps to zero about every 49.7 days (2^32 ms).
        return System.currentTimeMillis() & 0xFFFFFFFFL;
    }
}
