package macromedia.asc;

/**
 * An AsAttributes node represents attributes including access modifier (public
 * or private), static, and get/set properties.
 * 
 *  
 */
public final class AsAttributes extends AsNode {
	/**
	 * Bit flags combined with OR in one int; each has-method tests a single bit.
	 */
	public static final int kPublic = 0x1;

	public static final int kPrivate = 0x2;

	public static final int kStatic = 0x4;

	public static final int kGet = 0x8;

	public static final int kSet = 0x10;

    public static final int kCustom = 0x20;

    public static final int kIntrinsic = 0x40;

    /**
     * Shares the value 0x2 with kPrivate, so a protected attribute reads as private and follows
     * the same conflict rules.
     */
    public static final int kProtected = 0x2;

	private int m_attributes = 0;

	/**
	 * Empty Constructor
	 */
	public AsAttributes() {
		m_attributes = 0;
	}

	/**
	 * Add an attribute
	 * 
	 * @param nAttribute
	 *            attribute to add
	 * @return <code>true</code> if this is a valid attribute combination
	 */
	public boolean addAttribute(int nAttribute) {
		// Rejects public after private, private after public, get or set, and get and set
		// together; a rejected attribute leaves the stored flags unchanged.
		if ((nAttribute & kPublic) != 0 && (m_attributes & kPrivate) != 0
				|| (nAttribute & kPrivate) != 0
				&& ((m_attributes & kPublic) != 0 || (m_attributes & kSet) != 0 || (m_attributes & kGet) != 0)
				|| (nAttribute & kGet) != 0 && (m_attributes & kSet) != 0
				|| (nAttribute & kSet) != 0 && (m_attributes & kGet) != 0) {
			return false;
		}
		// Adding a bit that is already present is accepted and changes nothing.
		m_attributes |= nAttribute;
		return true;
	}

	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kAttributes;
	}

	/**
	 * Get Attributes
	 * 
	 * @return the attributes
	 */
	public int getAttributes() {
		return m_attributes;
	}

	/**
	 * Check for public modifier
	 * 
	 * @return <code>true</code> if the var is public
	 */
	public boolean hasPublic() {
		return (m_attributes & kPublic) != 0;
	}

	/**
	 * Check for private modifier
	 * 
	 * @return <code>true</code> if the var is private
	 */
	public boolean hasPrivate() {
		return (m_attributes & kPrivate) != 0;
	}

	/**
	 * Check for static modifier
	 * 
	 * @return <code>true</code> if the var is static
	 */
	public boolean hasStatic() {
		return (m_attributes & kStatic) != 0;
	}

	/**
	 * Check for get property modifier
	 * 
	 * @return <code>true</code> if the prop is get
	 */
	public boolean hasGet() {
		return (m_attributes & kGet) != 0;
	}

	/**
	 * Check for set property modifier
	 * 
	 * @return <code>true</code> if the prop is set
	 */
	public boolean hasSet() {
		return (m_attributes & kSet) != 0;
	}

    /**
     * Check for intrinsic modifier
     *
     * @return <code>true</code> if the class is intrinsic
     */
    public boolean hasIntrinsic() {
        return (m_attributes & kIntrinsic) != 0;
    }

    /**
     * Check for just public modifier
     * 
     * @return <code>true</code> if the var is just public
     */
	boolean hasOnlyPublic()
	{
		// Exact comparison: kPublic combined with any other flag returns false.
		return m_attributes == kPublic;
	}

	/**
	 * Check for equivalence except for public modifier
	 * 
	 * @param toCompare
	 *            AsAttributes node to compare
	 * @return <code>true</code> if the vars match
	 */
	boolean isEqual(AsAttributes toCompare) {
		// The public bit is cleared on both sides, so kPublic|kStatic compares equal to kStatic.
		int tempAtts = m_attributes;
		tempAtts &= ~kPublic;

		int tempCompareAtts = toCompare.m_attributes;
		tempCompareAtts &= ~kPublic;

		return tempAtts == tempCompareAtts;
	}
}
