/*
 * Node for a throw statement, whose thrown expression is child 0.
 */
package macromedia.asc;

public class AsThrow extends AsParentNode
{
    public AsThrow(AsNode expr)
    {
        addChild(expr);
    }

    public AsNode getExpr()        { return getChild(0); }

    public int getType()        { return kThrow; }
}
