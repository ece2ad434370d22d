package macromedia.asc;

/**
 * AsEmpty represents an empty placeholder in the parse tree.
 */

public class AsEmpty extends AsNode
{
	/**
	 * An empty placeholder node has type 49 and no children.
	 */
	public int getType()
	{
		return kEmpty;
	}
}
