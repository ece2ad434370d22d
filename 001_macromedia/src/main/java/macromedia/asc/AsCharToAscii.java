package macromedia.asc;

/**
 * An AsCharToAscii node represents a char to ascii operator.
 * 
 *  
 */
public class AsCharToAscii extends AsParentNode {
	private boolean m_multiByte;

	/**
	 * Constructor
	 * 
	 * @param expr
	 *            The expression to be converted from char to ascii
	 * @param multiByte
	 *            whether the generated instruction handles multibyte characters
	 */
	public AsCharToAscii(AsNode expr, boolean multiByte) {
		// The operand is the only child, at index 0.
		addChild(expr);
		m_multiByte = multiByte;
		// The result type is fixed as String here, whatever the operand's type.
		setTypeName("String");
		setTypeID(AsType.kStringType);
	}

	/**
	 * Returns the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kCharToAscii;
	}

	/**
	 * Get the expression
	 * 
	 * @return the expression
	 */
	public AsNode getExpr() {
		return getChild(0);
	}

	/**
	 * Get the multibyte
	 * 
	 * @return multibyte flag
	 */
	public boolean getMultibyte() {
		return m_multiByte;
	}
}
