package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Jump, or If, to a label in the same action list.
 */
public class Branch extends Action
{
    public Label target;

    public Branch(int code)
    {
        super(code);
    }

    public void visit(ActionHandler h)
    {
        // 0x99 is Jump. Any other code is taken as If and goes to ifAction.
        if (code == 0x99)
            h.jump(this);
        else
            h.ifAction(this);
    }
}
