package macromedia.swf.debug;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * Names the local variables held in registers from the following action on.
 * It stands in action lists as a pseudo-action that takes no bytes.
 */
public class RegisterRecord extends Action
{
    public int[] registerNumbers;
    public String[] variableNames;

    /**
     * registerNumbers[i] holds variableNames[i]. Both arrays are kept as given, not copied.
     */
    public RegisterRecord(int[] registerNumbers, String[] variableNames)
    {
        // 258 is above any one-byte action code, and differs from LineRecord's 257.
        super(258);
        this.registerNumbers = registerNumbers;
        this.variableNames = variableNames;
    }

    public void visit(ActionHandler h)
    {
        h.registerRecord(this);
    }
}
