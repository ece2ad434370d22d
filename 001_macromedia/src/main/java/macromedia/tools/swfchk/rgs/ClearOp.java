package macromedia.tools.swfchk.rgs;

public class ClearOp extends Atom
{
   public String toString() {
       return "clear";
   }
  
   public void execute( VM vm ) {
	// pop everything up to and including the nearest mark
	while ( !(vm.pop() instanceof MarkOp) )
	    ;
    } 
}
