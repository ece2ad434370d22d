package macromedia.tools.profiler;

import java.util.Collections;
import java.util.Stack;

import macromedia.swf.debug.DebugModule;
import macromedia.util.Assert;
import macromedia.util.Trace;

/**
 * Charges action durations to source lines of the module of the first profiled method.
 */
public class LineProfile extends Profile {
	protected Stack lineStack = new Stack();
	protected Line currentLine;    

	public Module module; // Loaded from the first begin() command
	public String name = "";
	public MovieMetaData metaData;
	
	public LineProfile(Snapshot s) {
		super(s);
	}
		
	protected void begin(Method g) {
		name = g.name;
		isProfiling = g.isProfiling;
		metaData = snapshot.getMovieMetaData(g.url);

		// The module is set once; later begin() calls keep it even if they come from another
		// module.
		if (module == null) {
			DebugModule d = metaData.getDebugModule(g.offset);
			if (d != null)
				module = new Module(d.name, d.offsets, d.text, d.index);
		}
	}

	protected void end(Method g) {
		// Reset stack for each call since the execution path is not clear
		// due to interpreter, etc.
		lineStack.clear();
		currentLine = null;
	}

	protected void functionEnter(Method g) {	}

	protected void functionExit(Method g) { }

	public void scheduleFunction(int id, long ts, String name) { }

	public void dispatchFunction(int id, long ts) { }

	public void finishFunction(int id, long ts) { }

	// Charge the action duration to the line containing the offset
	public void actionDuration(int offset, int duration) {
		// Callers must only report durations while profiling is on.
		Assert.testAssertion(isProfiling);
		if (module == null)
			return;
		if (metaData.actions.get(offset) == null) {
			if (Trace.profiler)
				if (!(offset == 0 && duration == 0))
					Trace.trace("Warning: offset = " + offset + " duration = " + duration + " not in movie...");
			// Offsets not in the movie still count calls but add no time.
			duration = 0;
		}

		// If this offset is a member of a skipped set then we should not charge this action
		// duration to the line.
		int pos = Collections.binarySearch(metaData.skipOffsets, new Integer(offset));
		
		totalTime += duration;
		Line line = module.getLine(offset);
		if (line != null) {
			currentLine = line;
			// A negative binarySearch result means the offset is not in skipOffsets, so its time
			// is charged.
			if (pos < 0) {
				currentLine.duration += duration;
				currentLine.calls++;
			}
		} else {
			// Time with no line yet goes to the module's first line.
			if (currentLine == null) {
				if (pos < 0)
					module.allLines[0].duration += duration;
			} else if (pos < 0)
				currentLine.duration += duration;
		}
	}
	
	public void functionEnter(int offset) {
		if (module == null)
			return;
		// Remember the current line so it can be restored when the function exits.
		lineStack.push(currentLine);
	}
	
	public void functionExit() {
		if (module == null)
			return;
		if (!lineStack.isEmpty())
			currentLine = (Line)lineStack.pop();
		else
			currentLine = null;
	}

	public void functionName(int offset, String clazz, String method) { }

	public void changeMovie(String url) {
	}
	
	public void frameEnter(long ts) { }

	public void frameExit(long ts) { }

	public void scriptEnter(long ts) { }

	public void scriptExit(long ts) { }

	public void namedTimestamp(long ts, String name) { }

	public void setSwd(String url, byte[] data) { }

	public void setSwf(String url, byte[] data) { }

	public void settings(int value) { }

	public void profile(boolean p) {
		isProfiling = p;
	}
}
