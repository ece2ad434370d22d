package macromedia.asc;

/**
 * Expression node that reads a sprite property from a target. The target is child 0, and the
 * property code is kept beside a function-call flag. The constructor also sets the node's result
 * type from the property code.
 */
public class AsProperty extends AsParentNode implements SpriteConstants
{
    private int m_property;
    private boolean m_isFunction;

    public AsProperty(AsNode target, int property, boolean isFunction)
    {
        addChild(target);
        m_property = property;
        m_isFunction = isFunction;

        // A Number, Boolean or String type is chosen for each listed property code; any other code
        // falls through and leaves the node's type name and ID unchanged.
        switch (property)
        {
            case kSpritePosX:
            case kSpritePosY:
            case kSpriteScaleX:
            case kSpriteScaleY:
            case kSpriteCurFrame:
            case kSpriteTotalframes:
            case kSpriteAlpha:
            case kSpriteWidth:
            case kSpriteHeight:
            case kSpriteRotate:
            case kSpriteLastFrameLoaded:
            case kSpriteSoundBufferTime:
            case kSpriteMouseX:
            case kSpriteMouseY:
                setTypeName("Number");
                setTypeID(AsType.kNumberType);
                break;
            case kSpriteVisible:
            case kSpriteHighQuality:
            case kSpriteFocusRect:
                setTypeName("Boolean");
                setTypeID(AsType.kBooleanType);
                break;
            case kSpriteTarget:
            case kSpriteName:
            case kSpriteDropTarget:
            case kSpriteURL:
            case kSpriteQuality:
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

    /**
     * Debug text built from the target node's own toString and the two stored fields.
     */
    public String toString()
    {
        return "AsProperty[ m_target = " + getTarget() + ", m_property = " + m_property + ", m_isFunction = "
            + m_isFunction + "]";
    }
}
