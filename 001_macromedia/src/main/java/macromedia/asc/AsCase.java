package macromedia.asc;

import java.util.ArrayList;
import java.util.List;

/**
 * An AsCase node represents a case (or label) in a switch statement.
 * 
 *  
 */
public final class AsCase extends AsNode {
	private AsNode m_caseVal; // Case label value (or null for default case)
	/**
	 * One cursor is shared by getNextStatement, resetStatements and getChildren.
	 */
	private int m_stmtIdx = 0; // Iterator used to get statements
	private final ArrayList m_statementList = new ArrayList();

	/**
	 * Constructor
	 * 
	 * @param caseVal
	 *            case label value (or null for default case)
	 */
	public AsCase(AsNode caseVal) {
		m_stmtIdx = 0;
		m_caseVal = caseVal;
	}

	/**
	 * Get case label value
	 * 
	 * @return case label value
	 */
	public AsNode getCaseVal() {
		return m_caseVal;
	}

	/**
	 * Add a statement to the statement list
	 * 
	 * @param pStatement
	 *            AsNode representing a statement
	 */
	void addStatement(AsNode pStatement) {
		// Null statements are dropped, so the list holds only non-null nodes.
		if (pStatement != null) {
			m_statementList.add(pStatement);
		}
	}

	/** Reset next-statement iterator */
	public void resetStatements() {
		m_stmtIdx = 0;
	}

	/**
	 * Get the next statement in the case list
	 * 
	 * @return the next statement
	 */
	public AsNode getNextStatement() {
		AsNode retVal = null;
		if (m_stmtIdx < m_statementList.size()) {
			// Returns null once the cursor passes the last statement; call resetStatements to
			// iterate again.
			retVal = (AsNode) m_statementList.get(m_stmtIdx++);
		}
		return retVal;
	}

	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kCase;
	}

	/**
	 * Returns true if this is the default case (i.e. case label value is null)
	 * 
	 * @return true if this is the default case
	 */
	public boolean isDefaultCase() {
		return m_caseVal == null;
	}

	/**
	 * Get list of children (including case label and statements)
	 * 
	 * @return list of children
	 */
	List getChildren() {
		// For the default case the label is left out, so the list is one shorter than
		// getNumChild().
		List children = new ArrayList(getNumChild());

		if (m_caseVal != null)
			children.add(m_caseVal); // This is a null for the "default" clause

		// Rewinds and then exhausts the shared cursor, so any iteration in progress must restart
		// after this call.
		this.resetStatements();
		AsNode stmt = getNextStatement();
		while (stmt != null) {
			children.add(stmt);
			stmt = getNextStatement();
		}

		return children;
	}

	/**
	 * Get total number of children (including case label and statements)
	 * 
	 * @return total number of children
	 */
	public int getNumChild() {
		// Always counts the label slot, even for the default case where child 0 is null.
		return 1 + m_statementList.size(); // case label + statements
	}

	/**
	 * Get child by index
	 * 
	 * @param index
	 *            index (>= zero)
	 * @return the index'th child or null
	 */
	public AsNode getChild(int index) {
		AsNode result = null;

		// Index 0 is the label and index n is statement n-1; any other index yields null.
		if (index == 0) {
			result = m_caseVal;
		} else {
			index--;
			if ((index >= 0) && (index < m_statementList.size()))
				result = (AsNode) m_statementList.get(index);
		}

		return (result);
	}

	/**
	 * Replace the index'th child (or case label or statement)
	 * 
	 * @param index
	 *            index of child to replace
	 * @param node
	 *            new child
	 */
	public void setChild(int index, AsNode node) {
		if (index == 0) {
			if (m_caseVal != node)
				m_caseVal = node; // statements are appended "on the fly" as the
								  // parse proceeds
		} else {
			index--;
			// Out-of-range indices are ignored, so this never appends a statement.
			if ((index >= 0) && (index < m_statementList.size())) {
				if (m_statementList.get(index) != node)
					m_statementList.set(index, node);
			}
		}
	}
}
