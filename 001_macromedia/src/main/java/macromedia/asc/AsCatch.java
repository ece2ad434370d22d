/*
 * Keeps a catch clause's expression and body in its own fields and reports the kCatch node type.
 */
package macromedia.asc;

public class AsCatch extends AsNode {
	private AsNode m_expr;
	private AsNode m_body;

	public AsCatch(AsNode expr, AsNode body) {
		m_expr = expr;
		m_body = body;
	}

	public AsNode getExpr() {
		return m_expr;
	}

	public AsNode getBody() {
		return m_body;
	}

	public int getType() {
		return kCatch;
	}
}
