package macromedia.swf.tags;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * A JPEG image (DefineBits, whose encoding tables are in the JPEGTables tag,
 * or DefineBitsJPEG2).
 */
public class DefineBits extends DefineTag
{
    public byte[] data;

    public DefineBits(int code)
    {
        super(code);
    }

    public void visit(TagHandler h)
    {
        // Only stagDefineBits goes to defineBits. Any other code is handled as DefineBitsJPEG2.
        if (code == TagValues.stagDefineBits)
            h.defineBits(this);
        else
            h.defineBitsJPEG2(this);
    }
}
