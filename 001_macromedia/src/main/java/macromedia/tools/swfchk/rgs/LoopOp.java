/*
 * Runs a while loop at run time: it pops the condition container and then the body container,
 * calling the condition before each pass.
 */
package macromedia.tools.swfchk.rgs;

public class LoopOp extends Atom
{

	public String toString() { return "loop"; }
	
	public void execute(VM frame) 
	{
		Atom condition = frame.pop();
		Atom expression = frame.pop();
		
		Atom result = null;
		while (true)
		{
			result = frame.call(condition, null, false);
			// The loop ends as soon as the frame reports a return from the condition or the body.
			if (frame.returned()) break;
			
			// XXX return false if return value is not an Atom.Value
			if ((result instanceof Atom.Value) && 
				(((Atom.Value)result).integerValue() != 0))
			{
				frame.call(expression, null, false);
				if (frame.returned()) break;
			}
			else
			{
				break;
			}
		}
	}
}
