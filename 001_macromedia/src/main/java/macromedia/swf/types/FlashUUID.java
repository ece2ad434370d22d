/*
 * A 16-byte id, random or supplied, compared and hashed by its bytes and printed as lowercase hex.
 */
package macromedia.swf.types;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The 16 byte id that ties a movie to its SWD.
 */
public class FlashUUID
{
    private static final SecureRandom random = new SecureRandom();

    public byte[] bytes;

    /**
     * A new random id.
     */
    public FlashUUID()
    {
        bytes = new byte[16];
        random.nextBytes(bytes);
    }

    public FlashUUID(byte[] bytes)
    {
        // Keeps the given array itself, so later writes to it change this id.
        this.bytes = bytes;
    }

    public boolean equals(Object o)
    {
        return o instanceof FlashUUID && Arrays.equals(bytes, ((FlashUUID) o).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer();
        // OR-ing in 0x100 yields three hex digits so substring(1) keeps two, zero-padded: byte
        // 0x0a gives 10a, then 0a.
        for (int i = 0; i < bytes.length; i++)
            b.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        return b.toString();
    }
}
