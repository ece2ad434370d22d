package macromedia.fonts;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import macromedia.util.Trace;

/**
 * Finds the faces that <code>@font-face</code> rules embed. Managers are chained: a face that one
 * manager cannot supply is asked of the next. Faces are kept in a cache of at most
 * <code>max-cached-fonts</code> entries, and no face gives more than <code>max-glyphs-per-face</code>
 * characters.
 */
public abstract class FontManager
{
    /** Glyph outlines are taken at this size: one unit of the outline is one twip of the SWF em square. */
    protected static final float EM_SQUARE = 1024f;

    private FontManager parent;
    private Map languageRanges = new HashMap();
    private int maxCachedFonts = 20;
    private int maxGlyphsPerFace = 1000;
    private Map cache;

    /**
     * Loads the named manager classes in order; the first is returned, with the others behind it as
     * fallbacks. Classes that cannot be loaded are skipped; null when none loads.
     */
    public static FontManager create(String[] classNames, Map props)
    {
        FontManager first = null;
        FontManager last = null;
        for (int i = 0; classNames != null && i < classNames.length; i++)
        {
            try
            {
                // Each class needs a public constructor with no arguments.
                FontManager fm = (FontManager) Class.forName(classNames[i]).newInstance();
                fm.initialize(props);
                if (first == null)
                    first = fm;
                else
                    last.parent = fm;
                last = fm;
            }
            catch (Throwable t)
            {
                if (Trace.font) Trace.trace("Font manager " + classNames[i] + " not loaded: " + t);
            }
        }
        return first;
    }

    /**
     * Takes the <code>max-cached-fonts</code> and <code>max-glyphs-per-face</code> settings, when
     * given.
     */
    protected void initialize(Map props)
    {
        if (props != null)
        {
            if (props.get("max-cached-fonts") != null)
                maxCachedFonts = Integer.parseInt(props.get("max-cached-fonts").toString().trim());
            if (props.get("max-glyphs-per-face") != null)
                maxGlyphsPerFace = Integer.parseInt(props.get("max-glyphs-per-face").toString().trim());
        }
        // Copied to a final local so the anonymous map below can read it.
        final int max = maxCachedFonts;
        // Access order: get moves an entry to the newest place, so the least recently used face is
        // dropped. With 20, the 21st face evicts one; 0 or less keeps none.
        cache = new LinkedHashMap(16, 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                return size() > max;
            }
        };
    }

    /**
     * Sets the named character ranges (language to range such as <code>U+0020-U+007E</code>) that a
     * <code>unicode-range</code> may name.
     */
    public void setLanguageRange(Map langToRange)
    {
        // The caller's map, null included, goes to the parent, which makes its own empty map.
        languageRanges = langToRange != null ? langToRange : new HashMap();
        if (parent != null)
            parent.setLanguageRange(langToRange);
    }

    /**
     * Returns the face of a family in a style (<code>Font.PLAIN</code>, <code>BOLD</code>,
     * <code>ITALIC</code>) at the em square size, from a font file when <code>location</code> is a
     * File or URL, or else from the installed fonts; null when no manager has it.
     */
    public Font getFont(String family, Object location, int style)
    {
        // A bold installed face of Arial has the key "Arial|null|1".
        String key = family + "|" + location + "|" + style;
        Font font;
        // Locked only around map access, so two threads may both create the same face; the last
        // put wins.
        synchronized (cache)
        {
            font = (Font) cache.get(key);
        }
        if (font == null)
        {
            font = createFont(family, location, style);
            // Only this manager's own faces are cached here; the parent caches its own.
            if (font != null)
            {
                synchronized (cache)
                {
                    cache.put(key, font);
                }
            }
            else if (parent != null)
            {
                font = parent.getFont(family, location, style);
            }
        }
        return font;
    }

    /**
     * Returns the characters of a face to embed: those in <code>range</code> (a list such as
     * <code>U+0041-U+005A,U+0030</code>, or a configured language name), or all from U+0020 when it
     * is null, that the face can show, at most <code>max-glyphs-per-face</code> of them.
     */
    public char[] getCharacters(Font font, String range)
    {
        // A configured language name is replaced by its ranges. Any other text must parse as
        // ranges, or NumberFormatException is thrown.
        if (range != null && languageRanges.get(range) != null)
            range = (String) languageRanges.get(range);
        if (range == null)
            range = "U+0020-U+FFFD";

        List chars = new ArrayList();
        StringTokenizer st = new StringTokenizer(range, ",");
        // The limit is checked in both loops, so earlier ranges take the places first.
        while (st.hasMoreTokens() && chars.size() < maxGlyphsPerFace)
        {
            String part = st.nextToken().trim();
            int dash = part.indexOf('-');
            int from = parseCodePoint(dash < 0 ? part : part.substring(0, dash));
            int to = dash < 0 ? from : parseCodePoint(part.substring(dash + 1));
            // Code points above 0xFFFF do not fit a char and are skipped; a reversed range gives
            // none.
            for (int c = from; c <= to && c <= 0xFFFF && chars.size() < maxGlyphsPerFace; c++)
            {
                Character ch = new Character((char) c);
                // A character in overlapping ranges is taken once.
                if (font.canDisplay((char) c) && !chars.contains(ch))
                    chars.add(ch);
            }
        }
        char[] result = new char[chars.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Character) chars.get(i)).charValue();
        return result;
    }

    private static int parseCodePoint(String s)
    {
        s = s.trim();
        // "U+0041", "u+0041" and "0041" are all accepted; the length test keeps "U+" alone from
        // becoming empty.
        if (s.length() > 2 && (s.charAt(0) == 'U' || s.charAt(0) == 'u') && s.charAt(1) == '+')
            s = s.substring(2);
        // Hexadecimal: "0020" gives 32.
        return Integer.parseInt(s, 16);
    }

    /**
     * Makes a face, or returns null when this manager has none for the family.
     */
    protected abstract Font createFont(String family, Object location, int style);
}
