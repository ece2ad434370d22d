package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Loads the URL on the stack; method holds the send method and the target
 * and variables flags.
 */
public class GetURL2 extends Action
{
    /**
     * Only this byte is kept. The URL and target come from the stack.
     */
    public int method;

    public GetURL2()
    {
        super(0x9A);
    }

    public void visit(ActionHandler h)
    {
        h.getURL2(this);
    }
}
