/*
 * Leaf node of type kToggleQuality, with no children or data.
 */
package macromedia.asc;

public class AsToggleQuality extends AsNode
{
    public int getType()        { return kToggleQuality; }
}
