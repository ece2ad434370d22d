/*
 * Groups a name node with its getter and setter nodes, an original node and a static flag; only
 * the getter and setter can be swapped after construction, through setGet and setSet.
 */
package macromedia.asc;

public class GetSetData
{
    //
    // private field(s)
    //

    private AsNode m_name;
    private AsNode m_get;
    private AsNode m_set;
    private AsNode m_original;
    
    /**
     * The false default is always overwritten by the constructor.
     */
    private boolean m_isStatic = false;
    
    //
    // constructor(s)
    //
    
    /**
     * Constructor
     */
    public GetSetData(AsNode name, AsNode get, AsNode set, AsNode original, boolean isStatic)
    {
        m_name = name;
        m_get = get;
        m_set = set;
        m_original = original;
        m_isStatic = isStatic;
    }
    
    //
    // public method(s)
    //

    public AsNode getName()
    {
        return m_name;
    }
    
    public AsNode getGet()
    {
        return m_get;
    }

    public AsNode getSet()
    {
        return m_set;
    }
    
    public boolean isStatic()
    {
        return m_isStatic;
    }
    
    public void setGet(AsNode node)
    {
        m_get = node;
    }
    
    public void setSet(AsNode node)
    {
        m_set = node;
    }
    
    public AsNode getOriginal()
    {
        return m_original;
    }
}
