package flex.compiler.optimizer;

import java.util.Iterator;

import macromedia.swf.Header;
import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.tags.DefineButtonCxform;
import macromedia.swf.tags.DefineButtonSound;
import macromedia.swf.tags.DefineFontInfo;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.tags.ShowFrame;

/**
 * Fills a Movie from the tags of a decoded SWF: a frame ends at each
 * ShowFrame; exported definitions become the frame's exports and other
 * definitions are reached through the tags that refer to them. The info,
 * color transform and sounds of a font or button go with it.
 */
public class MovieDecoder extends TagHandler
{
	private Movie movie;
	/**
	 * The frame being filled; it is added to the movie at the next ShowFrame.
	 */
	private Frame frame = new Frame();

	public MovieDecoder(Movie movie)
	{
		this.movie = movie;
	}

	public void header(Header h)
	{
		movie.version = h.version;
		movie.size = h.size;
		movie.framerate = h.rate;
	}

	public void any(Tag tag)
	{
		if (tag instanceof ShowFrame)
		{
			// Frames are added even when empty, so the frame count stays the same.
			movie.frames.add(frame);
			frame = new Frame();
		}
		else if (tag instanceof SetBackgroundColor)
		{
			// Only the last SetBackgroundColor is kept, and it is not a control tag.
			movie.bgcolor = (SetBackgroundColor) tag;
		}
		else if (tag instanceof DoAction)
		{
			frame.doActions.add(((DoAction) tag).actionList);
		}
		else if (tag instanceof ExportAssets)
		{
			for (Iterator i = ((ExportAssets) tag).exports.iterator(); i.hasNext(); )
			{
				DefineTag def = (DefineTag) i.next();
				// A name exported again in the same frame takes the later tag but keeps its place.
				frame.exports.put(def.name, def);
			}
		}
		else if (!(tag instanceof DefineTag || tag instanceof DefineFontInfo || tag instanceof DefineButtonCxform
			|| tag instanceof DefineButtonSound))
		{
			frame.controlTags.add(tag);
		}
	}

	/**
	 * Tags after the last ShowFrame make a last frame.
	 */
	public void finish()
	{
		// An empty trailing frame is not added.
		if (!frame.controlTags.isEmpty() || !frame.doActions.isEmpty() || !frame.exports.isEmpty())
			movie.frames.add(frame);
	}
}
