/*
 * Acts as both list and dictionary for scripts. Every entry sits in vals in insertion order, and
 * string-keyed entries are also indexed in items for lookup. Once marked executable it is a code
 * block: call runs its atoms through the VM until a return and then pops the result. As a Value,
 * its integer value is its entry count and its string value is a bracketed listing.
 */
package macromedia.tools.swfchk.rgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import macromedia.util.Assert;

public class AtomContainer extends Atom implements Atom.Call, Atom.Container, Atom.Value
{
    boolean executable = false;

    ArrayList vals = new ArrayList();
    HashMap items = new HashMap();
    
    public Atom call( VM vm, Atom arg ) {
	Atom retval = null;
	// A plain list cannot be called; the null result is what CallOp reports as "call error".
	if ( !executable )
	    return null;
	
	retval = new NullValue();
	Iterator i = iterator();
	while ( i.hasNext() ) {
	    Atom atom = (Atom) i.next();
	    // The return op itself is not executed; setReturned lets enclosing blocks stop too.
	    if ( atom instanceof ActionOp && ((ActionOp)atom).type == "return" ) {
		vm.setReturned();
		break;
	    }
	    vm.execute( atom );
	    if ( vm.returned() )
		break;
	}
	// The block's result is whatever its atoms left on top of the stack.
	retval = vm.pop();
	return retval;
    }
    
    public int integerValue() {
	return vals.size();
    }

    public int size()
    {
        return vals.size();
    }

    /**
     * depth is static, so the nesting limit spans all containers: past three nested levels the
     * listing prints "(continues...)".
     */
    static int depth = 0;
    public String stringValue() {
	if ( depth > 3 )
	    return "(continues...)";
	++depth;
	StringBuffer buf = new StringBuffer();
	if ( executable )
	    buf.append( '{' );
	else
	    buf.append( '[' );
	int count = 0;
	int omitted = 0;
	boolean silent = false;
	// After 20 entries the listing goes silent but keeps the last one. For 25 entries it prints
	// entries 1 to 20, then "(4 omitted...), ", then entry 25.
	for ( Iterator i = vals.iterator(); i.hasNext(); ) {
	    ++count;
	    Item item = (Item)i.next();
	    if ( i.hasNext() && silent ) {
		++omitted;
		continue;
	    }

	    if ( !i.hasNext() && omitted > 0 )
		buf.append( "(" + omitted + " omitted...), " );

	    if ( item.key != null ) {
		buf.append( item.key );
		buf.append( '=' );
	    }
	    
	    Assert.testAssertion( item.value != null );
	    buf.append( item.value.toString() );
	    
	    if ( i.hasNext() && !silent ) {
		buf.append( ", " );
		if ( count >= 20 )
		    silent = true;
	    }
	}
	
	if ( executable )
	    buf.append( '}' );
	else
	    buf.append( ']' );
	--depth;
	return new String( buf );
    }

    public String toString() {
	return stringValue();
    }

    class Item
    {
	public final String key;
	public Atom value;
	public Item( String key, Atom value ) {
	    this.key = key;
	    this.value = value;
	}
	public String toString() {
	    if ( key == null )
		return "value " + value.toString();
	    else
		return "key " + key.toString() + " value " + value.toString();
	}
    }

    public void setExecutable() {
	executable = true;
    }
  
    public void add( Atom val ) {
	Item item = new Item( null, val );
	vals.add( item );
    }

    public void put( String s, Atom val ){
	put( new StringValue( s, true ), val );
    }
    
    public void put( Atom key, Atom val ) {
	// An integer key pads with NullValue entries until the index exists, then overwrites that slot
	// with an unkeyed entry. put(3, x) on an empty container leaves four entries.
	if ( key instanceof IntegerValue ) {
	    int index = ((IntegerValue)key).integerValue();
	    while ( index >= vals.size() )
		add( new NullValue() );
	    Item item = new Item( null, val );
	    vals.set( index, item );
	    return;
	}
	String s = null;
	if ( key instanceof Value )
	    s = ((Value)key).stringValue();
	else
	    s = key.toString();

	// "size" is reserved: writes to it are ignored, and get("size") returns the entry count.
	if ( "size".equals( s ) )
	    return;
	// Reassigning an existing key updates the value in place and keeps its position.
	if ( items.containsKey( s ) ) {
	    Item item = (Item)items.get( s );
	    item.value = val;
	}
	else {
	    Item item = new Item( s, val );
	    items.put( s, item );
	    vals.add( item );
	}
    }
    
    public Atom get( int index ) {
	Assert.testAssertion( index != -1 );
	Assert.testAssertion( index < vals.size() ); 
	return ((Item)vals.get( index )).value;
    }

    public Atom get( String s ) {
	if ( "size".equals( s ) )
	    return new IntegerValue( vals.size() );
	if ( !items.containsKey( s ) ) {
	    return new NullValue();
	}
	Item item = (Item)items.get( s );
	return item.value;
    }

    public Atom get( Atom key ) {
	if ( key instanceof IntegerValue ) {
	    int index = ((IntegerValue)key).integerValue();
	    // Out-of-range indices yield NullValue here, while get(int) asserts instead.
	    return (index < vals.size() && index >= 0) ? get( index ) : new NullValue();
	}
	else if ( key instanceof StringValue ) {
	    return get( ((StringValue)key).stringValue() );
	}

	return get( key.toString() );
    }

    public Iterator iterator()
    {
	// Iterates over a snapshot of the values, so entries added while iterating are not seen.
	ArrayList list = new ArrayList( vals.size() );
	for ( Iterator i = vals.iterator(); i.hasNext(); ) {
	    Item item = (Item)i.next();
	    list.add( item.value );
	}
	return list.iterator();
    }
}
