/*
 * Pops a key. getg looks it up in the VM's global dictionary, while get pops the container beneath
 * the key and reads from it. The value is pushed back, and a non-container gives NullValue.
 */
package macromedia.tools.swfchk.rgs;

public class GetOp
    extends Atom
{
    boolean global = false;
    public String toString()
    {        
	return global ? "getg" : "get";
    }

    public GetOp( boolean global )
    {
	this.global = global;
    }

    public void execute( VM vm )
    {
        Atom key = vm.pop();
        Atom val = null;
        if ( global ) {
	    val = vm.getDict().get( key );
        }
        else {
            Atom dict = vm.pop();
            if ( dict instanceof Atom.Container )
                val = ((Atom.Container)dict).get( key );
            else
                val = new NullValue();
        }
        vm.push( val );
    }
}
