package macromedia.asc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Splits a dotted name such as "a.b.C" into its path elements, "a", "b" and "C", while keeping the
 * full name for file name building.
 */
class AsPackageName
{

	private String m_name;
	// String array of package path.
	// for com.macromedia.Capablitiy, it has 3 element - com, macromedia, Capability
	private List m_nameArray = new ArrayList();

	/**
	 * Construct.
	 * 
	 *@param classname full dotted package name.
	 */
    public AsPackageName(String classname)
    {
		String temp = classname;
		
		// A name without dots becomes a single element. An empty name still yields one element,
		// the empty string.
		if (temp.indexOf('.') < 0)
		{
		    m_nameArray.add(temp);
			m_name = temp;
		}
		else
		{
			// StringTokenizer skips empty tokens, so "a..b" gives two elements, not three.
			StringTokenizer stringTokenizer = new StringTokenizer(temp, ".");
			while(stringTokenizer.hasMoreTokens())
				m_nameArray.add(stringTokenizer.nextToken());
			m_name = classname;
		}
    }

	/**
	 * Get full dotted package name.
	 */
    String getName()
    {
        return m_name;
    }

	/**
	 * Get package path node count.
	 */
    int getArraySize()
    {
        return m_nameArray.size();
    }

	/**
	 * Get package path element at given index.
	 * 
	 *@param index index of the path element; an empty string is returned past the end
	 */
    String getAt(int index)
    {
        if(index < m_nameArray.size())
            return (String)m_nameArray.get(index);
		return "";
    }

	/**
	 * Get the leading package path elements joined with the platform file separator.
	 * 
	 *@param level number of trailing elements to leave out
	 */
    String getASPathAtLevel(int level)
    {
        return getASPathAtLevel(level, File.separator);
    }

	/**
	 * Return the leading package path elements joined with the given delimiter.
	 * An empty string is returned if level exceeds the element count.
	 * 
	 *@param level number of trailing elements to leave out
	 */
    String getASPathAtLevel(int level, String delimiter)
    {
		String path = null;
        int len = m_nameArray.size();
        if(level > len)
        {
			path = "";
        }
		else
		{
			// Example: with "a.b.C" (3 elements) and level 1, num is 1 and the result is "a/b".
			// Element 0 is added first, then num more follow.
			int num = len - level - 1;
			// This throws when the list is empty, for example after pop() has removed every
			// element.
			path = (String)m_nameArray.get(0);
			for(int i=0; i < num; i++)
				path = path + delimiter + (String)m_nameArray.get(i + 1);
		}
			
        return path;
    }

	/**
	 * Return the leading package path elements followed by the full name.
	 * 
	 *@param level number of trailing elements to leave out
	 */
    String getASOPathAtLevel(int level)
    {
        return getASOPathAtLevel(level, true);
    }

	/**
	 * Return the leading package path elements, each followed by the platform
	 * file separator, optionally followed by the full name.
	 * 
	 *@param level number of trailing elements to leave out
	 *@param withFilename true to include filename, false otherwise
	 */
    String getASOPathAtLevel(int level, boolean withFilename)
    {
        return getASOPathAtLevel(level, withFilename, File.separator);
    }

	/**
	 * Return the leading package path elements, each followed by the delimiter,
	 * optionally followed by the full name.
	 * An empty string is returned if level exceeds the element count.
	 * 
	 *@param level number of trailing elements to leave out
	 *@param withFilename true to include filename, false otherwise
	 */
    String getASOPathAtLevel(int level, boolean withFilename, String delimiter)
    {
		String path = null;
        int len = m_nameArray.size();
        if(level > len)
        {
			path = "";
        }
		else
		{
			// Example: with "a.b.C", level 1 and the delimiter "/", this gives "a/b/a.b.C", where
			// each element is followed by the delimiter.
			int num = len - level;
			path = withFilename ? m_name : "";
			// Builds from the last kept element back to the first by prepending, so the order
			// comes out as a, b and then the file name.
			for(int i=num-1;i>-1;i--)
				path = m_nameArray.get(i) + delimiter + path;
		}    
        return path;
    }

	/**
	 * Removes the first package path element.
	 */
    void pop()
    {
        // This changes the result of every later path call. It throws when no elements remain.
        m_nameArray.remove(0);
    }

	/**
	 * toString method (readable).
	 */
    public String toString()
    {
        return "AsPackageName[ name = "+ getName()+" ]";
    }
}
