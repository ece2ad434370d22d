/*
 * Parse-tree node for a delete expression; it holds the target as its only child and is typed
 * Boolean from construction.
 */
package macromedia.asc;

/**
 * AsDelete represents a delete expression.
 */
public class AsDelete extends AsParentNode
{
    public AsDelete(AsNode target)
    {
        addChild(target);
        setTypeName("Boolean");
        setTypeID(AsType.kBooleanType);
    }

    public int getType()
    {
        return kDelete;
    }

    public AsNode getTarget()
    {
        return getChild(0);
    }
}
