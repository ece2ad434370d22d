package macromedia.asc;

/**
 * An AsCallFunction node represents a function call.
 */
public final class AsCallFunction extends AsParentNode {
	private boolean m_newFlag;
	private boolean m_castFlag;
	private AsNode m_definition;
	private AsNode m_original;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            expression to be evaluated to return a function
	 * @param parameters
	 *            List of parameters
	 * @param newFlag
	 *            <code>true</code> if the function is create by a call to new
	 *            (e.g. new Array())
	 */
	public AsCallFunction(AsNode name, AsList parameters, boolean newFlag) {
		// Child order is fixed: the name at 0 and the parameter list at 1, which the getters read
		// by index.
		addChild(name);
		addChild(parameters);
		m_newFlag = newFlag;
		// Starts false; only setCastFlag within the package changes it.
		m_castFlag = false;
	}

	/**
	 * Get the expression to be evaluated to return a function
	 * 
	 * @return the function name expression
	 */
	public AsNode getName() {
		return getChild(0);
	}

	/**
	 * Get list of parameters
	 * 
	 * @return List of parameters
	 */
	public AsList getParameters() {
		// Child 1 must be an AsList, or this cast throws.
		return (AsList) getChild(1);
	}

	/**
	 * Get the new flag
	 * 
	 * @return the new flag
	 */
	public boolean getNewFlag() {
		return m_newFlag;
	}

	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kCallFunction;
	}

	/**
	 * Get the typecast flag
	 * 
	 * @return the typecast flag value
	 */
	public boolean getCastFlag() {
		return m_castFlag;
	}

	/**
	 * Set the typecast flag
	 * 
	 * @param castFlag
	 *            new typecast flag value
	 */
	void setCastFlag(boolean castFlag) {
		m_castFlag = castFlag;
	}

	/**
	 * Set the function definition
	 * 
	 * @param definition
	 *            the function definition
	 */
	public void setDefinition(AsNode definition) {
		m_definition = definition;
	}

	/**
	 * Get the function definition
	 * 
	 * @return the function definition
	 */
	public AsNode getDefinition() {
		// Null until setDefinition is called.
		return m_definition;
	}

	AsNode getOriginal() {
		return m_original;
	}

	void setOriginal(AsNode original) {
		if (original != m_original)
			m_original = original;
	}
}
