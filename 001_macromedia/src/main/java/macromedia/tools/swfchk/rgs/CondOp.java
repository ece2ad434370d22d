/*
 * Pops the condition from the top, then the then-block, and for ifelse the else-block. A condition
 * counts as true only if it is a Value with a nonzero integer. The chosen block's result is
 * pushed, or NullValue if none ran.
 */
package macromedia.tools.swfchk.rgs;

public class CondOp
    extends Atom
{
  boolean hasElse = false;
  public CondOp( boolean hasElse ) 
  {
    super();
    this.hasElse = hasElse;
  }
  
  public String toString() {
	return hasElse ? "ifelse" : "if";
  }
  
  public void execute( VM vm ) {
	Atom e = vm.pop();
	Atom t = vm.pop();
	Atom f = null;
	if ( hasElse )
	    f = vm.pop();

	
	Atom ret = new NullValue();
	if ( e instanceof Value && ((Value)e).integerValue() != 0 )
	    ret = vm.call( t, null, false );
	else if ( f != null )
	    ret = vm.call( f, null, false );
	vm.push( ret );
    }
}
