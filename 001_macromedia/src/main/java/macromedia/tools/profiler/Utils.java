/*
 * Sorting, coverage roll-up and text-escaping helpers for the profiler's reports. The sort helpers
 * copy into a list, sort it with a caller-given Comparator and return an array, and getComparator
 * maps a sort key to one of the nested comparators. Coverage helpers turn a Type's name-to-count
 * map into Method rows and gather distinct Types with totals for a whole SWF. The remaining
 * helpers escape text for HTML or XML output, strip ".prototype." from names and collect class
 * names from a source tree.
 */
package macromedia.tools.profiler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.util.FileUtils;

/**
 *  Utilities for sorting.
 */
public class Utils
{

	// methods
	public static final Method [] sort(Collection list, Comparator c)
	{
		// Copies first, so the caller's collection keeps its order.
		return sortMethods(new ArrayList(list), c);
	}

	public static final Method [] sortValues(Map map, Comparator c)
	{
		return sort(map.values(), c);
	}

	private static Method [] sortMethods(List list, Comparator c)
	{
		// Collections.sort is stable, so rows the comparator calls equal keep their input order.
		Collections.sort(list, c);
		Method [] sortedList = new Method[list.size()];
		list.toArray(sortedList);
		return sortedList;
	}

	private static Type [] sortTypes(List list, Comparator c)
	{
		Collections.sort(list, c);
		Type [] sortedList	= new Type[list.size()];
		list.toArray(sortedList);
		return sortedList;
	}

	/**
	 *  Returns the list of methods sorted by coverage
	 */
	public static final Method [] sortMethods(Type t)
	{
		// Uncovered methods come first, then covered ones; within each group rows go by URL and
		// then name.
		Comparator c = new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
				boolean covered1 = m1.calls > 0;
				boolean covered2 = m2.calls > 0;
				if (covered1 && !covered2)
					return 1;
				else
					if (!covered1 && covered2)
						return -1;
					else
						{
							int val = m1.url.compareTo(m2.url);
							if (val == 0)
								return m1.name.compareTo(m2.name);
							else
								return val;
						}
			}
		};
		// Every row gets an empty URL, so the URL test always ties and the name decides.
		return sortMethods(t, c, "");
	}

	public static final Type findType(Map map, String className)
	{
		Type t = null;
		// Linear scan returning the first Type with that class name, or null.
		Iterator i = map.values().iterator();
		while (i.hasNext())
		{
			t = (Type)i.next();
			if (t.className.equals(className))
				return t;
		}
		return null;
	}

	/**
	 * Sort the methods in an ArrayList
	 */
	public static final Method [] sortMethods(Type t, Comparator c, String swfURL)
	{
		// One row per map entry, holding the short method name, its call count and the given URL;
		// a null Type yields an empty array.
		ArrayList methods = new ArrayList();
		if (t != null)
		{
			Iterator i = t.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e  = (Map.Entry)i.next();
				Method m	 = new Method(); // accumulate results
				m.url		 = swfURL; // URL
				m.name		 = (String)e.getKey(); // method name
				m.calls		 = ((Integer)e.getValue()).intValue(); // calls
				methods.add(m);
			}
		}
		return sortMethods(methods, c);
	}

	public static final Type [] sortTypes(Map records, Comparator c, int[] overall, int[] hits_overall, boolean displayAppModel)
	{
		// fix up the data structure to be something that
		// can be sorted in the various ways.
		ArrayList types	 		= new ArrayList();
		Iterator i = records.values().iterator();
		while (i.hasNext())
		{
			Type t = (Type)i.next();
			// Classes starting with "mx." are left out unless displayAppModel is set. Many records
			// keys share one Type, and contains compares by className, so each class is added and
			// counted once.
			if (displayAppModel || !t.className.startsWith("mx."))
			if (!types.contains(t))
			{
				types.add(t);
				// roll up the stats on the whole SWF
				if (t.size() != 0)
				{
					// overall and hits_overall are one-element out-parameters that keep adding
					// across calls: a class of 4 methods with 3 hits and one of 2 methods with
					// none add 6 and 3.
					overall[0] +=  t.size();
					hits_overall[0] +=  t.hits;
				}
			}
		}
		return sortTypes(types, c);
	}

	// remove [Integer] object from the list to get value
	public static final int [] toIntArray(List list)
	{
		// Every element must be an Integer.
		int [] array = new int[list.size()];
		for (int i = 0, n = array.length; i < n; i++)
			array[i] = ((Integer)list.get(i)).intValue();
		return array;
	}

	public static final String escapeAS(String in)
	{
		// Capacity guess of 11 plus one and a half times the input length, e.g. 41 for 20
		// characters.
		StringBuffer out = new StringBuffer(11+Math.round(in.length()*1.5f));
		for (int i = 0, length = in.length(); i < length; i++)
		{
			char c = in.charAt(i);
			switch (c)
			{
				// Tabs become four &nbsp; entities, each space one, and carriage returns are
				// dropped; unlike escapeXML, double quotes pass through.
				case '\t':
					out.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					break;
				case ' ':
					out.append("&nbsp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '\r':
					break;
				case '&':
                	out.append("&amp;");
                	break;
				default:
					out.append(c);
					break;
			}
		}
		return out.toString();
	}

	public static final String escapeXML(String in)
	{
		StringBuffer out = new StringBuffer(11+Math.round(in.length()*1.5f));
		for (int i = 0, length = in.length(); i < length; i++)
		{
			char c = in.charAt(i);
			switch (c)
			{
				case '\t':
					out.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					break;
				case ' ':
					out.append("&nbsp;");
					break;
				// The one case escapeAS lacks.
				case '"':
					out.append("&quot;");
					break;
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '\r':
					break;
				default:
					out.append(c);
					break;
			}
		}
		return out.toString();
	}

	public static final String removeDotPrototypeDot(String name)
	{
		// A null name returns null; only the first ".prototype." is replaced, so
		// "Foo.prototype.bar" becomes "Foo.bar".
		int	   	index 	 	= name == null?-1:name.indexOf(".prototype.");
		String 	theName	 	= name;
		int	   	length	 	= ".prototype.".length();
		if (index != -1)
			theName = name.substring(0, index) + "." + name.substring(index+length);

		return theName;
	}

	public static final void cacheKnownClassNames(String dir, String packageName, Map classNames, String filter)
	{
		File d			= new File(dir);
		File [] files	= FileUtils.listFiles(d);
		// The loop stops at once when listFiles returns null.
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				// Each directory adds one package segment, with no leading dot at the root:
				// src/a/b/C.as scanned from src with packageName "" becomes "a.b.C".
				String name = packageName + (packageName.length()==0?"":".");
				cacheKnownClassNames(files[i].getAbsolutePath(), name+files[i].getName(), classNames, filter);
			}
			else
			{
				String name = files[i].getName();
				// FLAW: class not in class path have a chance of getting included here.
				if (name.endsWith(".as") || name.endsWith(".mxml"))
				{
					// strip the file extension
					name = name.substring(0, name.lastIndexOf('.'));

					// The extension was cut at the last dot, so "View.mxml" is now "View", and the
					// package prefix is added here.
					if (packageName.length() != 0)
						name = packageName + "." + name;

					// Only names beginning with filter are kept; the map serves as a set, with
					// null values.
					if (name.startsWith(filter))
						classNames.put(name, null);
				}
			}
		}
	}

	/**
	 * Orders Methods and AsyncFunctions by URL then name, Types by class name and Strings
	 * naturally; any other pair compares equal.
	 */
	static class NameComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Method && o2 instanceof Method)
			{
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
				int val = m1.url.compareTo(m2.url);
				if (val == 0)
					return m1.name.compareTo(m2.name);
				else
					return val;
			}
			else
			if (o1 instanceof AsyncFunction && o2 instanceof AsyncFunction)
			{
				AsyncFunction f1 = (AsyncFunction)o1;
				AsyncFunction f2 = (AsyncFunction)o2;
				int val = f1.url.compareTo(f2.url);
				if (val == 0)
					return f1.name.compareTo(f2.name);
				else
					return val;
			}
			else
			if (o1 instanceof Type && o2 instanceof Type)
			{
				Type t1 = (Type)o1;
				Type t2 = (Type)o2;
				return t1.className.compareTo(t2.className);
			}
			else
			if (o1 instanceof String && o2 instanceof String)
			{
				String s1 = (String)o1;
				String s2 = (String)o2;
				return s1.compareTo(s2);
			}

			return 0;
	  	}
	}

	/**
	 * Within one URL, more calls sort first: calls of 7 and 3 give 3 - 7 = -4, so the 7-call
	 * method leads. Integers sort in descending order too.
	 */
	static class CallComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Method && o2 instanceof Method)
			{
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
				int val = m1.url.compareTo(m2.url);
				if (val == 0)
					return m2.calls - m1.calls; // do not promote to double data type
				else
					return val;
			}
			else
			if (o1 instanceof Integer && o2 instanceof Integer)
			{
				Integer first  = (Integer)o1;
				Integer second = (Integer)o2;
				return second.intValue() - first.intValue(); // do not promote to double data type
			}

			return 0;
	  	}
	}

	/**
	 * Within one URL, larger cumulative duration sorts first.
	 */
	static class CumulativeTimeComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Method && o2 instanceof Method)
			{
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
				int val = m1.url.compareTo(m2.url);
				if (val == 0)
					return m2.duration - m1.duration; // do not promote to double data type
				else
					return val;
			}

			return 0;
	  	}
	}

	/**
	 * Within one URL, larger self time sorts first.
	 */
	static class SelfTimeComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Method && o2 instanceof Method)
			{
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
				int val = m1.url.compareTo(m2.url);
				if (val == 0)
					return m2.selftime - m1.selftime; // do not promote to double data type
				else
					return val;
			}

			return 0;
	  	}
	}

	static class AverageTimeComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Method && o2 instanceof Method)
			{
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
				int val = m1.url.compareTo(m2.url);
				if (val == 0)
				{
					// Averages are duration per call; the int cast truncates toward zero, so 10/4
					// = 2.5 against 9/4 = 2.25 yields 0 and the two tie.
					double average1 = (double)m1.duration / m1.calls; // promote with data type double to avoid overflow
					double average2 = (double)m2.duration / m2.calls; // promote with data type double to avoid overflow
					return (int)(average2 - average1); // demote to int
				}
				else
					return val;
			}

			return 0;
	  	}
	}

	/**
	 * Same as AverageTimeComparator but averages self time per call.
	 */
	static class AverageSelfTimeComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Method && o2 instanceof Method)
			{
				Method m1 = (Method)o1;
				Method m2 = (Method)o2;
				int val = m1.url.compareTo(m2.url);
				if (val == 0)
				{
					double average1 = (double)m1.selftime / m1.calls; // promote with data type double to avoid overflow
					double average2 = (double)m2.selftime / m2.calls; // promote with data type double to avoid overflow
					return (int)(average2 - average1); // demote to int
				}
				else
					return val;
			}

			return 0;
	  	}
	}

	static class PercentageComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Type && o2 instanceof Type)
			{
				Type t1 = (Type)o1;
				Type t2 = (Type)o2;
				// Coverage in hundredths of a percent, 0 for a class with no methods; ascending,
				// so 1 of 2 (5000) sorts before 3 of 4 (7500).
				double percent1 = t1.size() != 0 ? (double) t1.hits / t1.size() * 10000d:0d; // promote to double
				double percent2 = t2.size() != 0 ? (double) t2.hits / t2.size() * 10000d:0d; // promote to double
				return (int)(percent1 - percent2);
			}

			return 0;
		}
	}

	static class ScriptBeforeComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Frame && o2 instanceof Frame)
			{
				Frame f1 = (Frame)o1;
				Frame f2 = (Frame)o2;
				// Larger durationBeforeStart sorts first; the long difference is cast to int.
				return (int)(f2.durationBeforeStart - f1.durationBeforeStart); // NO EQUALS
			}

			return 0;
		}
	}

	static class ScriptAfterComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Frame && o2 instanceof Frame)
			{
				Frame f1 = (Frame)o1;
				Frame f2 = (Frame)o2;
				// Larger durationAfterStart sorts first.
				return (int)(f2.durationAfterStart - f1.durationAfterStart); // NO EQUALS
			}

			return 0;
		}
	}

	static class FrameDelayComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Frame && o2 instanceof Frame)
			{
				Frame f1 = (Frame)o1;
				Frame f2 = (Frame)o2;
				// With scriptStart 0 the delay is the whole frame span; otherwise it is the time
				// outside the script plus durationAfterStart. For example, start 0, scriptStart
				// 10, scriptEnd 30, end 50 and durationAfterStart 5 give 10 + 20 + 5 = 35. Larger
				// delays sort first.
				long delay1 = (f1.scriptStart == 0) ? f1.end - f1.start :
					(f1.scriptStart - f1.start) + (f1.end - f1.scriptEnd)
					+ f1.durationAfterStart;

				long delay2 = (f2.scriptStart == 0) ? f2.end - f2.start :
					(f2.scriptStart - f2.start) + (f2.end - f2.scriptEnd)
					+ f2.durationAfterStart;

				return (int)(delay2 - delay1); // NO EQUALS
			}

			return 0;
		}
	}

	public final static Comparator getComparator(String sort)
	{
		// Calling equals on the literal lets a null key fall through to NameComparator, as any
		// unknown key does.
		if ("calls".equals(sort))
			return new CallComparator();
		else
		if ("cumulative".equals(sort))
			return new CumulativeTimeComparator();
		else
		if ("self".equals(sort))
			return new SelfTimeComparator();
		else
		if ("average".equals(sort))
			return new AverageTimeComparator();
		else
		if ("avgself".equals(sort))
			return new AverageSelfTimeComparator();
		else
		if ("scriptBefore".equals(sort))
			return new ScriptBeforeComparator();
		else
		if ("scriptAfter".equals(sort))
			return new ScriptAfterComparator();
		else
		if ("frameDelay".equals(sort))
			return new FrameDelayComparator();
		else
		if ("percentage".equals(sort))
			return new PercentageComparator();
		else
			return new NameComparator();
	}

}
