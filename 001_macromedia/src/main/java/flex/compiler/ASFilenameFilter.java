package flex.compiler;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A FilenameFilter that selects files named with class-dot-as.
 */
final class ASFilenameFilter implements FilenameFilter
{
	/**
	 * @see FilenameFilter#accept
	 */
	public boolean accept(File dir, String name) 
	{
		// Null names are rejected; the match is case-sensitive.
		return (name != null && name.endsWith(ASClassLoader.AS_EXTENSION));
	}
}
