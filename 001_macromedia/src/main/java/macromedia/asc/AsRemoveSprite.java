/*
 * Statement node that removes the sprite named by its single child, the target expression.
 */
package macromedia.asc;

public class AsRemoveSprite extends AsParentNode
{
	public AsRemoveSprite(AsNode target)
	{
		addChild(target);
	}

	public int getType()
	{
		return kRemoveSprite;
	}

	int getStatementType()
	{
		return 15;
	}

	public AsNode getTarget()
	{
		return getChild(0);
	}
}
