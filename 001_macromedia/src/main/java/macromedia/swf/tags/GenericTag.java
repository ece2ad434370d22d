package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;

/**
 * A tag kept as raw bytes: JPEGTables, SoundStreamBlock, Protect and every
 * tag code the decoder does not know.
 */
public class GenericTag extends Tag
{
    public byte[] data;

    public GenericTag(int code)
    {
        super(code);
    }

    public void visit(TagHandler h)
    {
        // Codes are matched as plain numbers; any code not listed here, known or not, is passed to
        // unknown.
        switch (code)
        {
        case 8:
            h.jpegTables(this);
            break;
        case 19:
            h.soundStreamBlock(this);
            break;
        case 24:
            h.protect(this);
            break;
        default:
            h.unknown(this);
        }
    }
}
