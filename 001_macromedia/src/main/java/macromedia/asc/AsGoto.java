/*
 * Node for frame and scene navigation; the action constant picks the kind, and frame and scene are
 * optional children.
 */
package macromedia.asc;

/**
 * AsGoto represents a goto statement.
 */

public class AsGoto extends AsParentNode
{

	public static final int eGotoPlay = 0;     //goto and play
	public static final int eGotoStop = 1;     //goto and stop
	public static final int ePrevFrame = 2;
	public static final int eNextFrame = 3;
	public static final int ePrevScene = 4;
	public static final int eNextScene = 5;

    private int m_action;

    public AsGoto(int action)
    {
        m_action = action;
    }

	
    public AsGoto(int action, AsNode frame, AsNode scene)
    {
        addChild(frame);
		addChild(scene);
		m_action = action;
    }

	public int getType()
	{
		return kGoto;
	}
	
	public AsNode getFrame()
    {
		return getChild(0);
	}
	
	public AsNode getScene()
    {
		return getChild(1);
	}

    int getAction()
    {
        return m_action;
    }

	public void setAction(int action)
	{
		m_action = action;
	}

	/**
	 * Maps the action to a statement number: play 1, stop 0, previous frame 2, next frame 3; the
	 * scene actions and any unknown value give -1.
	 */
	int getStatementType()
	{
	    switch (m_action)
	    {
			case eGotoPlay:
				return 1;
			case eGotoStop:
				return 0;
			case ePrevFrame:
				return 2;
			case eNextFrame:
				return 3;
			case ePrevScene:
			case eNextScene:
	    	default:
				return -1;
        }
	}

	/**
	 * Only the two goto actions get a list, holding the frame if one was given; for example,
	 * eGotoStop with no frame yields an empty list. Every other action returns null.
	 */
	AsList getParameterList()
	{
		switch (m_action)
	    {
			case eGotoPlay:
			case eGotoStop:
				AsList paramList = new AsList();
				if (getFrame() != null)
				{
					paramList.append(getFrame());
				}
				return paramList;
			case ePrevFrame:
			case eNextFrame:
			default:
				return null;
        }
	}
}
