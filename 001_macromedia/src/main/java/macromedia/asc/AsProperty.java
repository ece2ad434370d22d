package macromedia.asc;

public class AsProperty extends AsParentNode implements SpriteConstants
{
    private int m_property;
    private boolean m_isFunction;

    public AsProperty(AsNode target, int property, boolean isFunction)
    {
        // The target is always child 0, as read back by getTarget.
        addChild(target);
        m_property = property;
        m_isFunction = isFunction;

        // Presets the result type from the property code. Codes outside these lists leave the type
        // unset.
        switch (property)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 18:
            case 20:
            case 21:
                setTypeName("Number");
                setTypeID(AsType.kNumberType);
                break;
            case 7:
            case 16:
            case 17:
                setTypeName("Boolean");
                setTypeID(AsType.kBooleanType);
                break;
            case 11:
            case 13:
            case 14:
            case 15:
            case 19:
                setTypeName("String");
                setTypeID(AsType.kStringType);
                break;
        }
    }

    public int getType()
    {
        return kProperty;
    }

    public AsNode getTarget()
    {
        return getChild(0);
    }

    public int getProperty()
    {
        return m_property;
    }

    public String toString()
    {
        return "AsProperty[ m_target = " + getTarget() + ", m_property = " + m_property + ", m_isFunction = "
            + m_isFunction + "]";
    }
}
