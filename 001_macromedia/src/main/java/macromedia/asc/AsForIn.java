/*
 * Node for a for-in loop, with iterator, variable and body children in that order, plus a flag
 * fixed at construction.
 */
package macromedia.asc;

public class AsForIn extends AsParentNode
{
    /**
     * Set from the constructor's localIterator argument and never changed afterwards.
     */
    private boolean m_localIterator;

    public AsForIn(AsNode iterator, AsNode variable, AsNode body, boolean localIterator)
    {
        addChild(iterator);
        addChild(variable);
        addChild(body);
        m_localIterator = localIterator;
    }

    public AsNode getIterator()
    {
        return getChild(0);
    }

    public boolean getLocalIterator()
    { return m_localIterator; }

    public AsNode getVariable()
    {
        return getChild(1);
    }

    public AsNode getBody()
    {
        return getChild(2);
    }

    public int getType()
    {
        return kForIn;
    }

}
