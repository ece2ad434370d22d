/*
 * Node for an unloadMovie call whose single child is the target; getStatementType gives -1 when
 * the target is a level number and 30 otherwise.
 */
package macromedia.asc;

/**
 * This node represents unloadMovie
 *
 */

public class AsUnloadMovie extends AsParentNode
{
	private boolean m_isLevelNumber;

	public AsUnloadMovie(AsNode target, boolean isLevelNumber)
	{
		addChild(target);
		m_isLevelNumber = isLevelNumber;
	}

	AsNode getTarget()
	{
		return getChild(0);
	}

	public int getType()
	{
		return kUnloadMovie;
	}

	int getStatementType()
	{
		return m_isLevelNumber ? -1 : 30;
	}

	boolean isLevelNumber()
	{
		return m_isLevelNumber;
	}
}
