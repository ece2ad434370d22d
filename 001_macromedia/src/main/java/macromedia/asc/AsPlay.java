package macromedia.asc;

public class AsPlay extends AsNode
{
    /**
     * Type code 21. This node carries no children.
     */
    public int getType()
    {
        return 21;
    }

    int getStatementType()
    {
        return 8;
    }
}
