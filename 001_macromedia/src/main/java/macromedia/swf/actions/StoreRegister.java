package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Copies the top of the stack into a register.
 */
public class StoreRegister extends Action
{
    /**
     * The value is copied, not popped, so it stays on the stack.
     */
    public int register;

    public StoreRegister()
    {
        super(0x87);
    }

    public void visit(ActionHandler h)
    {
        h.storeRegister(this);
    }
}
