package macromedia.tools.profiler;

/**
 * Per-source-line totals accumulated by LineProfile.
 */
public class Line {
	public String text; // The source code line
	public int offset; // Offset into swf
	public int duration; // total duration spent in this line
	public int calls; // number of calls to this line

	public Line(String t, int o) {
		text = t;
		offset = o;
		duration = 0;
		calls = 0;
	}
	
}
