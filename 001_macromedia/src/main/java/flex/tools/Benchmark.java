/*
 * Prints elapsed wall-clock milliseconds through Trace. time and reset share one static timestamp
 * and act only when Trace.benchmark is set, so call reset first or the first interval is measured
 * from 0. time2 and reset2 ignore that flag and keep one timestamp per id in a lazily created map,
 * so reset2 must run for an id before time2 reads it.
 */
package flex.tools;

import java.util.HashMap;

import macromedia.util.Trace;

public final class Benchmark
{
	private static long previousTime = 0;
	
	public static final void time(String what)
	{
    	if (Trace.benchmark)
		{
	    	long newTime = System.currentTimeMillis();
			long elapsed = newTime - previousTime;
			
			Trace.trace(what + ": " + elapsed + "ms");

			previousTime = newTime;
			gc();
    	}
    }

	public static final void reset()
	{
    	if (Trace.benchmark)
		{
			previousTime = System.currentTimeMillis();
			gc();
		}
	}
	
    private static void gc()
	{
	}
    
    private static HashMap times;
    
    public static final long time2(String id)
    {
        long newTime = System.currentTimeMillis();
        long previousTime = ((Long)times.get(id)).longValue();
        long elapsed = newTime - previousTime;
        
        Trace.trace(id + ": " + elapsed + "ms");

        reset2(id);

        return elapsed;

    }
    
    public static final void reset2(String id)
    {
        if (times == null)
            times = new HashMap();
        times.put(id, new Long(System.currentTimeMillis()));
    }
}
