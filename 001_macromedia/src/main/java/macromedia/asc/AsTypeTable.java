/*
 * Two-way map between type names and integer ids, seeded with the built-in names. The process-wide
 * table classID hands out ids for new names, so registerType gives a name the same id in every
 * table. It looks the name up locally first, then fetches it from or adds it to classID, and
 * finally records it locally. The copy constructor starts from another table's entries.
 */
package macromedia.asc;

import java.util.HashMap;
import java.util.Map;

import macromedia.util.Assert;

/**
 * This class is a table used to make mapping between
 * integer type values and real strings, for example "List" -> 12
 */

public class AsTypeTable
{
	// handle global static identifiers
	final static AsTypeTable classID = new AsTypeTable();
	/**
	 * Next id for an unseen name; the first user class gets 12, matching
	 * AsType.kFirstUserClassType.
	 */
	private static int idCounter = 12; // start at 12

	private final synchronized int getTypeID( String name )
	{
		int i = classID.lookupType( name );

		if ( i == AsType.kNoType )
		{
			i = idCounter++;
			Assert.testAssertion( idCounter > AsType.kFirstUserClassType );
			classID.insertType( name, i );
		}
		return i;
	}

	private Map m_typeToNameMap = new HashMap();
	private Map m_nameToTypeMap = new HashMap();

	public AsTypeTable()
	{
		insertType( "Void", AsType.kVoidType );
		insertType( "Number", AsType.kNumberType );
		insertType( "String", AsType.kStringType );
		insertType( "Boolean", AsType.kBooleanType );
		insertType( "Function", AsType.kFunctionType );
		insertType( "Object", AsType.kObjectType );
		insertType( "Array", AsType.kArrayType );
		insertType( "FunctionArguments", AsType.kFunctionArgumentsType );
	}

	public AsTypeTable( AsTypeTable table )
	{
		importTypes( table );
	}

	public int lookupType( String name )
	{
		Integer i = (Integer)m_nameToTypeMap.get(name);
		// Unknown names map to kNoType, which registerType and getTypeID treat as absent.
		return i != null?i.intValue(): AsType.kNoType;
	}

	public String getTypeName( int type )
	{
		String s = (String)m_typeToNameMap.get(new Integer(type) );
		return s!=null? s: "";
	}

	private void insertType( String name, int type )
	{
		Integer i = new Integer( type );
		m_nameToTypeMap.put( name, i );
		m_typeToNameMap.put( i, name );
	}

	public int registerType( String classname )
	{
		int t = lookupType( classname );
		if ( t == AsType.kNoType )
			t = insertType( classname );
		return t;
	}

	private int insertType( String name )
	{
		int typeId = getTypeID( name );
		insertType( name, typeId );
		return typeId;
	}

	public void importTypes( AsTypeTable typeTable )
	{
		m_nameToTypeMap.putAll( typeTable.m_nameToTypeMap );
		m_typeToNameMap.putAll( typeTable.m_typeToNameMap );
	}
}
