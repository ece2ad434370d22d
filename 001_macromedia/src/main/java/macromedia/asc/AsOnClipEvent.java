/*
 * Node for a clip event handler. Its only child is the handler body, and an int holds bits that
 * choose which events run it.
 */
package macromedia.asc;

public class AsOnClipEvent extends AsParentNode
{
	/**
	 * Each event is a distinct power of two, so several can be combined with bitwise or; load plus
	 * enterFrame gives 3.
	 */
	public static final int kEventLoad          = 1;
	public static final int kEventEnterFrame    = 2;
	public static final int kEventUnload        = 4;
	public static final int kEventMouseMove     = 8;
	public static final int kEventMouseDown     = 16;
	public static final int kEventMouseUp       = 32;
	public static final int kEventKeyDown       = 64;
	public static final int kEventKeyUp         = 128;
	public static final int kEventData          = 256;
	public static final int kEventInitialize    = 512;
	public static final int kEventConstruct     = 1024;

	/**
	 * The event bit set, separate from the inherited byte flags of AsNode.
	 */
	private int m_flags;

	public AsOnClipEvent( int flags, AsNode body )
	{
			addChild( body );
			m_flags = flags;
	}

	public int getEventFlags()
	{
			return m_flags;
	}

	public AsNode getBody()
	{
			return getChild( 0 );
	}

	public int getType()
	{
			return kOnClipEvent;
	}

}
