/*
 * Discards the top of the VM stack; the parser emits it between statements.
 */
package macromedia.tools.swfchk.rgs;

public class PopOp 
		extends Atom
{
    public void execute(VM frame) 
    {
    	frame.pop();
    }

	public String toString()
	{
		return "pop";
	}
}
