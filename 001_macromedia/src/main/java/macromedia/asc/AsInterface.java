/*
 * Tree node for an interface declaration. It keeps the class name as a string and three children
 * in fixed slots: name, extends clause and body list, which are read back by index. The intrinsic
 * flag always reads false, and setting it has no effect.
 */
package macromedia.asc;

public class AsInterface extends AsPackageNode
{
	private String m_strClassName;

	public AsInterface( String pstrClassName, AsNode name, AsNode extendsNode, AsList body )
	{
		m_strClassName = pstrClassName;
		addChild( name );
		addChild( extendsNode );
		addChild( body );
	}

	public String getClassName()
	{
		return m_strClassName;
	}

	public AsNode getName()
	{
		return getChild( 0 );
	}

	public AsNode getExtends()
	{
		return  getChild( 1 );
	}

	public AsList getBody()
	{
		return (AsList)getChild( 2 );
	}

	public int getType()
	{
		return kInterface;
	}

	public boolean getIntrinsicFlag()
	{
		return false;
	}

	public void setIntrinsicFlag( boolean b )
	{
	}
}
