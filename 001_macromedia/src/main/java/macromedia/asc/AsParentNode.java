package macromedia.asc;

import java.util.ArrayList;

/**
 * 
 * Base class for parser tree nodes that hold child nodes.
 * 
 */
public abstract class AsParentNode extends AsNode
{
	/**
	 * This list stays null until the first insertion. getChild, setChild and removeChild throw on
	 * a node that has no children.
	 */
	private ArrayList m_children;

	public int getSourceOffset()
	{
		// Only node types 5, 6, 46 and 47 derive an offset. They use their own offset, or else the
		// first child that has one. Every other type reports -1.
		switch (getType())
		{
			case kVariable:
			case kArrayReference:
			case kLocalVar:
			case kCallFunction:

				if (super.getSourceOffset() != -1)
					return super.getSourceOffset();

				int numChild = getNumChild();
				for (int i = 0; i < numChild; i++)
				{
					AsNode child = getChild(i);
					if (child != null)
					{
						if (child.getSourceOffset() != -1)
							return child.getSourceOffset();
					}
				}
			// Falls through to -1 when neither this node nor any child has an offset.
			return -1;
		}

		return -1;
	}


	/**
	 * Adds a child node at the given index.
	 *@param index index into child array
	 *@param node the child node
	 */
	public void insertChild(int index, AsNode node)
	{
		if (m_children == null)
			m_children = getArrayList(getType());

		m_children.add(index,node);
	}

	/**
	 * Adds a child node.
	 *@param child the child node
	 */
	public void addChild(AsNode child)
	{
		insertChild(getNumChild(), child);
	}

	/**
	 * Gets the number of children.
	 *@return count of children
	 */
	public int getNumChild()
	{
		return m_children == null ? 0 : m_children.size();
	}

	/**
	 * Gets the child at the given index.
	 *@param index pointing to item in array
	 *@return the child node
	 */
	public AsNode getChild(int index)
	{
		return (AsNode)m_children.get(index);
	}

	/**
	 * Sets the child at the given index.
	 *@param index pointing to the item in the array
	 *@param node the new node
	 */
	public void setChild(int index, AsNode node)
	{
		m_children.set(index, node);
	}

	/**
	 * Remove the child at the given index.
	 *@param index pointing to the item in the array
	 */
	public void removeChild(int index)
	{
		m_children.remove(index);
	}

	void loadTypeIDs(AsTypeTable typeTable, AsClassScopeMap scopeMap, AsImportTable importTable)
	{
		// flag 2 marks this node as in progress to avoid revisiting it
		if ((getFlags() & kFlagInLoadTypeIDs) != 0)
			return;

		// Setting the flag before the children are visited stops a cycle back to this node from
		// recursing forever. The flag is cleared afterwards, so a later pass may visit the node
		// again.
		modifyFlags(kFlagInLoadTypeIDs, (byte) 0);
		assignTypeID(typeTable, importTable);

		int numChild = getNumChild();
		for (int i = 0; i < numChild; i++)
		{
			AsNode child = getChild(i);
			if (child != null)
				child.loadTypeIDs(typeTable, scopeMap, importTable);
		}

		// The flag is only cleared if the child pass returns normally. An exception leaves the
		// node marked as in progress.
		modifyFlags((byte) 0, kFlagInLoadTypeIDs);
	}

	/**
	 * Gets an ArrayList sized for the given node type.
	 *
	 *@return an ArrayList
	 */
	private static final ArrayList getArrayList(int type)
	{
		// The capacity is only a sizing hint per node type. Lists still grow past it, so a wrong
		// size costs memory but never breaks correctness.
		int preferredSize = 6;

		switch (type)
		{
			case kGroup:
			case kProperty:
			case kVariable:
			case kStringLength:
			case kCharToAscii:
			case kAsciiToChar:
			case kRemoveSprite:
			case kTrace:
			case kOnMouseEvent:
			case kUnloadMovie:
			case kPrint:
			case kOnClipEvent:
			case kDelete:
			case kReturn:
			case kCall:
			case kInclude:
			case kDeclareVars:
			case kThrow:
			case kImport:
				preferredSize = 1;
				break;

			case kSetVariable:
			case kGoto:
			case kSetProperty:
			case kWhile:
			case kDoWhile:
			case kTellTarget:
			case kFSCommand:
			case kGetURL:
			case kCallFunction:
			case kWith:
				preferredSize = 2;
				break;

			case kOper:
			case kSubstring:
			case kForIn:
			case kIf:
			case kCloneSprite:
			case kIfFrameLoaded:
			case kLoadMovie:
			case kInterface:
			case kTryCatch:
				preferredSize = 3;
				break;

			case kFor:
			case kLocalVar:
				preferredSize = 4;
				break;

			case kStartDrag:
			case kFunction:
			case kClass:
				preferredSize = 5;
				break;
			default:
				break;
		}

		return  new ArrayList(preferredSize);
	}

}
