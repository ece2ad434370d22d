package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * The strings that Push refers to by index.
 */
public class ConstantPool extends Action
{
    /**
     * Push values of type Short index this array, as type codes 8 and 9.
     */
    public String[] pool;

    public ConstantPool()
    {
        super(0x88);
    }

    public void visit(ActionHandler h)
    {
        h.constantPool(this);
    }
}
