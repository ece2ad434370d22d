package macromedia.asc;

/**
 * An AsCloneSprite node represents a call to cloneSprite.
 * 
 *  
 */
public class AsCloneSprite extends AsParentNode {
	/**
	 * Empty constructor
	 */
	public AsCloneSprite() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param target
	 *            the clip to be duplicated
	 * @param newName
	 *            the name of the duplicate clip
	 * @param depth
	 *            the depth of the duplicate clip
	 */
	public AsCloneSprite(AsNode target, AsNode newName, AsNode depth) {
		// The getters and getParameterList rely on the child order target, new name, depth.
		addChild(target);
		addChild(newName);
		addChild(depth);
	}

	/**
	 * Get a list of parameters to the cloneSprite
	 * 
	 * @return a List of parameters
	 */
	AsList getParameterList() {
		// Builds a new list on each call, always in the order target, new name, depth.
		AsList paramList = new AsList();

		paramList.append(getTarget());
		paramList.append(getNewName());
		paramList.append(getDepth());

		return (paramList);
	}

	/**
	 * Return the type of the node
	 * 
	 * @return the type of the node
	 * @see NodeType
	 */
	public int getType() {
		return kCloneSprite;
	}

	/**
	 * Get the clip to be duplicated
	 * 
	 * @return the clip to be duplicated
	 */
	public AsNode getTarget() {
		return getChild(0);
	}

	/**
	 * Get the name of the duplicate clip
	 * 
	 * @return the name of the duplicate clip
	 */
	public AsNode getNewName() {
		return getChild(1);
	}

	/**
	 * Get the depth of the duplicate clip
	 * 
	 * @return the depth of the duplicate clip
	 */
	public AsNode getDepth() {
		return getChild(2);
	}
}
