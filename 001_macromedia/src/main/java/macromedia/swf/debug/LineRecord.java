package macromedia.swf.debug;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Tells that the following actions come from a line of a debug module. It
 * stands in action lists as a pseudo-action that takes no bytes.
 */
public class LineRecord extends Action
{
    public int lineno;
    public DebugModule module;

    public LineRecord(int lineno, DebugModule module)
    {
        // 257 is above any one-byte action code, so it cannot clash with a real action.
        super(257);
        this.lineno = lineno;
        this.module = module;
    }

    public void visit(ActionHandler h)
    {
        h.lineRecord(this);
    }
}
