/*
 * Immutable integer script value whose string form is its decimal text.
 */
package macromedia.tools.swfchk.rgs;

public class IntegerValue extends Value {
    final int value;
	
    public IntegerValue( int value ) {
        this.value = value;
    }
	
    public int integerValue() {
        return value;
    }
	
    public String stringValue() {
		return new Integer( value ).toString();
    }
}
