/*
 * Try statement node: children 0, 1 and 2 are the try body, the catch list and the finally body,
 * an order the getters rely on.
 */
package macromedia.asc;

/**
 * This node represents a try catch expression
 *
 */

public class AsTryCatch extends AsParentNode
{
	AsTryCatch(AsNode tryBody, AsNode catchList, AsNode finallyBody)
	{
		addChild(tryBody);
		addChild(catchList);
		addChild(finallyBody);
	}

    public AsNode getTryBody() { return getChild(0); }
    public AsNode getCatchList() { return getChild(1); }
    public AsNode getFinallyBody() { return getChild(2); }

    public int getType() { return kTryCatch; }
}
