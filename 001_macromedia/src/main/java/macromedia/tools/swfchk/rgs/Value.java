/*
 * Base value converting to 0 and the empty string, printing its string form.
 */
package macromedia.tools.swfchk.rgs;

public class Value extends Atom implements Atom.Value
{
    public int integerValue()
    {
        return 0;
    }

    public String stringValue()
    {
        return "";
    }

    public String toString()
    {
        return stringValue();
    }
}
