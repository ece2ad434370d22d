/*
 * Carries the actions a frame runs; visit hands the tag to the handler's doAction callback.
 */
package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.ActionList;

/**
 * Frame actions.
 */
public class DoAction extends Tag
{
    public ActionList actionList;

    public DoAction()
    {
        super(TagValues.stagDoAction);
    }

    public DoAction(ActionList actionList)
    {
        // Chains to the no-argument constructor so the tag code is set before the list is stored.
        this();
        this.actionList = actionList;
    }

    public void visit(TagHandler h)
    {
        h.doAction(this);
    }
}
