/*
 * Node for a with statement: child 0 is the target object, child 1 the body.
 */
package macromedia.asc;

/**
 * This is a node representing with
 *
 */

public class AsWith extends AsParentNode
{
	public AsWith(AsNode target, AsNode body)
	{
		addChild(target);
		addChild(body);
	}

	public AsNode getTarget() { return getChild(0); }
	public AsNode getBody()   { return getChild(1); }

    public int getType() { return kWith; }
}
