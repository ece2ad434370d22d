/*
 * Node for a grouped expression with one child; it can also record a definition and an original
 * node.
 */
package macromedia.asc;

public class AsGroup extends AsParentNode
{
	private AsNode m_definition;
    private AsNode   m_original;

    public AsGroup(AsNode expr)
	{
		addChild(expr);
	}

    /**
     * Copies the inner expression's type ID onto the group; with no expression, the type is left
     * unchanged.
     */
    public void typecheck()
    {
        if (getExpr() != null)
        {
            setTypeID(getExpr().getTypeID());
        }
    }

    public AsNode getExpr()
	{
		return getChild(0);
	}

	public int getType()
	{
		return kGroup;
	}
    
    AsNode  getOriginal() 
    { 
        return m_original; 
    }
    
    void    setOriginal(AsNode original) 
    { 
        if (original != m_original)
            m_original = original; 
    }

	public  void	 setDefinition(AsNode definition)
	{
		m_definition = definition;
	}
	
	public  AsNode getDefinition()
	{
		return m_definition;
	}


}
