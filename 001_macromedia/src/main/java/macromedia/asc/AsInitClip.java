/*
 * Leaf node of kind kInitClip that keeps an order value given at construction.
 */
package macromedia.asc;

public class AsInitClip extends AsNode
{
	private int m_order;

	public AsInitClip( int order )
	{
		m_order = order;
	}

	public int getType()
	{
		return kInitClip;
	}
}
