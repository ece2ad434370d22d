/*
 * Null value, whose string form is the word null.
 */
package macromedia.tools.swfchk.rgs;

public class NullValue 
	extends Value 
{
	public String stringValue() { return "null"; }
}
