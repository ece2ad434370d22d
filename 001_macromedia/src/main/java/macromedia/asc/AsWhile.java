/*
 * Node for a while loop with the condition as child 0 and the body as child 1; the setters replace
 * those slots in place.
 */
package macromedia.asc;

/**
 * This is a node representing while
 *
 */

public class AsWhile extends AsParentNode
{
	public AsWhile(AsNode condition, AsNode body)
	{
		addChild(condition);
		addChild(body);
	}

    public AsNode getCondition() { return getChild(0); }
    public AsNode getBody()      { return getChild(1); }
    public void setBody(AsNode body) { setChild(1,body); }
    public void setCondition(AsNode condition) { setChild(0,condition); }

    public int getType() { return kWhile; }
}
