package macromedia.asc;

import macromedia.util.Assert;

/**
 * An AsConstant node represents a constant
 * 
 * All flavors of constants supported by actionscript are created this way,
 * including constants that only are created through parsing lexicograhic
 * fragments, such as undefined.
 * 
 *  
 */
public class AsConstant extends AsNode {
	private int m_constant;

	public static final int kTrue = 0;

	public static final int kFalse = 1;

	public static final int kNewline = 2;

	public static final int kNull = 3;

	public static final int kUndefined = 4;

	/**
	 * Constructor
	 * 
	 * @param constant
	 *            constant
	 */
	public AsConstant(int constant) {
		m_constant = constant;
		// Boolean for true and false, String for newline; null and undefined get only type ID 1
		// and no type name.
		switch (constant) {
		case kTrue:
		case kFalse:
			setTypeName("Boolean");
			setTypeID(AsType.kBooleanType);
			break;
		case kNewline:
			setTypeName("String");
			setTypeID(AsType.kStringType);
			break;
		case kNull:
		case kUndefined:
			setTypeID(AsType.kNoType);
			break;
		// Any other constant value fails the assertion.
		default:
			Assert.testAssertion(false);
			break;
		}
	}

	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kConstant;
	}

	/**
	 * Get constant type
	 * 
	 * @return constant type
	 */
	public int getConstant() {
		return m_constant;
	}

	public String getString() {
		switch (m_constant) {
		case kTrue:
			return "true";
		case kFalse:
			return "false";
		case kNewline:
			return "\n";
		case kNull:
			return "null";
		case kUndefined:
			return "undefined";
		}

		// Reached only for an unknown constant; an empty string is returned if the assertion does
		// not stop execution.
		Assert.testAssertion(false);
		return "";
	}
}
