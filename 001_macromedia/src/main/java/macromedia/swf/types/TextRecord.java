package macromedia.swf.types;

import macromedia.swf.tags.DefineTag;

/**
 * A run of glyphs of a DefineText. The flags tell which fields it sets:
 * 0x08 font and height, 0x04 color, 0x02 y offset, 0x01 x offset.
 */
public class TextRecord
{
    public int flags;
    public DefineTag font;
    public int color;
    public int xOffset;
    public int yOffset;
    public int height;
    public GlyphEntry[] entries;

    public boolean hasFont()
    {
        return (flags & 0x08) != 0;
    }
}
