/*
 * Leaf node for a stop-sounds statement, with no children or data.
 */
package macromedia.asc;

public class AsStopSounds extends AsNode
{
    public int getType()        { return kStopSounds; }
}
