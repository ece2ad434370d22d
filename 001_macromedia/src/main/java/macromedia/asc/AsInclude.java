/*
 * Tree node whose only child is the included expression, read back by getExpr.
 */
package macromedia.asc;

public class AsInclude extends AsParentNode
{
	public AsInclude( AsNode expr )
	{
		addChild( expr );
	}

	public int getType()
	{
		return kInclude;
	}

	public AsNode getExpr()
	{
		return getChild( 0 );
	}
}
