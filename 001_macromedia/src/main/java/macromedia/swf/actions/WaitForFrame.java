package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Skips the actions up to skipTarget unless a frame is loaded (WaitForFrame, or
 * WaitForFrame2 which takes the frame from the stack).
 */
public class WaitForFrame extends Action
{
    public int frame;
    public Label skipTarget;

    public WaitForFrame(int code)
    {
        super(code);
    }

    public void visit(ActionHandler h)
    {
        // 0x8A is WaitForFrame. Any other code is treated as WaitForFrame2, which ignores frame
        // and reads it from the stack.
        if (code == 0x8A)
            h.waitForFrame(this);
        else
            h.waitForFrame2(this);
    }
}
