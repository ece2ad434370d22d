package macromedia.asc;

public class AsLoadMovie extends AsParentNode
{
	/**
	 * Expected to be one of the AsNet values kDontSend, kSendGET or kSendPOST.
	 */
	private int m_method; // GET, POST, NONE
	private boolean m_loadVariables; // true if loadVariables
	private boolean m_isLevelNumber; // true if levelNumber, use int as target
	// instead of string name

	public AsLoadMovie( AsNode url, AsNode target, int method, boolean loadVariables, boolean isLevelNumber, AsNode originalArgs )
	{
		// Children are stored in the order url, target, original arguments; getParameterList reads
		// index 2.
		addChild( url );
		addChild( target );
		addChild( originalArgs );
		m_method = method;
		m_loadVariables = loadVariables;
		m_isLevelNumber = isLevelNumber;
	}

	AsNode getURL()
	{
		return getChild( 0 );
	}
	AsNode getTarget()
	{
		return getChild( 1 );
	}
	int getMethod()
	{
		return m_method;
	}
	boolean getLoadVariables()
	{
		return m_loadVariables;
	}
	boolean isLevelNumber()
	{
		return m_isLevelNumber;
	}
	public int getType()
	{
		return kLoadMovie;
	}
	/**
	 * Gives 28 for loadVariables with a level number, 26 for loadVariables without one, and -1
	 * otherwise.
	 */
	int getStatementType()
	{
		if ( m_loadVariables && m_isLevelNumber )
		{
			return 28;
		}
		else if ( m_loadVariables && !m_isLevelNumber )
		{
			return 26;
		}
		else
		{
			return -1;
		}
	}

	AsList getParameterList()
	{
		return (AsList)getChild( 2 );
	}

}
