package flex.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 coding.
 */
public class Base64
{
    /**
     * Decodes Base64 text given in one or more pieces; <code>drain</code> returns the bytes
     * decoded so far. Padding ends a group; other characters outside the Base64 alphabet are skipped.
     */
    public static class Decoder
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Bits read but not yet written. Between characters count is always 0, 2, 4 or 6. Both
         * survive across decode calls, so a group may be split between pieces.
         */
        private int bits;
        private int count;

        public void decode(String s)
        {
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                int v = value(c);
                // '=' has value -1, so after the reset below it is skipped like any other
                // character outside the alphabet.
                if (c == '=')
                {
                    // padding ends a group; its left-over bits are dropped
                    bits = count = 0;
                }
                if (v < 0)
                    continue;
                bits = (bits << 6) | v;
                count += 6;
                // Example: the second character of a group brings count to 12; one byte takes the
                // top 8 bits and count drops to 4.
                if (count >= 8)
                {
                    count -= 8;
                    out.write(bits >> count);
                    // Keeps only the low count bits, so bits never holds more than 12 bits.
                    bits &= (1 << count) - 1;
                }
            }
        }

        /**
         * Returns the bytes decoded so far and forgets them.
         */
        public byte[] drain()
        {
            byte[] bytes = out.toByteArray();
            // reset clears only the bytes; pending bits and count stay for the next decode call.
            out.reset();
            return bytes;
        }

        private static int value(char c)
        {
            if (c >= 'A' && c <= 'Z')
                return c - 'A';
            if (c >= 'a' && c <= 'z')
                return c - 'a' + 26;
            if (c >= '0' && c <= '9')
                return c - '0' + 52;
            if (c == '+')
                return 62;
            if (c == '/')
                return 63;
            return -1;
        }
    }
}
