/*
 * Variable declaration node with four fixed child slots: name, initial value, attributes and
 * custom attributes. The shorter constructors pass null for the slots they lack.
 */
package macromedia.asc;

public class AsLocalVar extends AsParentNode
{
	public AsLocalVar( AsNode name, AsNode initial )
	{
		this( name, initial, null, null );
	}

	public AsLocalVar( AsNode name, AsNode initial, AsNode attrs )
	{
		this( name, initial, attrs, null );
	}

	public AsLocalVar( AsNode name, AsNode initial, AsNode attrs, AsList customAttributes )
	{
		addChild( name ); //getName()
		addChild( initial ); //getValue()
		addChild( attrs ); //getAttributes()
		addChild( customAttributes ); // getCustomAttributes()
	}

	public AsNode getName()
	{
		return getChild( 0 );
	}

	public AsNode getValue()
	{
		return getChild( 1 );
	}

	public void setValue( AsNode val )
	{
		setChild( 1, val );
	}

	/**
	 * The slot is cast to AsAttributes, so a child of another node type throws ClassCastException
	 * here.
	 */
	public AsAttributes getAttributes()
	{
		return (AsAttributes)getChild( 2 );
	}

	public int getType()
	{
		return kLocalVar;
	}

	public AsList getCustomAttributes()
	{
		// When slot 3 is null, an empty list is created and stored, so callers always get a list
		// and later calls get that same instance.
		AsList l = (AsList)getChild( 3 );
		if ( l == null )
		{
			l = new AsList();
			setChild( 3, l );
		}
		return l;
	}
}
