/*
 * Leaf statement node reporting node type kPlay and statement type 8.
 */
package macromedia.asc;

public class AsPlay extends AsNode
{
    public int getType()
    {
        return kPlay;
    }

    int getStatementType()
    {
        return 8;
    }
}
