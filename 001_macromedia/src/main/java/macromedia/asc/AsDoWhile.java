/*
 * Node for a do-while loop; the constructor stores the condition first and the body second, the
 * positions the two getters read.
 */
package macromedia.asc;

public class AsDoWhile extends AsParentNode
{
    public AsDoWhile(AsNode condition, AsNode body)
    {
        addChild(condition);
        addChild(body);
    }

    public AsNode getCondition()
    {
        return getChild(0);
    }

    public AsNode getBody()
    {
        return getChild(1);
    }

    public int getType()
    {
        return kDoWhile;
    }
}
