package macromedia.swf.types;

/**
 * A glyph index into the font and the advance to the next glyph.
 */
public class GlyphEntry
{
    /**
     * Index into the font's glyphs, not a character code.
     */
    public int index;
    public int advance;
}
