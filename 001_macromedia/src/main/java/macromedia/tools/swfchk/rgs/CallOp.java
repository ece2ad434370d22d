package macromedia.tools.swfchk.rgs;

/**
 * Pops an argument only for function calls, then the callee beneath it, and pushes what the VM
 * call returns. A null result raises "call error".
 */
public class CallOp extends Atom {
    boolean isFunc = false;
    public CallOp( boolean isFunc ) 
    {
	super(); 
	this.isFunc = isFunc;
    }

    public String toString() {
	return "call" +  (isFunc ? "func" : "block");
    }
    
    public void execute( VM vm ) {
	Atom arg = null;
	if ( isFunc )
	    arg = vm.pop();
		
	Atom f = vm.pop();
	Atom retval = vm.call( f, arg, isFunc );
	if ( retval != null )
		vm.push( retval );
	else
	    throw new Kaboom( "call error", path, line );
    }
}
