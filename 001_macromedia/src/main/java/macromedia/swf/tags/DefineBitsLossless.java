package macromedia.swf.tags;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * A zlib compressed bitmap (DefineBitsLossless, or DefineBitsLossless2 with
 * alpha). Format 3 has a color table of colorTableSize + 1 entries; data
 * holds the compressed color table and pixels.
 */
public class DefineBitsLossless extends DefineTag
{
    public int format;
    public int width;
    public int height;
    /**
     * Used only by format 3, and stored one less than the number of entries.
     */
    public int colorTableSize;
    public byte[] data;

    public DefineBitsLossless(int code)
    {
        super(code);
    }

    public void visit(TagHandler h)
    {
        // Any code other than stagDefineBitsLossless is handled as DefineBitsLossless2.
        if (code == TagValues.stagDefineBitsLossless)
            h.defineBitsLossless(this);
        else
            h.defineBitsLossless2(this);
    }
}
