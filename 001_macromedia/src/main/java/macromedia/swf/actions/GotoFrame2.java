package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Goes to the frame on the stack, and plays if playFlag is 1; sceneBias is
 * added to the frame number, or is -1 for none.
 */
public class GotoFrame2 extends Action
{
    public int playFlag;
    /**
     * -1 means no bias. For example, a sceneBias of 10 with 2 on the stack goes to frame 12.
     */
    public int sceneBias = -1;

    public GotoFrame2()
    {
        super(0x9F);
    }

    public void visit(ActionHandler h)
    {
        h.gotoFrame2(this);
    }
}
