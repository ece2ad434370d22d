package macromedia.util;

import java.awt.Color;

public class SwfUtils
{
    /**
     * Apply range of values between 0 to 255 for a color component.
     * @param raw
     * @return int
     */
    public static int applyRange255( int raw )
    {
        if ( raw < 0 )
        {
            raw = 0;
        }
        else if ( raw > 255 )
        {
            raw = 255;
        }
        return raw;
    }


    /**
     * Convert a java.awt.Color to an int.
     * @param color
     * @return int
     */
    public static int colorToInt(Color color)
    {
        // Packs as 0xAARRGGBB; for example opaque red gives 0xFFFF0000, a negative int.
        int argb = (color.getBlue() & 0xFF) |
                ((color.getGreen() & 0xFF) << 8) |
                ((color.getRed() & 0xFF) << 16) |
                ((color.getAlpha() & 0xFF) << 24);
        return argb;
    }


    /**
     * Convert primary colors of a java.awt.Color to an integer value.
     * @param r : Red
     * @param g : Green
     * @param b : Blue
     * @return int : primary colors of a java.awt.Color
     */
    public static int colorToInt(int r, int g, int b)
    {
        // Alpha bits are left 0, so intToColor on this result gives a fully transparent color.
        return (b & 0xFF) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16);
    }


    /**
     * Convert primary colors of a java.awt.Color to an integer value.
     * @param r
     * @param g
     * @param b
     * @param a
     * @return int: primary colors of a java.awt.Color
     */
    public static int colorToInt(int r, int g, int b, int a)
    {
        return (b & 0xFF) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16) | ((a & 0xFF) << 24);
    }


    /**
     * Convert an int to a java.awt.Color.
     *
     * @param i
     * @return Color
     */
    public static Color intToColor(int i)
    {
        // Shifting keeps the sign, so the mask is needed to get alpha in the range 0..255.
        int a = (i >> 24) & 0xFF;
        int r = (i >> 16) & 0xFF;
        int g = (i >> 8) & 0xFF;
        int b = (i) & 0xFF;
        return new Color(r, g, b, a);
    }


    /**
     * Convert double value to twips
     *
     * @param d
     */
    public static int toTwips(double d)
    {
        // 20 twips per pixel, rounded to the nearest value, with halves going to the even one: 1.5
        // gives 30, 0.025 gives 0 or 1.
        return (int) Math.rint(d * TWIPS_PER_PIXEL);
    }


    /**
     * Convert twips to double value
     *
     * @param d
     */
    public static double fromTwips(int d)
    {
        return d / (double) TWIPS_PER_PIXEL;
    }


    /**
     * Converts a char to its 4 digit Unicode number
     *
     * @param c char to convert
     * @return String containing the 4 digit Unicode code point of the char
     */
    public static String toUnicodePoint(char c)
    {
        // convert the character to a 4 digit hex
        StringBuffer sb = new StringBuffer(5);
        // Writes the four nibbles from high to low in lowercase, e.g. 'A' becomes "0041".
        for (int i = 3; i >= 0; --i)
            sb.append(Character.forDigit((c >> (4 * i)) & 0x0F, 16));
        return sb.toString();
    }

    //------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------

    public final static int TWIPS_PER_PIXEL = 20;
    /**
     * Threshold to mark offset as wide when writing SWF.
     * Offsets are stored as signed shorts.
     */
    public static final int WIDE_OFFSET_THRESHOLD = Short.MAX_VALUE - Short.MIN_VALUE;

    /**
     * 16.16 fixed point: 1.0 is stored as 65536.
     */
    public static final float FIXED_POINT_MULTIPLE = 65536.0f;
    public static final float FIXED_POINT_MULTIPLE_8 = 256.0f;
    /**
     * float that represents a morph shape's highest ratio
     */
    public static final float MORPH_MAX_RATIO = 65535.0f;
    public static final int GRADIENT_SQUARE = 32768;

    public static final int LANGCODE_DEFAULT = 0;
    public static final int LANGCODE_LATIN = 1;
    public static final int LANGCODE_JAPANESE = 2;
    public static final int LANGCODE_KOREAN = 3;
    public static final int LANGCODE_SIMPLIFIED_CHINESE = 4;
    public static final int LANGCODE_TRADIIONAL_CHINESE = 5;

    public static final int TEXT_ALIGN_LEFT = 0;
    public static final int TEXT_ALIGN_RIGHT = 1;
    public static final int TEXT_ALIGN_CENTER = 2;
    public static final int TEXT_ALIGN_JUSTIFY = 3;
}
