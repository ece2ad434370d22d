package macromedia.swf.tags;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * A JPEG image with a zlib compressed alpha channel.
 */
public class DefineBitsJPEG3 extends DefineBits
{
    public byte[] alphaData;

    public DefineBitsJPEG3()
    {
        super(TagValues.stagDefineBitsJPEG3);
    }

    /**
     * Always defineBitsJPEG3, in place of the dispatch by code in DefineBits.
     */
    public void visit(TagHandler h)
    {
        h.defineBitsJPEG3(this);
    }
}
