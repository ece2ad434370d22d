package macromedia.swf;

/**
 * An action. Actions without a payload are plain Action objects; the
 * pseudo-actions Label (256), LineRecord (257) and RegisterRecord (258)
 * take no bytes.
 */
public class Action
{
    /**
     * Below 256 an SWF action code; 256 to 258 the pseudo-actions.
     */
    public int code;

    public Action(int code)
    {
        this.code = code;
    }

    public void visit(ActionHandler h)
    {
        h.action(this);
    }
}
