/*
 * Builds per-class method coverage tables for a snapshot's call graph. The first time a
 * non-built-in function from a SWF not yet seen is entered, every named function in that SWF's
 * metadata is sorted. Each name is grouped under the latest preceding ".[constructor]" name whose
 * class prefix it shares, and records maps each full name to that shared Type. Each later exit of
 * a registered function adds a call to its Type. begin pushes a copy onto callStack before
 * functionEnter, and end runs functionExit before super.end.
 */
package macromedia.tools.profiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import macromedia.util.Trace;

/**
 *  Name: SummaryCoverage
 */
public class SummaryCoverage extends Profile
{

	// variables
	public TreeMap records = new TreeMap();
	/**
	 * URLs whose metadata has already been scanned, so each SWF is registered only once.
	 */
	private ArrayList movies;

	// constructors
	public SummaryCoverage(Snapshot s)
	{
		super(s);
		movies = new ArrayList();
	}

	// methods
	protected void begin(Method graph)
	{
		super.begin(graph);
		Method g = new Method(graph);
		callStack.push(g);
		functionEnter(graph);
	}

	protected void end(Method graph)
	{
		functionExit(graph);
		super.end(graph);
	}

	public void functionEnter(Method g)
	{
     	// we know the constructor from name + .[constructor]
		// we know the list of methods from MovieMetaData
		if (!g.isBuiltIn && !movies.contains(g.url) && !g.url.equals("actionscriptlib_tincan.swf"))
		{
			// register all constructor/methods in this SWF
			movies.add(g.url);

			MovieMetaData meta = snapshot.getMovieMetaData(g.url);
    		TreeSet sortedNames	 = new TreeSet(new MethodNameComparator());

			Iterator entries = meta.functionNames.iterator();
			while (entries.hasNext())
			{
				Map.Entry e = (Map.Entry) entries.next();
				String name = (String) e.getValue();
				if (name != null && name.length() != 0 && !(sortedNames.contains(name)))
					sortedNames.add(name);
			}
			String className = null;
			Type type = null;
			Iterator names = sortedNames.iterator();
			// Grouping relies on the sort order placing a class's constructor name ahead of the
			// names that share its prefix; names seen before any constructor, or not sharing the
			// current prefix, are skipped.
			while (names.hasNext())
			{
				String name =	(String) names.next();
				if (name.endsWith(".[constructor]"))
				{
					// Strips the 14-character suffix, so "Foo.[constructor]" gives class "Foo".
					className = name.substring(0, name.length()-14);

					type = new Type(className);
					type.registerMethod(name);
					records.put(name, type);
				}
				else if (className != null && name.startsWith(className))
				{
					type.registerMethod(name);
					records.put(name, type);
				}
				else
					if (Trace.profiler)
						Trace.trace("Warning: "+name + " not counted in Code Coverage...");
			}
		}
	}

	protected void functionExit(Method g)
	{
		if (g.isBuiltIn || !records.containsKey(g.name)) return;

		Type t = (Type)records.get(g.name);
		t.addCall(g.name);
	}

}
