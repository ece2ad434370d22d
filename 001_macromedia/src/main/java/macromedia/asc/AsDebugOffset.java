/*
 * Holds a module, line number and offset together; the second constructor copies all three from
 * another instance.
 */
package macromedia.asc;

class AsDebugOffset {
	int m_module, m_lineno, m_offset;

	public AsDebugOffset(int module, int lineno, int offset) {
		m_module = module;
		m_lineno = lineno;
		m_offset = offset;
	}

	public AsDebugOffset(AsDebugOffset toCopy) {
		m_module = toCopy.m_module;
		m_lineno = toCopy.m_lineno;
		m_offset = toCopy.m_offset;
	}
}
