package macromedia.css;

import flex.util.PathResolver;

import java.awt.Font;
import java.util.Iterator;

import macromedia.fonts.FontManager;
import macromedia.swf.builder.tags.FontBuilder;

import org.w3c.css.sac.LexicalUnit;

/**
 * An <code>@font-face</code> rule: the face named by <code>src</code> (<code>url(file)</code> or
 * <code>local(name)</code>, else the installed font of the family), in the
 * <code>font-weight</code> and <code>font-style</code> asked for, embedded under its
 * <code>font-family</code> name with the characters of its <code>unicode-range</code>.
 */
public class FontFaceRule extends Rule
{
    private String family;
    private FontBuilder builder;

    /**
     * Returns the builder of the embedded font, or null when the face could not be had.
     */
    public FontBuilder getBuilder()
    {
        return builder;
    }

    /**
     * Returns the font-family name under which the font is embedded.
     */
    public String getFamily()
    {
        return family;
    }

    /**
     * Finds the face through the font manager and makes the builder; returns why it could not, or
     * null.
     */
    String createBuilder(FontManager fontManager)
    {
        Descriptor familyName = get("fontFamily");
        if (familyName == null)
            return "@font-face has no font-family.";
        // The family is plain text; a list of names is joined with commas.
        family = familyName.getIdentAsString();
        // Checked after family is set, so getFamily has a value even when no builder is made.
        if (fontManager == null)
            return "No font manager to embed font " + family + ".";

        // Without src, or with a src that is neither url() nor local(), the family name is looked
        // up among installed fonts.
        String name = family;
        Object location = null;
        Descriptor src = get("src");
        if (src != null)
        {
            LexicalUnit unit = src.getValue();
            if (unit.getLexicalUnitType() == LexicalUnit.SAC_URI)
            {
                location = PathResolver.getThreadLocalPathResolver().resolveLocation(unit.getStringValue());
                // A url() that cannot be resolved fails here, without falling back to the family
                // name.
                if (location == null)
                    return "Unable to locate font " + unit.getStringValue() + ".";
            }
            else if (unit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION
                     && "local".equalsIgnoreCase(unit.getFunctionName()) && unit.getParameters() != null)
            {
                // local() changes only the name looked up; the font is still embedded under
                // family.
                name = unit.getParameters().getStringValue();
            }
        }

        int style = Font.PLAIN;
        Descriptor weight = get("fontWeight");
        // Only "bold" counts, so a numeric weight such as 700 stays plain.
        if (weight != null && weight.getIdentAsString().equalsIgnoreCase("bold"))
            style |= Font.BOLD;
        Descriptor fontStyle = get("fontStyle");
        // Any style but normal, such as oblique, is taken as italic.
        if (fontStyle != null && !fontStyle.getIdentAsString().equalsIgnoreCase("normal"))
            style |= Font.ITALIC;

        Font font = fontManager.getFont(name, location, style);
        if (font == null)
            return "Unable to find font " + (location != null ? location : name) + ".";

        Descriptor range = get("unicodeRange");
        // A null range lets the manager choose its default characters.
        char[] chars = fontManager.getCharacters(font, range == null ? null : range.getIdentAsString());
        builder = new FontBuilder(font, family, chars);
        return null;
    }

    /** Looks a descriptor up by its name, written with hyphens or in camel case. */
    private Descriptor get(String name)
    {
        for (Iterator i = getStyle().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            StringBuffer camel = new StringBuffer();
            for (int c = 0; c < key.length(); c++)
            {
                // "font-family" becomes "fontFamily", and names already in camel case pass
                // unchanged. A trailing hyphen is kept. The first match in declaration order wins.
                if (key.charAt(c) == '-' && c + 1 < key.length())
                    camel.append(Character.toUpperCase(key.charAt(++c)));
                else
                    camel.append(key.charAt(c));
            }
            if (camel.toString().equals(name))
                return getStyle().getPropertyValue(key);
        }
        return null;
    }
}
