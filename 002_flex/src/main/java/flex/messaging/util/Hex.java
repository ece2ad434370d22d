package flex.messaging.util;

import java.io.ByteArrayOutputStream;

/**
 * Hexadecimal text to bytes.
 */
public class Hex
{
    /**
     * Decodes hex text (two digits a byte, either case); call decode for each piece of text,
     * then drain for the bytes.
     */
    public static class Decoder
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * The first digit of a byte still waiting for its second, or -1 when none; it carries over
         * between decode calls, so "A" then "B" gives one byte.
         */
        private int high = -1;

        public void decode(String text)
        {
            for (int i = 0; i < text.length(); i++)
            {
                int digit = Character.digit(text.charAt(i), 16);
                if (digit < 0)
                    throw new IllegalArgumentException("Not a hex digit: " + text.charAt(i));
                if (high < 0)
                {
                    high = digit;
                }
                else
                {
                    // High digit shifted up four bits: A then B gives 0xA0 | 0xB = 0xAB.
                    bytes.write(high << 4 | digit);
                    high = -1;
                }
            }
        }

        /**
         * The bytes decoded so far.
         */
        public byte[] drain()
        {
            byte[] result = bytes.toByteArray();
            // Reset so the next drain returns only bytes decoded after this one; a pending half
            // byte stays in high.
            bytes.reset();
            return result;
        }
    }
}
