/*
 * Node computing the length of its single child expression, typed as Number, with a flag for
 * multibyte handling.
 */
package macromedia.asc;

public class AsStringLength extends AsParentNode
{
    public AsStringLength(AsNode expr, boolean multiByte)
    {
        addChild(expr);
        m_multiByte = multiByte;
        setTypeName("Number");
        setTypeID(AsType.kNumberType);
    }

    public int getType()        { return kStringLength; }
    public AsNode getExpr()      { return getChild(0); }
    public boolean getMultibyte()   { return m_multiByte; }

    private boolean     m_multiByte;
}
