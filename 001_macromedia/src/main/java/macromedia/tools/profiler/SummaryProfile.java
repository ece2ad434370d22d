/*
 * Totals call counts and times per method over a snapshot's call graph. Non-built-in methods are
 * keyed by Offset (URL plus code offset) in records, and built-ins by Name (URL plus name) in
 * builtins. functionEnter finds or creates the total and counts the call. functionExit adds the
 * call's duration to that total, only for profiling calls. In every case it also adds that
 * duration once to each distinct non-built-in caller still on callStack.
 */
package macromedia.tools.profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 *  Method Profile Information.
 *
 */
public final class SummaryProfile extends Profile
{
	// variables
	public HashMap	records	 	= new HashMap();		// <offset, Method>
	public TreeMap  builtins	= new TreeMap();		// <name, Method>
	public HashMap	idCalls 	= new HashMap();		// <id, Method>

	// constructors
	public SummaryProfile(Snapshot s) { super(s); }

	// methods
	protected void begin(Method graph)
	{
		super.begin(graph);
		Method g = new Method(graph);
		g.duration = graph.duration;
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
		Method m = null;
		if (g.isBuiltIn)
		{
			// built-in function
			Name name = new Name(g.url, g.name);
			if (!builtins.containsKey(name))
			{
				m = new Method(g);
				builtins.put(name, m);
			}
			else
				m = (Method)builtins.get(name);
		}
		else
		{
			Offset offset = new Offset(g.url, g.offset);
			if (!records.containsKey(offset))
			{
				m = new Method(g);
				records.put(offset, m);
			}
			else
				m = (Method)records.get(offset);
			if (g.isProfiling)
			{
				// The call's start value serves as its id, letting offsetCalls map each method to
				// the ids of its profiled calls.
				Integer start = new Integer(g.start);
				idCalls.put(start, g);
				offsetCalls.put(offset, start);
			}
		}
		m.calls = incrementCount(m.calls, g.isProfiling);
	}

	protected void functionExit(Method g)
	{
		Offset offset = new Offset(g.url, g.offset);
		Method m;
		if (g.isBuiltIn)
			m = (Method)builtins.get(new Name(g.url, g.name));
		else
		{
			// The entry exists because begin always runs functionEnter for the same call first.
			m = (Method)records.get(offset);
			if (g.isProfiling)
				m.selftime += g.duration;
		}
		if (g.isProfiling)
			m.duration += g.duration;

		// add the duration to every distinct non-builtin caller on the stack
		int size = callStack.size();
		ArrayList offsetList = new ArrayList(size);
		// Walks the stack top-down and keeps each caller's Offset once: with A, B, A on the stack
		// and a 5-unit call ending, A and B each gain 5, not A twice.
		for (int i = size - 1; i >= 0; --i)
		{
 			Method parent = (Method)callStack.get(i);
			if (!parent.isBuiltIn)
			{
				Offset parentOffset = new Offset(parent.url, parent.offset);
				if (!sameMethod(parent, g) && !offsetList.contains(parentOffset))
					offsetList.add(parentOffset);
			}
		}
		size = offsetList.size();
		for (int i = 0; i < size; ++i)
		{
			m = (Method)records.get(offsetList.get(i));
			if (m != null)
				m.duration += g.duration;
		}
	}

}
