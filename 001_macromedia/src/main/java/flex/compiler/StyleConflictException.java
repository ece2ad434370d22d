/*
 * Signals that a style name is claimed by another class. The flag is true when Styles finds the
 * clash against an existing color or inheriting entry.
 */
package flex.compiler;

public class StyleConflictException extends Exception
{
	private String className;
	private String style;

	private boolean isConflictInheriting;
	 
	public StyleConflictException(String style, String className, boolean isConflictInheriting)
	{
		this.style = style;
		this.className = className;
		this.isConflictInheriting = isConflictInheriting;
	}

	public String getClassName()
	{
		return className;
	}
	
	public String getStyle()
	{
		return style;
	}
	
	public boolean isConflictInheriting()
	{
		return isConflictInheriting;
	}
}
