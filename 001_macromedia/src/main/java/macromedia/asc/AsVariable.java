/*
 * Node wrapping a variable reference as its only child. It also holds the declaring keyword, a
 * scope from the k...Scope constants, a base path, and links to a definition node and an original
 * node that are set after construction.
 */
package macromedia.asc;

/**
 * This is a node for storing variables
 *
 */

public class AsVariable extends AsParentNode
{
	public static final byte kDefaultScope = 1;
	public static final byte kClassScope = 2;
	public static final byte kInstanceScope = 3;
	public static final byte kBaseClassScope = 4;

	private int m_keyword;
	private byte m_scope;
	private String m_basepath = "";

	private AsNode m_definition;
	private AsNode m_original;

	public AsVariable(AsNode variable, int keyword)
	{
		addChild(variable);
		m_keyword = keyword;
		// Every variable starts in kDefaultScope until setScope changes it.
		m_scope = kDefaultScope;
	}

	public AsVariable(AsNode variable)
	{
		// Keyword -1 marks a variable created without a declaring keyword.
		this(variable, -1);	
	}

	public AsNode getVariable() { return getChild(0); }

	public int getType() { return kVariable; }

	public int getKeyword()
	{
		return m_keyword;
	}

	public byte getScope()
	{
		return m_scope;
	}

	void setScope(byte scope)
	{
		m_scope = scope;
	}

	public String getBasePath()
	{
		return m_basepath;
	}

	void setBasePath(String basepath)
	{
		m_basepath = basepath;
	}

	public String toString()
	{
		return "AsVariable[ m_variable = " + getVariable() + ", m_keyword = " + m_keyword + "]";
	}

	public void setDefinition(AsNode definition)
	{
		m_definition = definition;
	}

	public AsNode getDefinition()
	{
		return m_definition; 
	}

	AsNode getOriginal()
	{
		return m_original;
	}

	void setOriginal(AsNode original)
	{
		if (original != m_original)
		{
			m_original = original;
		}
	}
}
