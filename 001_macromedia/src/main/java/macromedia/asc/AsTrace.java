/*
 * Node for a trace whose single child is the expression being traced.
 */
package macromedia.asc;

public class AsTrace extends AsParentNode
{
    public AsTrace(AsNode expr)
    {
        addChild(expr);
   }

    public int getType()            { return kTrace; }
    public AsNode getExpr()         { return getChild(0); }
}
