package flex.compiler.parser;

import flex.compiler.reflect.Type;
import flex.util.QName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of an MXML document: its type, its parent and its properties
 * in the order they were set. Properties named with a namespace (a QName)
 * are kept apart and read with getProperty(uri, localName).
 */
public class Model implements LineNumberMapped
{
	public String id;
	public boolean emitId = true;

	private Type type;
	private Model parent;
	private String parentIndex;
	/**
	 * Keeps the order in which names were first set; setting a name again does not move it.
	 */
	private Map properties = new LinkedHashMap();
	/**
	 * Made on the first qualified set; null means none has been set.
	 */
	private Map qualifiedProperties;
	private int xmlLineNumber;
	private int classLineNumber;
	private boolean inspectable;

	public Model(Type type)
	{
		this.type = type;
	}

	public Model(Type type, Model parent)
	{
		this(type);
		this.parent = parent;
	}

	public Type getType()
	{
		return type;
	}

	public Model getParent()
	{
		return parent;
	}

	public void setParent(Model parent)
	{
		this.parent = parent;
	}

	/**
	 * The property name or array position under which the parent holds this model.
	 */
	public String getParentIndex()
	{
		return parentIndex;
	}

	public void setParentIndex(String parentIndex)
	{
		this.parentIndex = parentIndex;
	}

	public void setParentIndex(int parentIndex)
	{
		// Stored as decimal text: position 2 becomes "2".
		this.parentIndex = Integer.toString(parentIndex);
	}

	/**
	 * Setting a property that exists keeps its place, so it may be done while iterating properties().
	 */
	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public void setProperty(QName name, Object value)
	{
		if (qualifiedProperties == null)
			qualifiedProperties = new HashMap();
		qualifiedProperties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public Object getProperty(String uri, String localName)
	{
		// Null when no qualified property has ever been set.
		return qualifiedProperties == null ? null : qualifiedProperties.get(new QName(uri, localName));
	}

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name);
	}

	public void removeProperty(String name)
	{
		// Only the iterator's own remove may be used while iterating properties(). Calling this
		// then makes the iterator throw ConcurrentModificationException.
		properties.remove(name);
	}

	/**
	 * Iterator of Map.Entry, names to values.
	 */
	public Iterator properties()
	{
		return properties.entrySet().iterator();
	}

	public Iterator propertyNames()
	{
		return properties.keySet().iterator();
	}

	public Iterator orderedPropertyNames()
	{
		// The same insertion order as propertyNames().
		return properties.keySet().iterator();
	}

	public boolean isEmpty()
	{
		// Qualified properties are not counted.
		return properties.isEmpty();
	}

	public boolean isInspectable()
	{
		return inspectable;
	}

	public void setInspectable(boolean inspectable)
	{
		this.inspectable = inspectable;
	}

	public int getXmlLineNumber()
	{
		return xmlLineNumber;
	}

	public void setXmlLineNumber(int xmlLineNumber)
	{
		this.xmlLineNumber = xmlLineNumber;
	}

	public int getClassLineNumber()
	{
		return classLineNumber;
	}

	public void setClassLineNumber(int classLineNumber)
	{
		this.classLineNumber = classLineNumber;
	}

	public boolean shouldAllowXmlLineOffset()
	{
		// Every class line of a model maps to its start line.
		return false;
	}
}
