package macromedia.swf.actions;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;
import macromedia.swf.types.ActionList;

/**
 * A function (DefineFunction, or DefineFunction2 with registers): its body
 * is actionList. For DefineFunction2, paramReg gives each parameter's
 * register (0 for none), flags the preloaded and suppressed variables, and
 * regCount the registers used.
 */
public class DefineFunction extends Action
{
    public String name;
    public String[] params;
    public int[] paramReg;
    public int flags;
    public int regCount;
    public ActionList actionList;

    public DefineFunction(int code)
    {
        super(code);
    }

    public void visit(ActionHandler h)
    {
        // 0x9B is DefineFunction. Every other code goes to defineFunction2, so paramReg, flags and
        // regCount matter only there.
        if (code == 0x9B)
            h.defineFunction(this);
        else
            h.defineFunction2(this);
    }
}
