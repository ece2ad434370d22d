package macromedia.asc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * AsConstantPool is used to keep track of strings present in the AS source that
 * can be entered into the constant pool in the swf file. It is used heavily by
 * the AsCodeGenerator and most functions used by it are hidden except add. The
 * CodeGenerator adds all the strings for a given script, then calls generate to
 * get the ConstantPool action on the ActionRecorder.
 * 
 *  
 */
class AsConstantPool {
	Map m_map = new HashMap();

	ArrayList m_list = new ArrayList();

	int m_nextID;

	int m_tagLength;

	boolean m_reuseFlag; // set when a string already in the pool is added again

	boolean getReuse() {
		return m_reuseFlag;
	}

	AsCodeGen m_codeGen;

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public AsConstantPool(AsCodeGen parent) {
		m_codeGen = parent;
		m_nextID = 0;
		m_reuseFlag = false;
		// Starts at 2 to cover the 16-bit entry count that generate writes before the strings.
		m_tagLength = 2;
	}

	void reset() {
		m_nextID = 0;
		m_reuseFlag = false;
		m_tagLength = 2;
		m_map.clear();
		m_list.clear();
	}

	/**
	 * Add a string to the constant pool. This is used to update the pool of
	 * strings based on input from the source AS file.
	 * 
	 * @param pString
	 */
	public void add(AsString pString) {
		String key = pString.getString();

		// A repeated string only sets the reuse flag and keeps its first ID.
		if (m_map.get(key) != null) { // We've 'reused' the constant
			m_reuseFlag = true;
		} else if (m_nextID < 65536) {
			// Check the tag length assuming a null at the end of each string
			int keylen = key.length();
			// Each entry costs its length plus a terminating null, so adding "abc" takes the
			// length from 2 to 6. Once the count or length limit would be reached, new strings are
			// left out silently and lookup returns null for them.
			if (m_tagLength + keylen + 1 < 65536) {
				m_map.put(key, new Integer(m_nextID));
				m_nextID++;
				// List order equals ID order, so each string's position in the emitted pool
				// matches its stored index.
				m_list.add(key);
				m_tagLength += (keylen + 1);
			}
		}
	}

	/**
	 * Generate a ConstantPool action from the current strings entered into the
	 * pool through add().
	 * 
	 * @param ar
	 *            ActionRecorder on which the ConstantPool will be added.
	 */
	public void generate(ActionRecorder ar) {
		int count = m_list.size();

		// An empty pool emits no action at all.
		if (count == 0)
			return;

		ar.beginAction(136); // ConstantPool action
		ar.recorder.putUWord(count);
		for (Iterator it = m_list.iterator(); it.hasNext();) {
			m_codeGen.putString((String) it.next());
		}
	}

	/**
	 * Lookup a given AsString in the constant pool and return the index used
	 * for that string.
	 * 
	 * @param pString
	 *            AsString containing the string to lookup in pool
	 * @return Pool index for the AsString or <code>null</code>
	 */
	Integer lookup(AsString pString) {
		// Map is key/value.
		String key = pString.getString();
		return (Integer) m_map.get(key);
	}
}
