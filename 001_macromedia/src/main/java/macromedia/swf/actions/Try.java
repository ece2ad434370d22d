package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * A try block up to endTry, then a catch block up to endCatch and a finally
 * block up to endFinally. Flag 0x04 puts the exception in catchReg rather
 * than in the variable catchName; flags 0x01 and 0x02 tell that the catch
 * and finally blocks are there.
 */
public class Try extends Action
{
    /**
     * Test 0x04 before choosing between catchReg and catchName, since only one of them is in use.
     */
    public int flags;
    public String catchName;
    public int catchReg;
    /**
     * Each Label marks where its block ends. The catch and finally blocks count only if flags 0x01
     * and 0x02 are set.
     */
    public Label endTry;
    public Label endCatch;
    public Label endFinally;

    public Try()
    {
        super(0x8F);
    }

    public void visit(ActionHandler h)
    {
        h.tryAction(this);
    }
}
