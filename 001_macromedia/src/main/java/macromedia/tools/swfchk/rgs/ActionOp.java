/*
 * Statement operators that act on the top of the VM stack without popping it. print writes its
 * string to stdout, error writes it to stderr, call invokes it, assert stops the run when its
 * integer value is zero, and exit ends the process with it. A non-Value on top only prints "not a
 * value", and "return" does nothing here.
 */
package macromedia.tools.swfchk.rgs;

public class ActionOp extends Atom
{
    String type;
    public ActionOp( String type ) {
	this.type = type;
    }
    
    public String toString() {
	return type;
    }
        
    public void execute( VM vm ) {
	Atom top = vm.peek();
	if ( !(top instanceof Value) ) {
	    System.err.println( "not a value" );
	    return;
	}
	Value v = (Value)top;
	
	if ( type == "print" ) {
	    System.out.print( v.stringValue() );
	    System.out.flush();
	}
	else if ( type == "call" ) {
	    vm.call( top, null, true );
	}
	else if ( type == "return" ) ;
	else if ( type == "error" ) {
	    System.err.print( v.stringValue() );
	    System.err.flush();
	}
	else if ( type == "assert" ) {
	    if ( v.integerValue() == 0 ) {
		System.err.println( "Assertion failed: " + path + ":" + (line+1) );
		throw new Kaboom( "Assertion failed: ", path, 1+line );
	    }
	}
	else if ( type == "exit" ) {
	  System.exit( v.integerValue() );
	}
    }
}
