package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Runs the actions up to endWith on the object on the stack.
 */
public class With extends Action
{
    /**
     * Marks where the with block ends. The actions before it run on the popped object.
     */
    public Label endWith;

    public With()
    {
        super(0x94);
    }

    public void visit(ActionHandler h)
    {
        h.with(this);
    }
}
