/*
 * Keeps a two-way mapping between dotted full names and their last segment, so a short name in
 * source can be turned into the registered full name and back. registerFullName adds a name only
 * when its full form is new, importNames copies another table's entries, and clearNames empties
 * both maps.
 */
package macromedia.asc;

import java.util.HashMap;
import java.util.Map;

public class AsImportTable
{
	Map m_simpleToFullMap = new HashMap();

	Map m_fullToSimpleMap = new HashMap();

	public String toString()
	{
		return m_fullToSimpleMap.keySet().toString();
	}

	public String lookupSimpleName( String simple )
	{
		return (String)m_simpleToFullMap.get( simple );
	}

	public String lookupFullName( String full )
	{
		return (String)m_fullToSimpleMap.get( full );
	}

	void insertFullName( String name )
	{
		// The simple name is the text after the last dot, so "a.b.C" gives "C"; with no dot,
		// lastIndexOf gives -1 and the whole name is kept.
		String simplename = name.substring( name.lastIndexOf( '.' ) + 1 );
		// A second full name with the same last segment replaces the earlier one here, while both
		// stay in the reverse map.
		m_simpleToFullMap.put( simplename , name );
		m_fullToSimpleMap.put( name , simplename );
	}

	boolean registerFullName( String name )
	{
		String simple = lookupFullName( name );
		
		if ( simple == null )
		{
			insertFullName( name );
			return true;
		}
		else
			return false;
	}
	
	void importNames( AsImportTable source )
	{
		m_simpleToFullMap.putAll( source.m_simpleToFullMap );
		m_fullToSimpleMap.putAll( source.m_fullToSimpleMap );
	}

	void clearNames()
	{
		m_simpleToFullMap.clear();
		m_fullToSimpleMap.clear();
	}
}
