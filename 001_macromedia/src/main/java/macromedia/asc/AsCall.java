package macromedia.asc;

/**
 * An AsCall node represents a call expression (e.g. foo(bar)) except the AS
 * compiler has special knowledge of functions and commands, in which case the
 * node is an instance of AsCallFunction.
 * 
 *  
 */
public class AsCall extends AsParentNode {
	/**
	 * Constructor
	 * 
	 * @param expr
	 *            the expression to be called
	 */
	public AsCall(AsNode expr) {
		// The callee is always child 0, and getExpr reads it from that position.
		addChild(expr);
	}

	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kCall;
	}

	/**
	 * Get the expression to be called
	 * 
	 * @return the expression to be called
	 */
	public AsNode getExpr() {
		return getChild(0);
	}
}
