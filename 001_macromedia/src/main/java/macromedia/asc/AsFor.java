/*
 * Node for a C-style for loop with four child positions: init, condition, post expression and
 * body.
 */
package macromedia.asc;

public class AsFor extends AsParentNode
{
	public AsFor(AsNode initExpr, AsNode condition, AsNode postExpr, AsNode body)
	{
		addChild(initExpr);
		addChild(condition);
		addChild(postExpr);
		addChild(body);
		
		// Either expression may be null, as in for(;;), so the usage tag is set only when one is
		// present.
		if (initExpr != null)
			initExpr.setUsage(kUsageInitExpr);
		if (postExpr != null)
			postExpr.setUsage(kUsagePostExpr);		
	}

	public AsNode getInitExpr()
	{
		return getChild(0);
	}

	public AsNode getCondition()
	{
		return getChild(1);
	}

	public AsNode getPostExpr()
	{
		return getChild(2);
	}

	public AsNode getBody()
	{
		return getChild(3);
	}

	public int getType()
	{
		return kFor;
	}
}
