package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Loads a URL into a window or level.
 */
public class GetURL extends Action
{
    /**
     * Both strings are held in the action itself. GetURL2 takes them from the stack instead.
     */
    public String url;
    public String target;

    public GetURL()
    {
        super(0x83);
    }

    public void visit(ActionHandler h)
    {
        h.getURL(this);
    }
}
