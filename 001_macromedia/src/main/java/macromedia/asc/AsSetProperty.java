/*
 * Node for assigning a value to a numbered property of a target. The target is child 0, the value
 * is child 1, and the property ID is kept in a field.
 */
package macromedia.asc;

public class AsSetProperty extends AsParentNode
{
    public AsSetProperty(AsNode target, int propID, AsNode value)
    {
        addChild(target);
        addChild(value);
        m_property = propID;
    }

    public AsNode getTarget()        { return getChild(0); }
    public int getProperty()        { return m_property; }
    public AsNode getValue()        { return getChild(1); }

    public int getType()        { return kSetProperty; }

    private int m_property;
}
