package macromedia.asc;

/**
 * An AsContinue node represents a continue statement. A continue resumes an
 * innerloop with the next iteration. An example of a continue statement to exit
 * avoid executing the middle of a for loop is: for (b=0; b < 5; b++) { continue;
 * a += 3; } // executed when b == 0 // becomes b == 1 // executed when b == 1
 * 
 *  
 */
public class AsContinue extends AsNode {
	/**
	 * Returns the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		// Holds no state; this node type alone marks a continue statement.
		return kContinue;
	}
}
