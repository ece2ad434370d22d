/*
 * Leaf node for a stop statement, with no children or data.
 */
package macromedia.asc;

public class AsStop extends AsNode
{
    public int getType()        { return kStop; }
    int getStatementType()      { return 9; } 
}
