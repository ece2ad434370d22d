package macromedia.asc;

/**
 * A class statement or interface statement node.
 *
 */
public abstract class AsPackageNode extends AsParentNode
{
	/**
	 * This is created lazily by getAsDocComment, so a caller that reads the comment never sees
	 * null.
	 */
	private AsDocComment m_asdoc;
	/**
	 * These offsets default to 0 until a setter is called. Nothing here checks that the start is
	 * before the end.
	 */
	private int startOffset; // byte offset for start brace
	private int endOffset; // byte offset for end brace

	/**
	 * Sets DocComment data for the node.
	 *@param doc the docComment
	 */
	public void setAsDocComment(AsNode doc /* AsDocComment */)
	{
		m_asdoc = (AsDocComment)doc;
	}

	/**
	 * Gets doc comment data for the node.
	 * If none has been set a new empty one is created.
	 *@return the doc comment
	 */
	public AsDocComment getAsDocComment()
	{
		// After this call a placeholder comment is stored, so a later setAsDocComment replaces it.
		if (m_asdoc == null)
			m_asdoc = new AsDocComment();

		return m_asdoc;
	}

	/**
	 * Gets the class name.
	 *
	 *@return class name
	 */
	public abstract String getClassName();

	/**
	 * Gets the body.
	 *
	 *@return the body
	 */
	public abstract AsList getBody();

	/**
	 * Get the intrinsic flag.
	 *@return true if the class is intrinsic
	 */
	public abstract boolean getIntrinsicFlag();

	/**
	 * Set the intrinsic flag.
	 *@param intrinsic flag
	 */
	public abstract void setIntrinsicFlag(boolean intrinsic);
	/**
	 * Gets the extended node of this package.
	 *
	 *@return the extended node
	 */
	public abstract AsNode getExtends();
	public void setStartBraceOffset(int offset)
	{
		startOffset = offset;
	}
	
	public int getStartBraceOffset()
	{
		return startOffset;
	}

	public void setEndBraceOffset(int offset)
	{
		endOffset = offset;
	}
	
	public int getEndBraceOffset()
	{
		return endOffset;
	}

}
