/*
 * Holds the stage background as one packed 0xRRGGBB int, set at construction and forwarded to
 * setBackgroundColor.
 */
package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * The stage color, 0xRRGGBB.
 */
public class SetBackgroundColor extends Tag
{
    public int color;

    public SetBackgroundColor(int color)
    {
        super(TagValues.stagSetBackgroundColor);
        this.color = color;
    }

    public void visit(TagHandler h)
    {
        h.setBackgroundColor(this);
    }
}
