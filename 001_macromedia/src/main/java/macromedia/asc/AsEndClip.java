package macromedia.asc;

/**
 * AsEndClip represents an endClip directive.
 */
public class  AsEndClip extends AsNode
{
	/**
	 * The endClip directive node has type 55 and no children.
	 */
	public int getType()
	{
		return kEndClip;
	}
}
