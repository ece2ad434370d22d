package flex.compiler.optimizer;

import java.util.ArrayList;
import java.util.List;

import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.types.Rect;

/**
 * A SWF movie as a list of frames, for rewriting it frame by frame.
 */
public class Movie
{
	/**
	 * The SWF version; MovieEncoder also chooses compression by it.
	 */
	public int version;
	/** the stage size in twips */
	public Rect size;
	/** frames per second */
	public int framerate;
	public SetBackgroundColor bgcolor;
	/** of Frame */
	public List frames = new ArrayList();
	/** a library movie (a SWC's), whose init actions stay apart */
	public boolean isLibrary;
}
