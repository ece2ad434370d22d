package macromedia.css;

import java.util.HashMap;
import java.util.Map;

import macromedia.util.StringUtils;

import org.w3c.css.sac.LexicalUnit;

/**
 * One property of a declaration block, with its value, and the file and line it was read from.
 */
public class Descriptor
{
    private static final Map colorNames = new HashMap();

    static
    {
        // Name and six-digit hex pairs. "grey" and "gray", "magenta" and "fuchsia", and "cyan" and
        // "aqua" give the same number. The loop steps by two, so the array must hold an even
        // count.
        String[] colors = {
            "black", "000000", "silver", "c0c0c0", "gray", "808080", "grey", "808080",
            "white", "ffffff", "maroon", "800000", "red", "ff0000", "purple", "800080",
            "fuchsia", "ff00ff", "magenta", "ff00ff", "green", "008000", "lime", "00ff00",
            "olive", "808000", "yellow", "ffff00", "navy", "000080", "blue", "0000ff",
            "teal", "008080", "aqua", "00ffff", "cyan", "00ffff", "orange", "ffa500" };
        // Stored as "0x" plus upper-case hex, so "red" maps to "0xFF0000".
        for (int i = 0; i < colors.length; i += 2)
            colorNames.put(colors[i].toLowerCase(), "0x" + colors[i + 1].toUpperCase());
    }

    private final String name;
    private final LexicalUnit value;
    private final String path;
    private final int lineNumber;

    Descriptor(String name, LexicalUnit value, String path, int lineNumber)
    {
        this.name = name;
        this.value = value;
        this.path = path;
        this.lineNumber = lineNumber;
    }

    /**
     * Returns the number, such as <code>0xFF0000</code>, of a colour name, or null when the text
     * names no colour. Case is ignored.
     */
    public static String convertColorName(String s)
    {
        // Trimmed and lower-cased, so " Red " finds "red".
        return s == null ? null : (String) colorNames.get(s.trim().toLowerCase());
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    LexicalUnit getValue()
    {
        return value;
    }

    /**
     * Returns the value as ActionScript source: numbers without their unit, colours as numbers,
     * <code>true</code> and <code>false</code> as booleans, other identifiers and strings as string
     * literals, and a list of values as an array.
     *
     * @throws IllegalStateException for a kind of value that has no ActionScript form
     */
    public String getValueAsString()
    {
        // A single value is returned bare, not as a one-element array.
        if (value.getNextLexicalUnit() == null)
            return format(value);

        StringBuffer buffer = new StringBuffer("[");
        for (LexicalUnit unit = value; unit != null; unit = unit.getNextLexicalUnit())
        {
            // Commas only separate items and are not written. Values separated by spaces also
            // become separate items.
            if (unit.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA)
                continue;
            // A length over 1 means an item already follows the "[".
            if (buffer.length() > 1)
                buffer.append(", ");
            buffer.append(format(unit));
        }
        return buffer.append(']').toString();
    }

    /**
     * Returns the plain text of an identifier or string value, such as a font family; the names of a
     * list are joined with commas.
     */
    public String getIdentAsString()
    {
        StringBuffer buffer = new StringBuffer();
        for (LexicalUnit unit = value; unit != null; unit = unit.getNextLexicalUnit())
        {
            int type = unit.getLexicalUnitType();
            if (type == LexicalUnit.SAC_OPERATOR_COMMA)
            {
                // The comma goes in with no space; the next name then adds one, so Arial, Verdana
                // gives "Arial, Verdana".
                buffer.append(',');
                continue;
            }
            if (buffer.length() > 0)
                buffer.append(' ');
            boolean text = type == LexicalUnit.SAC_IDENT || type == LexicalUnit.SAC_STRING_VALUE;
            buffer.append(text ? unit.getStringValue() : format(unit));
        }
        return buffer.toString();
    }

    private String format(LexicalUnit unit)
    {
        switch (unit.getLexicalUnitType())
        {
            case LexicalUnit.SAC_INTEGER:
                return String.valueOf(unit.getIntegerValue());
            case LexicalUnit.SAC_REAL:
            case LexicalUnit.SAC_PIXEL:
            case LexicalUnit.SAC_POINT:
            case LexicalUnit.SAC_EM:
            case LexicalUnit.SAC_EX:
            case LexicalUnit.SAC_PERCENTAGE:
            case LexicalUnit.SAC_INCH:
            case LexicalUnit.SAC_CENTIMETER:
            case LexicalUnit.SAC_MILLIMETER:
            case LexicalUnit.SAC_PICA:
            case LexicalUnit.SAC_DEGREE:
            case LexicalUnit.SAC_MILLISECOND:
            case LexicalUnit.SAC_SECOND:
                float f = unit.getFloatValue();
                // Whole numbers lose the ".0" and every unit is dropped: 12px gives "12", 1.5em
                // gives "1.5", 50% gives "50".
                return f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
            case LexicalUnit.SAC_RGBCOLOR:
                int rgb = 0;
                for (LexicalUnit p = unit.getParameters(); p != null; p = p.getNextLexicalUnit())
                {
                    if (p.getLexicalUnitType() == LexicalUnit.SAC_INTEGER)
                        rgb = (rgb << 8) | (p.getIntegerValue() & 0xFF);
                    else if (p.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE)
                        rgb = (rgb << 8) | (Math.round(p.getFloatValue() * 2.55f) & 0xFF);
                }
                // Setting bit 24 pads to six digits: 0x80 becomes "1000080", then "000080".
                String hex = Integer.toHexString(rgb | 0x1000000).substring(1).toUpperCase();
                return "0x" + hex;
            case LexicalUnit.SAC_IDENT:
                String s = unit.getStringValue();
                // Colour names come first, so the identifier red becomes a number, not the string
                // "red".
                if (convertColorName(s) != null)
                    return convertColorName(s);
                // Only lower-case true and false become booleans; TRUE stays a string.
                if (s.equals("true") || s.equals("false"))
                    return s;
                return StringUtils.formatString(s);
            case LexicalUnit.SAC_STRING_VALUE:
            case LexicalUnit.SAC_URI:
                return StringUtils.formatString(unit.getStringValue());
            default:
                // Reached, for example, by functions other than rgb().
                throw new IllegalStateException("Unsupported value for style property " + name + ".");
        }
    }
}
