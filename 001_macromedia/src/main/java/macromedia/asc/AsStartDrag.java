/*
 * Node for a start-drag statement, with the target at child 0 and bounds at children 1 to 4. One
 * constructor fills the bounds with nulls and clears m_constrain; the other stores the given
 * bounds and sets it.
 */
package macromedia.asc;

public class AsStartDrag extends AsParentNode
{
    public AsStartDrag(AsNode target, boolean lockCenter)
    {
        addChild(target);
        // Null placeholders establish the child indexes of the bounds
        addChild(null); // left
        addChild(null); // top
        addChild(null); // right
        addChild(null); // bottom
        m_lockCenter = lockCenter;
        m_constrain = false;
    }

    public AsStartDrag(AsNode target, boolean lockCenter, AsNode left, AsNode top,
                       AsNode right, AsNode bottom)
    {
        addChild(target);
        addChild(left);
        addChild(top);
        addChild(right);
        addChild(bottom);
        m_lockCenter = lockCenter;
        m_constrain = true;
    }

    /**
     * Builds the argument list with the lock-center flag first, as a true or false constant. The
     * bounds follow only if all four are non-null, so a partial set is dropped entirely. With no
     * bounds the list has one item; with all four it has five.
     */
    AsList getParameterList()
    {
        AsList params = new AsList();

        params.append(new AsConstant(m_lockCenter ? AsConstant.kTrue : AsConstant.kFalse));

        if ( ( getLeft() != null ) && ( getTop() != null ) && 
            ( getRight() != null ) && ( getBottom() != null ) ) {
            params.append(getLeft());
            params.append(getTop());
            params.append(getRight());
            params.append(getBottom());
        }

        return params;
    }

    public int getType()        { return kStartDrag; }
    int getStatementType()      { return 12; }

    public AsNode getTarget()    { return getChild(0); }
    public boolean getLockCenter()  { return m_lockCenter; }
    public boolean getConstrain()   { return m_constrain; }
    public AsNode getLeft()      { return getChild(1); }
    public AsNode getTop()       { return getChild(2); }
    public AsNode getRight()     { return getChild(3); }
    public AsNode getBottom()    { return getChild(4); }

    private boolean     m_lockCenter;
    private boolean     m_constrain;
}
