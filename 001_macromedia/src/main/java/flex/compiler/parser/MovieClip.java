package flex.compiler.parser;

import flex.compiler.reflect.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A visual component of an MXML document, with its child components.
 */
public class MovieClip extends Model
{
	private List children = new ArrayList();
	/**
	 * Starts empty, so a clip never given a stack reports level 0.
	 */
	private Stack repeaterStack = new Stack();

	public MovieClip(Type type)
	{
		super(type);
	}

	public void addChild(MovieClip child)
	{
		children.add(child);
	}

	public List children()
	{
		return children;
	}

	public boolean hasChildren()
	{
		return !children.isEmpty();
	}

	/**
	 * Keeps a copy of the stack of enclosing repeaters as it is now.
	 */
	public void setRepeaterStack(Stack repeaterStack)
	{
		// Cloned so that later pushes and pops on the caller's stack leave this clip's level
		// unchanged.
		this.repeaterStack = (Stack) repeaterStack.clone();
	}

	public Stack getRepeaterStack()
	{
		return repeaterStack;
	}

	/**
	 * The number of enclosing repeaters; 0 outside any repeater.
	 */
	public int getRepeaterLevel()
	{
		return repeaterStack.size();
	}
}
