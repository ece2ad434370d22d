/*
 * Command-line check that loads the snapshots named by the first two arguments and builds each
 * timestamp's SummaryProfile. For every non-built-in method it compares the summary totals with a
 * MethodProfile built from that method's profiled call ids. It prints
 * name:summaryTotal,profileTotal,recomputedTotal,summarySelf,profileSelf whenever the summary
 * total, summary self time or recomputed total disagrees with the MethodProfile.
 */
package macromedia.tools.profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *  TimeTest Class
 *
 *  The TimeTest class checks the time calculation of each snapshot to ensure
 * 	total time and self time matches.
 *
 */
public class TimeTest
{

	public static void main(String [] args) throws Throwable
	{
		Application app	 			= new Application();
		app.init( new String[] { args[0], args[1] } );
		Timestamp  [] timestamps	= app.getTimestamp();
		int 	   num	 			= timestamps.length;

		for (int i = 0; i < num; ++i)
		{
			SummaryProfile  p 		= app.getSummary(timestamps[i]);
			ArrayList		array	= new ArrayList(p.records.values());
			int				size	= array.size();
			// compare the time.
			for (int j = 0; j < size; j++)
			{
				Method f = (Method) array.get(j);
				compare(app, timestamps[i], p.offsetCalls, f);
			}
			// done comparing
		}

	}

	private static void compare(Application app, Timestamp ts, MultiValueHashMap offsetCalls, Method f)
	{
		// Null means the method never ran with profiling on, so there is nothing to compare.
		List 	list	= (List) offsetCalls.get( new Offset(f.url, f.offset) );
		if (list == null) return;
				Collections.sort(list);
		int[] 	id		= new int[list.size()];
		for (int k = 0; k < id.length; ++k) id[k] = ((Integer)list.get(k)).intValue();

		MethodProfile mp   				= app.getMethodProfile(ts, id);
		Collection children		= mp.children.values();
		Collection builtins 	= mp.builtins.values();
		ArrayList 	childList 	= new ArrayList(children);
		ArrayList  	builtinList	= new ArrayList(builtins);

		// Rebuilds the total as self time plus the durations of all children and built-ins; e.g.
		// self 4, children 3 and 2, built-in 1 gives 10, which must equal totalTime.
		long timeTotal = mp.selfTime;
		int size = childList.size();
		for (int i = 0; i < size; i++)
		{
			Method g = (Method) childList.get(i);
			timeTotal += g.duration;
		}
		// add the builtins
		int builtinSize = builtinList.size();
		for (int i = 0; i < builtinSize; i++)
		{
			Method g = (Method) builtinList.get(i);
			timeTotal += g.duration;
		}
		if ( f.duration != mp.totalTime || f.selftime != mp.selfTime || timeTotal != mp.totalTime)
			System.out.println(f.name+":"+f.duration+","+mp.totalTime+","+timeTotal+","+f.selftime+","+mp.selfTime);
	}

}
