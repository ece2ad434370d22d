/*
 * Leaf node for a stop-drag statement, with no children or data.
 */
package macromedia.asc;

public class AsStopDrag extends AsNode
{
    public int getType()        { return kStopDrag; }
    int getStatementType()      { return 13; }
}
