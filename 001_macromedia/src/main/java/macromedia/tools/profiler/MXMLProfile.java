package macromedia.tools.profiler;

import macromedia.swf.debug.DebugModule;

/**
 * A LineProfile fixed to one MXML module given at construction, instead of the first method's
 * module.
 */
public class MXMLProfile extends LineProfile {
	private String mxmlPath;
	
	public MXMLProfile(Snapshot s, DebugModule m) {
		super(s);
		module = new Module(m.name, m.offsets, m.text, m.index);
		mxmlPath = m.name;
	}

	protected void begin(Method g) {
		isProfiling = g.isProfiling;
		metaData = snapshot.getMovieMetaData(g.url);

		// The module is already set by the constructor, so this lookup by mxmlPath runs only if it
		// has since been cleared.
		if (module == null) {
			DebugModule d = (DebugModule)metaData.mxml.get(mxmlPath);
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
}
