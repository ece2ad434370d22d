package macromedia.asc;

/**
 * An AsComment node represents a comment.
 * 
 *  
 */
public class AsComment extends AsNode {
	private String m_string;

	private boolean m_multiline;

	/**
	 * Constructor
	 * 
	 * @param str
	 *            string containing the actual comment
	 * @param multiline
	 *            determines if the original source comment was multi-line (i.e.
	 *            a block comment) or single line (i.e. // )
	 */
	public AsComment(String str, boolean multiline) {
		// Text and style are fixed here, and there are no setters.
		m_string = str;
		m_multiline = multiline;
	}

	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kComment;
	}

	public String getString() {
		return m_string;
	}
}
