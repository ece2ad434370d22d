/*
 * Ordered child-list node. getElement gives null instead of failing for an index outside 0 to
 * getCount()-1, such as -1 or index 3 of a three-item list.
 */
package macromedia.asc;

public final class AsList extends AsParentNode
{
	void append( AsNode node )
	{
		super.addChild( node );
	}

	public int getCount()
	{
		return getNumChild();
	}

	public AsNode getElement( int index )
	{
		if ( index >= 0 && index < getNumChild() )
			return getChild( index );
		else
			return null;
	}

	public int getType()
	{
		return kList;
	}
}
