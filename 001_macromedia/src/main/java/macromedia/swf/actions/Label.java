package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * A branch target. It takes no bytes, and is equal only to itself.
 */
public class Label extends Action
{
    public Label()
    {
        // 256 lies above every one-byte action code, so no real action shares it.
        super(256);
    }

    public void visit(ActionHandler h)
    {
        h.label(this);
    }
}
