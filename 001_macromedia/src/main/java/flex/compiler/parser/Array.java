/*
 * Keeps the entries of an MXML Array value in order, typed as the built-in Array type, with or
 * without a parent model.
 */
package flex.compiler.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An Array value of an MXML document: strings, models, arrays or primitives.
 */
public class Array extends Model
{
	private List entries = new ArrayList();

	public Array()
	{
		super(BuiltinLoader.ArrayType);
	}

	public Array(Model parent)
	{
		super(BuiltinLoader.ArrayType, parent);
	}

	public void addEntry(Object entry)
	{
		entries.add(entry);
	}

	public void setEntry(int index, String entry)
	{
		// Replaces an existing entry only; an index that is not below size() makes List.set throw
		// IndexOutOfBoundsException.
		entries.set(index, entry);
	}

	public int size()
	{
		return entries.size();
	}

	public Iterator iterator()
	{
		return entries.iterator();
	}
}
