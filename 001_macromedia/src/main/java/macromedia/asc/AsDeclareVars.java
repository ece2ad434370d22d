package macromedia.asc;

// declaration of one or more variables
public class AsDeclareVars extends AsParentNode
{
    //Used by the doc tool to hold asdoc comments.
    private AsDocComment m_asdoc;

    public void setAsDocComment(AsNode doc)
    {
        m_asdoc = (AsDocComment)doc;
    }

    /**
     * Never returns null: an empty comment is created on first request and kept.
     */
    public AsDocComment getAsDocComment()
    {
        if (m_asdoc == null)
            m_asdoc = new AsDocComment();
        return m_asdoc;
    }

    /**
     * Child 0 is always the variable list; getVars relies on that position.
     */
    public AsDeclareVars(AsList vars)
    {
        addChild(vars);
    }

    public AsList getVars()
    {
        return (AsList)getChild(0);
    }

    public int getType()
    {
        return kDeclareVars;
    }

}
