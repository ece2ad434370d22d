/*
 * Action 0x89 carrying a mode value; visit hands the action to the handler's strictMode callback.
 */
package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Turns strict mode on (1) or off (0).
 */
public class StrictMode extends Action
{
    public int mode;

    public StrictMode()
    {
        super(0x89);
    }

    public void visit(ActionHandler h)
    {
        h.strictMode(this);
    }
}
