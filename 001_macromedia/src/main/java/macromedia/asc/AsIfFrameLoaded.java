/*
 * Node for an ifFrameLoaded block, with frame, scene and body children read back by position in
 * that order.
 */
package macromedia.asc;

public class AsIfFrameLoaded extends AsParentNode
{
	public AsIfFrameLoaded(AsNode frame, AsNode scene, AsNode body)
	{
        addChild(frame);
		addChild(scene);
		addChild(body);
    }

	public AsNode getFrame()
	{
		return getChild(0);
	}

	public AsNode getScene()
	{
		return getChild(1);
	}

	public AsNode getBody()
	{
		return getChild(2);
	}

	public int getType()
	{
        return kIfFrameLoaded;
    }

}
