/*
 * Renders an AsNode tree as indented XML-like text. Each node becomes an element whose attributes
 * are the non-static fields declared on its own class, written through their string conversion.
 * m_children is skipped because the children are instead emitted as nested elements one tab
 * deeper.
 */
package macromedia.asc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import macromedia.util.Trace;

/**
 * This is a class stores the tree dump utilities
 *
 */

final public class AsTreeDump
{
	//
	// Turn this AsNode tree into XML
	//
	public final static void toXML(AsNode n, StringBuffer s, String ident)
	{
		if ( n == null )
			return;

		String name = n.getClass().getName();
		name = name.substring(4);

		s.append(ident + "<" + name);
		Field fields[] = n.getClass().getDeclaredFields();
		
		for ( int i = 0; i < fields.length; i++ )
		{
			if ( !Modifier.isStatic(fields[i].getModifiers()) )
			{
				s.append(" ");
				String name2 = fields[i].getName();

				if ( "m_children".equals(name2) ) continue;

				s.append(name2);
				s.append("=\"");

                try
				{
					// Made accessible through reflection so private fields can be read. A failure
					// here is ignored, and a failing read below only prints its stack trace when
					// Trace.error is set.
					Method m = (Field.class).getMethod("setAccessible", new Class[] {boolean.class});
					m.invoke(fields[i], new Object[] {new Boolean(true)});
				} catch (Exception ex)
				{}

				try
				{
					s.append(fields[i].get(n));
				}
				catch (Exception ex)
				{
					if ( Trace.error ) ex.printStackTrace();
				}

				s.append("\"");
			}
		}

		s.append(">\n");

		for ( int i = 0; i < n.getNumChild(); i++ )
		{
			toXML(n.getChild(i), s, ident+"\t");
		}

		s.append(ident+"</" + name + ">\n");
	}

	public final static String toXML(AsNode n)
	{
		StringBuffer s = new StringBuffer();
		toXML(n, s, "");

		return s.toString();
	}
}
