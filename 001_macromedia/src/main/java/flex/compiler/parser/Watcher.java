package flex.compiler.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import macromedia.asc.AsPackage;

/**
 * A node of the tree of watchers that the generated code builds for the
 * binding expressions of a document; id is its index in the watcher array.
 */
public abstract class Watcher
{
	public int id;
	public boolean shouldWriteChildren = true;
	public boolean isPartOfAnonObjectGraph;
	public List changeEvents = new ArrayList();
	public AsPackage asPackage;
	public AsPackage castPackage;

	private List children = new ArrayList();

	protected Watcher(int id)
	{
		this.id = id;
	}

	public boolean shouldWriteSelf()
	{
		return true;
	}

	/**
	 * The type of the watched value: the type it is cast to, if any.
	 */
	public AsPackage getAsPackage()
	{
		// A cast wins: with both set, castPackage is returned.
		return castPackage != null ? castPackage : asPackage;
	}

	public Collection getChildren()
	{
		return children;
	}

	public void addChild(Watcher child)
	{
		// No duplicate check. Look the property up with getChild first to reuse its watcher.
		children.add(child);
	}

	/**
	 * The child that watches the given property, or null.
	 */
	public PropertyWatcher getChild(String property)
	{
		for (Iterator i = children.iterator(); i.hasNext(); )
		{
			Object child = i.next();
			// The first match in add order is returned, and children of other kinds are skipped. A
			// null property throws here.
			if (child instanceof PropertyWatcher && property.equals(((PropertyWatcher) child).property))
				return (PropertyWatcher) child;
		}
		return null;
	}

	public void addChangeEvent(String name, boolean committing)
	{
		// No duplicate check here. addNoChangeEvent does its own.
		changeEvents.add(new ChangeEvent(name, committing));
	}

	/**
	 * An event that tells the watcher its value changed.
	 */
	public static class ChangeEvent
	{
		public String name;
		public boolean committing;

		ChangeEvent(String name, boolean committing)
		{
			this.name = name;
			this.committing = committing;
		}
	}
}
