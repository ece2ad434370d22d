package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Directs the following actions to a movie clip.
 */
public class SetTarget extends Action
{
    /**
     * Applies to the actions that follow it.
     */
    public String targetName;

    public SetTarget()
    {
        super(0x8B);
    }

    public void visit(ActionHandler h)
    {
        h.setTarget(this);
    }
}
