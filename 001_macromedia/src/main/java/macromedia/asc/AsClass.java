package macromedia.asc;

import macromedia.util.Assert;

/**
 * An AsClass node represents a class.
 * 
 *  
 */
public class AsClass extends AsPackageNode {
	private String m_strClassName;

	private boolean m_dynamicFlag;
	private boolean m_intrinsicFlag;
	
	/**
	 * Constructor
	 * 
	 * @param pstrClassName
	 *            the string name of the class
	 * @param name
	 *            name (AsString) of the class
	 * @param extendsNode
	 *            Class that is being extended
	 * @param implementsNode
	 *            List of interfaces that this class implements
	 * @param body
	 *            the AsList body of the class
	 * @param pCustomAttribs
	 *            List of custom attributes on the class
	 */
	public AsClass(String pstrClassName, AsNode name, AsNode extendsNode,
			AsList implementsNode, AsList body, AsList pCustomAttribs) {
		m_strClassName = pstrClassName;
		// Child order is fixed: name, extends, implements, body, custom attributes; the getters
		// read these indices.
		addChild(name);
		addChild(extendsNode);
		addChild(implementsNode);
		addChild(body);
		addChild(pCustomAttribs);
		m_dynamicFlag = false;
		m_intrinsicFlag = false;
	}

	/**
	 * Get the class name
	 * 
	 * @return the class name
	 */
	public String getClassName() {
		return m_strClassName;
	}

	/**
	 * Get the name (AsString) of the class
	 * 
	 * @return the name (AsString) of the class
	 */
	public AsNode getName() {
		return getChild(0);
	}

	/**
	 * Get the class that is being extended
	 * 
	 * @return the class that is being extended
	 */
	public AsNode getExtends() {
		return getChild(1);
	}

	/**
	 * Get the List of interfaces that this class implements
	 * 
	 * @return the List of interfaces that this class implements
	 */
	public AsList getImplements() {
		return (AsList) getChild(2);
	}

	/**
	 * Get the body
	 * 
	 * @return the body
	 */
	public AsList getBody() {
		return (AsList) getChild(3);
	}

	/**
	 * Returns the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kClass;
	}

	/**
	 * Get List of custom attributes on the class
	 * 
	 * @return List of custom attributes on the class
	 */
	public AsList getCustomAttributes() {
		AsList list = (AsList) getChild(4);
		// Created on first use and stored at child 4, so later calls return the same list and
		// never null.
		if (list == null) {
			list = new AsList();
			setChild(4, list);
		}
		return list;
	}

	void setDynamicFlag(boolean dynamicFlag) {
		m_dynamicFlag = dynamicFlag;
	}

	/**
	 * Get the dynamic flag
	 * 
	 * @return the dynamic flag
	 */
	public boolean getDynamicFlag() {
		return m_dynamicFlag;
	}

    public boolean getIntrinsicFlag() {
        return m_intrinsicFlag;
    }

    public void setIntrinsicFlag(boolean b) {
        m_intrinsicFlag = b;
    }

    /**
     * Appends a new single-variable declaration to the end of the body; a non-static variable gets
     * null attributes.
     */
    public AsLocalVar addLocalVar(String varName, AsNode value, boolean isStatic) {
		AsList body = getBody();
		AsList vars = new AsList();
		AsAttributes attrs = null;
		if (isStatic) {
			attrs = new AsAttributes();
			attrs.addAttribute(AsAttributes.kStatic);
		}
		AsLocalVar local = new AsLocalVar(new AsString(varName), value, attrs);
		vars.addChild(local);
		body.addChild(new AsDeclareVars(vars));
		return local;
	}

    public void removeLocalVar(String varName) {
		AsList body = getBody();
		int length = body.getCount();
        for (int i = 0; i < length; i++) {
			// Only top-level declarations in the body are searched, and the first match is
			// removed.
			AsNode node = body.getChild(i);

            if (node instanceof AsDeclareVars) {
				AsList vars = ((AsDeclareVars)node).getVars();
				int varLength = vars.getCount();
                for (int j = 0; j < varLength; j++) {
					AsNode varNode = vars.getChild(j);

                    if (varNode instanceof AsLocalVar) {
						// Each variable's name must be an AsString, or this cast throws.
						String name = ((AsString)((AsLocalVar)varNode).getName()).getString();
                        if (varName.equals(name)) {
							// The enclosing declaration stays in the body even if this leaves it
							// empty.
							vars.removeChild(j);
							// Returning at once means the loop bounds read before the removal are
							// never used again.
							return;
						}
					}
				}
			} 
		}
        // Reached only when no variable of that name was found.
        Assert.testAssertion(false, "Failed to remove variable "+varName);
	}

    public void removeFunction(String functionName) {
		AsList body = getBody();
		int length = body.getCount();
        for (int i = 0; i < length; i++) {
			AsNode node = body.getChild(i);

            // Only the first top-level function with a matching name is removed.
            if (node instanceof AsFunction) {
				String name = ((AsFunction)node).getName().getString();
                if (functionName.equals(name)) {
					body.removeChild(i);
					return;
				}
			} 
		}
        // Reached only when no such function was found.
        Assert.testAssertion(false, "Failed to remove function "+functionName);
	}

}
