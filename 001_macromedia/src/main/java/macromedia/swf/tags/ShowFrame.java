/*
 * Marks the end of a frame; it carries no data and only dispatches to showFrame.
 */
package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * Ends a frame.
 */
public class ShowFrame extends Tag
{
    public ShowFrame()
    {
        super(TagValues.stagShowFrame);
    }

    public void visit(TagHandler h)
    {
        h.showFrame(this);
    }
}
