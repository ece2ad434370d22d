/*
 * Loop-tree node holding a loop's entry block, member set and enclosing loop, with a number used
 * as its set key.
 */
package flex.tools.decompiler;

public class Node implements Element
{
    public Node loopParent;
    public ISet loopContains;
    public Block loopEntry;

    public int number;
    public String kind;
    
    public Node()
    {
        
    }

    public Node(String kind)
    {
        this.kind = kind;
    }

    public int getNumber()
    {
        return number;
    }
}
