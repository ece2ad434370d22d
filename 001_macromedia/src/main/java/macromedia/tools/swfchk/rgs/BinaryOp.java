/*
 * Pops two values, a from the top and b from beneath it, and pushes a op b. If both are integers
 * or nulls, it does integer arithmetic, with comparisons and logic giving 1 or 0. For example,
 * with 7 on top and 2 beneath, "-" pushes 5. Otherwise it works on their strings. An unknown
 * operator throws in the integer branch but pushes NullValue in the string branch.
 */
package macromedia.tools.swfchk.rgs;

public class BinaryOp
    extends Atom
{
  String type;
  public BinaryOp( String type ) 
  {
    super();
    this.type = type;
  }
  
  public String toString() {
	return type;
  }
  
  public void execute( VM vm ) {
	Atom a = vm.pop();
	if ( !(a instanceof Value) )
	    throw new Kaboom( "value required", path, line );
	Atom b = vm.pop();
	if ( !(b instanceof Value) )
	    throw new Kaboom( "value required", path, line );

	Value va = (Value)a;
	Value vb = (Value)b;
	if ( (a instanceof IntegerValue || a instanceof NullValue) &&
	     (b instanceof IntegerValue || b instanceof NullValue) ) {
	    int ia = va.integerValue();
	    int ib = vb.integerValue();
	    int result = 0;
	    if ( type == "+" )
		result = ia + ib;
	    else if ( type == "-" )
		result = ia - ib;
	    else if ( type == "*" )
		result = ia * ib;
	    else if ( type == "/" )
		result = ia / ib;
	    else if ( type == "==" )
		result = (ia == ib) ? 1 : 0;
	    else if ( type == "!=" )
		result = (ia != ib) ? 1 : 0;
	    else if ( type == ">=" )
		result = (ia >= ib) ? 1 : 0;
	    else if ( type == ">" )
		result = (ia >  ib) ? 1 : 0;
	    else if ( type == "<=" )
		result = (ia <= ib) ? 1 : 0;
	    else if ( type == "<" )
		result = (ia <  ib) ? 1 : 0;
	    else if ( type == "&&" )
		result = (ia != 0 && ib != 0) ? 1 : 0;
	    else if ( type == "||" )
		result = (ia == 0 && ib == 0) ? 0 : 1;
	    else {
	      throw new Kaboom( "bad binary operator '" + type + "'", path, line );
	    }
	    vm.push( new IntegerValue( result ) );
	    return;
	}
	
	String sa = va.stringValue();
	String sb = vb.stringValue();
	// A string operand is true when it is not a NullValue and not empty.
	boolean ba = (!(va instanceof NullValue) && sa.length() > 0);
	boolean bb = (!(vb instanceof NullValue) && sb.length() > 0);
	Atom result = new NullValue();	
	if ( type == "+" )
	    result = new StringValue( sa+sb, false );
	else if ( type == "-" ) {
	    // Removes only the first occurrence of b, so "abcbc" - "bc" gives "abc". If b is absent,
	    // the result stays NullValue.
	    int start = sa.indexOf( sb );
	    if ( start != -1 )
		result = new StringValue( sa.substring( 0, start ) + sa.substring( start + sb.length(), sa.length() ), false );
	}
	else if ( type == "==" )
	    result = new IntegerValue( sa.equals( sb ) ? 1 : 0 );
	else if ( type == "!=" )
	    result = new IntegerValue( sa.equals( sb ) ? 0 : 1 );
	else if ( type == ">" )
	    result = new IntegerValue( (sa.compareTo( sb ) > 0) ? 1 : 0 );
	else if ( type == ">=" )
	    result = new IntegerValue( (sa.compareTo( sb ) >= 0) ? 1 : 0 );
	else if ( type == "<" )
	    result = new IntegerValue( (sa.compareTo( sb ) < 0) ? 1 : 0 );
	else if ( type == "<=" )
	    result = new IntegerValue( (sa.compareTo( sb ) <= 0) ? 1 : 0 );
	else if ( type == "&&" )
	    result = new IntegerValue( (ba && bb) ? 1 : 0 );
	else if ( type == "||" )
	    result = new IntegerValue( (!ba && !bb) ? 0 : 1 );

	vm.push( result );
    }
}
