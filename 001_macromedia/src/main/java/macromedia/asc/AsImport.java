/*
 * Import directive node that keeps the imported class name as a string and the name node as its
 * only child.
 */
package macromedia.asc;

/**
 * AsImport represents an import directive
 */

public class AsImport extends AsParentNode
{
    private String m_strClassName;

    public AsImport(String pstrClassName, AsNode name)
    {
        m_strClassName = pstrClassName;
        addChild(name);
    }

    public String getClassName()
    {
        return m_strClassName;
    }

	public int getType()
	{
		return kImport;
	}

}
