/*
 * Node pairing a target object at child 0 with a body at child 1.
 */
package macromedia.asc;

public class AsTellTarget extends AsParentNode
{
    public AsTellTarget(AsNode obj, AsNode body)
    {
        addChild(obj);
        addChild(body);
    }

    public AsNode getTarget()        { return getChild(0); }
    public AsNode getBody()        { return getChild(1); }

    public int getType()        { return kTellTarget; }
}
