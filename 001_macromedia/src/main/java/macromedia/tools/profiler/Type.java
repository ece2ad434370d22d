/*
 * Maps each short method name of one class to its call count, while hits counts how many
 * registered methods have been called at least once. addCall ignores unregistered names and raises
 * hits only on a name's first call; equality and ordering use className alone.
 */
package macromedia.tools.profiler;

import java.util.TreeMap;

/**
 *  Name: Type
 */
public class Type extends TreeMap implements Comparable
{

	// variables
	public String className;
	public int hits;

	// constructors
	public Type(Type copy)
	{
		className = copy.className;
		hits = copy.hits;
		this.putAll(copy);
	}

	public Type(String className)
	{
		this.className = className;
		this.hits = 0;
	}

	// methods
	public void registerMethod(String methodName)
	{
		put(getMethodName(methodName), new Integer(0));
	}

	public void addCall(String methodName)
	{
		methodName = getMethodName(methodName);
		if (this.containsKey(methodName))
		{
			Integer calls = (Integer)get(methodName);
			if (calls.intValue() == 0) hits++;
			put(methodName, new Integer(calls.intValue() + 1));
		}
	}

	private String getMethodName(String methodName)
	{
		// Drops the class name and one separator, so "Foo.bar" under class "Foo" gives "bar"; the
		// full name must be longer than the class name.
		return methodName.substring(className.length() + 1);
	}

	// interface object
	public boolean equals(Object obj)
	{
		if (obj instanceof Type)
		{
			Type t = (Type) obj;
			return className.equals(t.className);
		}
		else
			return false;
	}

	// interface comparable
	public int compareTo(Object obj)
	{
		if (obj instanceof Type)
		{
			Type t = (Type) obj;
			return className.compareTo(t.className);
		}
		else
			return 1;
	}

	public int size()
	{
		return super.size();
	}

}
