/*
 * Holds one frame's timestamps, its script start and end, its durations before and after start,
 * and Method lists for scripts inside and outside it.
 */
package macromedia.tools.profiler;

import java.util.ArrayList;

public class Frame {
	public long start = 0;
	public long end = 0;
	public long scriptStart = 0;
	public long scriptEnd = 0;
	public long durationBeforeStart = 0;
	public long durationAfterStart = 0;

	public ArrayList inFrameScripts = new ArrayList(1); // array of Method
	public ArrayList outFrameScripts = new ArrayList(1); // array of Method
}
