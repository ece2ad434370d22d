package macromedia.tools.swfchk.rgs;

import java.lang.reflect.Field;
import java.util.Iterator;

/* Generic data objects accessible as rgs collections. */
public class Introspector 
	extends Atom
	implements Atom.Container
{

	Object object;

	public Introspector(Object o) 
	{
		super();
		object = o;
	}
	
	public String toString() 
	{
		return ">>" + object.toString() + "<<";
	}

	/**
	 * Maps a field of the wrapped object to an atom: String, int, long and short become values,
	 * any other type is wrapped in a new Introspector, and a null value or any reflection failure
	 * yields a NullValue.
	 */
	public Atom atomize(Field f)
	{	
		try {
			
			String empty = new String();
			if (f.getType() == empty.getClass())
			{
				return new StringValue((String)f.get(object), false);
			}
			else if (f.getType() == Integer.TYPE)
			{
				return new IntegerValue(f.getInt(object));
			}
			else if (f.getType() == Long.TYPE)
			{
				// A long is cast to int, so only its low 32 bits survive; 4294967297L comes out as
				// 1.
				return new IntegerValue((int)f.getLong(object)); // XXX truncation!
			}
			else if (f.getType() == Short.TYPE) 
			{
                return new IntegerValue(f.getShort(object));
            }
			Object value = f.get(object);
			if (value == null)
			{
				return new NullValue();
			}
			return new Introspector(value);
			
 
		}
		catch (Exception e)
		{
			return new NullValue();
		}
	}
	

	/**
	 * Searches the class and then each superclass for a declared field of any access level,
	 * returning null once the top of the hierarchy is passed.
	 */
	public Field getField(Class clazz, String name)
	{
		if (clazz == null) return null;
		try {
			return clazz.getDeclaredField(name);
		}
		catch (NoSuchFieldException e) 
		{
			return getField(clazz.getSuperclass(), name);			
		}
	}
	
	// collection behavior
	public Atom get(Atom key) 
	{
		if (!(key instanceof Atom.Value))
		{
			throw new Kaboom("field key must be a value", key.path, key.line);
		}
		else if (key instanceof IntegerValue)
		{
		
			int index = ((IntegerValue)key).integerValue();
			// A negative index is not caught here, so it reaches the array access below and raises
			// an exception there.
			if (index >= size()) 
			{
				return new NullValue();
			}
			// Integer keys index only the fields declared on the runtime class itself, while
			// string keys also reach inherited fields.
			return atomize(object.getClass().getDeclaredFields()[index]);
		}
		else
		{
			String fieldName = ((Atom.Value)key).stringValue();
			Field f = getField(object.getClass(), fieldName);
			if (f != null) 
			{
				return atomize(f);
			}
			else 
			{
				return new NullValue();
			}
		}
	}
	
	public void add(Atom val) 
	{
	}
	
	public void put(Atom key, Atom val) 
	{
	}
	

	/**
	 * Counts only fields declared on the runtime class, which matches the range accepted by
	 * integer keys in get.
	 */
	public int size()
	{
		return object.getClass().getDeclaredFields().length;
	}
	
	public Iterator iterator()
	{
		return null;
	}

}
