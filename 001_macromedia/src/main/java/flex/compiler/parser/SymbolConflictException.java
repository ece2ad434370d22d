/*
 * Checked exception holding a symbol name and a location string, returned by its getters; it sets
 * no exception message.
 */
package flex.compiler.parser;

/* 
 * Exception for loading symbol conflicts.  
 */

public class SymbolConflictException extends Exception
{
	String symbolName;
	String location;
	
	public SymbolConflictException(String symbolName, String location)
	{
		this.symbolName = symbolName;
		this.location = location;
	}
	
	public String getSymbolName() { return symbolName; }
	public String getLocation() { return location; }
}
