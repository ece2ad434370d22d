package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Goes to a frame (0-based) and stops.
 */
public class GotoFrame extends Action
{
    /**
     * 0-based, so the first frame is 0, not 1.
     */
    public int frame;

    public GotoFrame()
    {
        super(0x81);
    }

    public void visit(ActionHandler h)
    {
        h.gotoFrame(this);
    }
}
