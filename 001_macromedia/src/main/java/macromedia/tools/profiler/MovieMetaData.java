package macromedia.tools.profiler;

import macromedia.swf.Action;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.Push;
import macromedia.swf.types.ActionList;

/**
 * What the profiler knows of a movie from its SWF and SWD.
 */
public class MovieMetaData
{
    /**
     * Whether the actions do nothing but Object.registerClass(...): pushes,
     * variable and member reads, pops, and method calls of which at least one
     * calls registerClass. Such lists are generated, so they have no lines.
     */
    public static boolean isRegisterClass(ActionList actions)
    {
        ConstantPool cpool = null;
        Object last = null;
        boolean register = false;
        for (int i = 0; i < actions.size(); i++)
        {
            Action a = actions.getAction(i);
            switch (a.code)
            {
            case 0x88: // ConstantPool
                cpool = (ConstantPool) a;
                break;
            case 0x96: // Push
                last = ((Push) a).value;
                int type = Push.getTypeCode(last);
                if (cpool != null && (type == 8 || type == 9))
                    last = cpool.pool[((Short) last).intValue() & 0xffff];
                break;
            case 0x52: // CallMethod
                register |= "registerClass".equals(last);
                break;
            case 0x1C: // GetVariable
            case 0x4E: // GetMember
            case 0x17: // Pop
                break;
            default:
                if (a.code < 256)
                    return false;
            }
        }
        return register;
    }
}
