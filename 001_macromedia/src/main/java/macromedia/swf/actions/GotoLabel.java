/*
 * Holds the label of a frame to go to; visit passes the action to the handler's gotoLabel.
 */
package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Goes to a labelled frame.
 */
public class GotoLabel extends Action
{
    public String label;

    public GotoLabel()
    {
        super(0x8C);
    }

    public void visit(ActionHandler h)
    {
        h.gotoLabel(this);
    }
}
