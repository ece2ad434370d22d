package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * Names the current frame.
 */
public class FrameLabel extends Tag
{
    public String label;
    /** the named anchor flag of version 6 and later */
    public boolean anchor;

    /**
     * Label starts null and anchor false until the caller sets them.
     */
    public FrameLabel()
    {
        super(TagValues.stagFrameLabel);
    }

    public void visit(TagHandler h)
    {
        h.frameLabel(this);
    }
}
