/*
 * Leaf node of type kStrict, with no children or data.
 */
package macromedia.asc;

public class AsStrict extends AsNode
{
    public int getType()        { return kStrict; }
}
