package macromedia.asc;

/**
 * An AsBreak node represents a break statement. An example of a break to exit
 * an innerloop is: while (true) { break; }
 * 
 *  
 */
public class AsBreak extends AsNode {
	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		// Carries no label or target; this node type alone marks a break.
		return kBreak;
	}
}
