/*
 * Node for an assignment whose left value is child 0 and right value is child 1. A flag records
 * whether it was built as dynamic.
 */
package macromedia.asc;

public class AsSetVariable extends AsParentNode
{
    public AsSetVariable(AsNode leftVal, AsNode rightVal, boolean dynamic)
    {
        addChild(leftVal);
        addChild(rightVal);
        m_dynamic = dynamic;
    }

    public int getType()        { return kSetVariable; }

    public AsNode getLeftValue()     { return getChild(0); }
    public AsNode getRightValue()    { return getChild(1); }
    public boolean getDynamic()      { return m_dynamic; }

    private boolean       m_dynamic;
}
