/*
 * Pops a value and then a container from the VM stack, appends the value to the container and
 * pushes the container back, so the next put finds it on top.
 */
package macromedia.tools.swfchk.rgs;

import macromedia.util.Assert;

public class PutOp extends Atom
{
    public String toString()
    {
        return "put";
    }

    public void execute(VM vm)
    {
        Atom val = vm.pop();
        Atom array = vm.pop();

        Assert.testAssertion(array instanceof Container);

        if (array instanceof Container)
        {
            ((Container) array).add(val);
            vm.push(array);
        }
        else
        {
            throw new Kaboom("can't add " + val + " to " + array +
                " (not a container)",
                path, line);
        }
    }
}
