/*
 * Base class of the syntax tree. Each node reports its kind through getType and carries a resolved
 * type id and name, a usage value, a flag byte, and the source stream and line where it was found.
 * loadTypeIDs resolves the type name to an id through the import and type tables, and a flag makes
 * it skip a node that is already in that pass. The child, definition and original accessors are
 * defaults for nodes without such data, and report through Assert when called.
 */
package macromedia.asc;

import macromedia.util.Assert;
import macromedia.util.Trace;

public abstract class AsNode implements NodeTypes
{
	private byte m_usage;
	private AsStrStream m_stream;
	private int m_lineno;
	private int m_typeID;
	private String m_typeName = "";
	private byte m_flags;

	/**
	 * New nodes start with normal usage, no type id and an empty type name.
	 */
	public AsNode()
	{
		m_usage = kUsageNormal;
		m_typeID = AsType.kNoType;
	}

	public abstract int getType();

	public void setTypeName( String typeName )
	{
		// Names are interned so that equal names share one String; null is stored as null instead
		// of the empty default.
		m_typeName = (typeName != null) ? typeName.intern() : null;
	}

	public void setType( int typeID, String typeName )
	{
		m_typeID = typeID;
		setTypeName( typeName );
	}

	public void setTypeID( int typeID )
	{
		m_typeID = typeID;
	}

	public int getTypeID()
	{
		return m_typeID;
	}

	public String getTypeName()
	{
		return m_typeName;
	}

	public void setUsage( byte usage )
	{
		m_usage = usage;
	}

	public byte getUsage()
	{
		return m_usage;
	}

	public void setStatement()
	{
		// Bit 8: bits 1, 2 and 4 are the node flags of NodeTypes.
		modifyFlags( (byte)8, (byte)0 );
	}

	public boolean getStatement()
	{
		// Reads the bit that setStatement sets.
		return (m_flags & 8) != 0;
	}

	/**
	 * Only the first non-null stream and the first nonzero line stick. Later calls cannot move a
	 * node away from the position where it was first tagged.
	 */
	public void setDebugInfo( AsStrStream stream, int lineno )
	{
		if ( m_stream == null )
			m_stream = stream;
		if ( m_lineno == 0 )
			m_lineno = lineno;
	}

	public AsStrStream getStream()
	{
		return m_stream;
	}

	public int getLineNumber()
	{
		return m_lineno;
	}

	void loadTypeIDs( AsTypeTable typeTable, AsClassScopeMap scopeMap, AsImportTable importTable )
	{
		// flag 2 guards against visiting the node again while it is being processed
		if ( ( getFlags() & kFlagInLoadTypeIDs ) != 0 )
			return;
		modifyFlags( kFlagInLoadTypeIDs, (byte)0 );

		assignTypeID( typeTable, importTable );

		// Clearing the guard after the pass lets a later pass visit this node again.
		modifyFlags( (byte)0, kFlagInLoadTypeIDs );
	}

	protected void assignTypeID( AsTypeTable typeTable, AsImportTable importTable )
	{
		// Both null and empty names leave the id untouched.
		if ( m_typeName != null && m_typeName.length() != 0 )
		{
			String fullname = m_typeName;
			if ( importTable != null )
			{
				// A short name registered from "a.b.Foo" is looked up in the type table as
				// "a.b.Foo"; a name that was not imported is looked up unchanged.
				fullname = importTable.lookupSimpleName( m_typeName );
				if ( fullname == null )
					fullname = m_typeName;
			}

			int temp = typeTable.lookupType( fullname );
			// A failed lookup does not erase an id already known. If the table gives kNoType while
			// m_typeID is set, the old id stays and is traced when Trace.asc is on. Otherwise the
			// looked-up id replaces it, even kNoType when nothing was set.
			if ( !( temp == AsType.kNoType && m_typeID != AsType.kNoType ) )
				m_typeID = temp;
			else if ( Trace.asc )
				Trace.trace( "m_typeName: " + m_typeName + " m_typeID: " + m_typeID );
		}
	}

	/**
	* Set all Flags
	*/
	public void setFlags( byte flags )
	{
		m_flags = flags;
	}

	/**
	* Sets and/or clears individual Flags
	*/
	public void modifyFlags( byte setMask, byte clearMask )
	{
		m_flags |= setMask;
		// Set runs before clear, so a bit in both masks ends up cleared: modifyFlags(8, 8) leaves
		// bit 8 off.
		m_flags &= ~clearMask;
	}

	/**
	* Gets the entire array of Flags
	*/
	public byte getFlags()
	{
		return m_flags;
	}

	public AsList getCustomAttributes()
	{
		return null;
	}

	// for node that has it
	// get the number of children
	public int getNumChild()
	{
		return 0;
	}

	// get ith child
	public AsNode getChild( int index )
	{
		// The base node has no children, so these accessors report through Assert.testAssertion,
		// with the node kind in some messages, and return null.
		Assert.testAssertion( false, "Please file a bug report! " + getType() );
		return null;
	}

	// set ith child
	public void setChild( int index, AsNode node )
	{
		Assert.testAssertion( false, "Please file a bug report!" );
	}

	public void removeChild( int index )
	{
		Assert.testAssertion( false, "Please file a bug report!" );
	}

	public void setDefinition( AsNode definition )
	{
		Assert.testAssertion( false, "Please file a bug report!" );
	}

	public AsNode getDefinition()
	{
		Assert.testAssertion( false, "Please file a bug report! " + getType() );
		return null;
	}

	AsNode getOriginal()
	{
		Assert.testAssertion( false, "Please file a bug report! " + getType() );
		return null;
	}

	void setOriginal( AsNode original )
	{
		Assert.testAssertion( false, "Please file a bug report! " );
	}

	/**
	 * Defaults of null and -1 for nodes without such data; AsLocalVar and AsLoadMovie override
	 * some of them.
	 */
	AsList getParameterList()
	{
		return null;
	}

	int getStatementType()
	{
		return -1;
	}

	public void typecheck()
	{
	}

	public int getSourceOffset() { return -1; }
}
