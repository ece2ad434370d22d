/*
 * Applies a unary operator (+, - or !) to the value popped from the VM stack and pushes the
 * result.
 */
package macromedia.tools.swfchk.rgs;

public class UnaryOp extends Atom
{
    String type;

    public UnaryOp(String type)
    {
        this.type = type;
    }

    public String toString()
    {
        return type;
    }

    public void execute(VM vm)
    {
        Atom a = vm.pop();
        Atom.Value va;

        Atom result = new NullValue();

        if (!(a instanceof Atom.Value))
        {
            // Non-values such as operators are rejected with the operand's own source position.
            throw new Kaboom("value required", a.path, a.line);
        }
        else
        {
            va = (Atom.Value) a;
            if (a instanceof IntegerValue)
            {
                int ia = va.integerValue();
                int result_i = 0;

                // Compared with ==, so this matches only when the constructor received an interned
                // string such as a literal or a TokenTypes constant; any other type yields 0.
                if (type == "+")
                {
                    result_i = ia;
                }
                else if (type == "-")
                {
                    result_i = -ia;
                }
                else if (type == "!")
                {
                    // Logical not: 0 becomes 1, any other integer becomes 0.
                    result_i = (ia == 0) ? 1 : 0;
                }

                vm.push(new IntegerValue(result_i));
                return;
            }
        }

        // Values other than IntegerValue fall through and push a NullValue.
        vm.push(result);
    }
}
