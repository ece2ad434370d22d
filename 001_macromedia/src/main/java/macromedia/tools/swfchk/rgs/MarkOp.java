/*
 * When executed, pushes itself onto the VM stack as a mark value.
 */
package macromedia.tools.swfchk.rgs;

public class MarkOp 
		extends Atom 
{
	
	public String toString() { return "mark"; }
    
    public void execute(VM frame) 
    {
    	frame.push(this);
    }
}
