/*
 * Return statement node that keeps the returned expression as child 0 for getExpr.
 */
package macromedia.asc;

public class AsReturn extends AsParentNode
{
    public AsReturn(AsNode expr)
    {
    	addChild(expr);
    }

    public AsNode getExpr()
    {
        return getChild(0);
    }

    public int getType()
    {
        return kReturn;
    }

}
