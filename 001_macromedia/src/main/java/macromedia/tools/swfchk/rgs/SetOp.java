/*
 * Stores a value under a key in a dictionary. The key is popped first, then the dictionary (unless
 * global, which uses the VM's shared dictionary), then the value. The stored value is pushed back
 * as the result.
 */
package macromedia.tools.swfchk.rgs;

import macromedia.util.Assert;

public class SetOp extends Atom
{
    boolean global = false;

    public SetOp(boolean global)
    {
        this.global = global;
    }

    public String toString()
    {
        return global ? "setg" : "set";
    }

    public void execute(VM vm)
    {
        Atom var = vm.pop();
        Atom dict;
        if (global)
            dict = vm.getDict();
        else
            dict = vm.pop();
        Atom val = vm.pop();

        Assert.testAssertion(dict instanceof Container);

        if (dict instanceof Container)
        {
            ((Container) dict).put(var, val);
            vm.push(val);
        }
        else
        {
            throw new Kaboom("can't set " + var + " in non-dictionary " + dict,
                path, line);
        }
    }
}
