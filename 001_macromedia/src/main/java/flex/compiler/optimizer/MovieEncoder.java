package flex.compiler.optimizer;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import macromedia.swf.Header;
import macromedia.swf.Tag;
import macromedia.swf.TagEncoder;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.ImportRecord;

/**
 * Writes a Movie through a TagEncoder: the header and background, then for
 * each frame its exported definitions and their ExportAssets tag, its control
 * tags, one DoAction per action list, and a ShowFrame. A definition is
 * written once, after the definitions it refers to, before the first tag
 * that needs it, followed by the info of a font and the color transform and
 * sounds of a button.
 */
public class MovieEncoder
{
	private TagEncoder encoder;
	/** the definitions written, by identity: equal tags may be different characters */
	private Map written = new IdentityHashMap();

	public MovieEncoder(TagEncoder encoder)
	{
		this.encoder = encoder;
	}

	public void export(Movie movie)
	{
		Header h = new Header();
		h.version = movie.version;
		h.size = movie.size;
		h.rate = movie.framerate;
		// Compression is chosen by the SWF version.
		h.compressed = Header.useCompression(movie.version);
		encoder.header(h);
		if (movie.bgcolor != null)
			movie.bgcolor.visit(encoder);

		for (Iterator f = movie.frames.iterator(); f.hasNext(); )
		{
			Frame frame = (Frame) f.next();
			// One ExportAssets per frame; it is written only when the frame exports something.
			ExportAssets exportAssets = new ExportAssets();
			for (Iterator i = frame.exports(); i.hasNext(); )
			{
				DefineTag def = (DefineTag) i.next();
				// Definitions are written before the ExportAssets tag that names them.
				define(def);
				exportAssets.exports.add(def);
			}
			if (!exportAssets.exports.isEmpty())
				exportAssets.visit(encoder);

			for (Iterator i = frame.controlTags.iterator(); i.hasNext(); )
			{
				Tag tag = (Tag) i.next();
				// Everything the tag refers to is written before the tag itself.
				defineReferences(tag);
				tag.visit(encoder);
			}

			for (Iterator i = frame.doActions.iterator(); i.hasNext(); )
			{
				// A new DoAction for each action list; the list itself is not copied.
				DoAction doAction = new DoAction();
				doAction.actionList = (ActionList) i.next();
				doAction.visit(encoder);
			}
			// Every frame ends with a ShowFrame, even an empty one.
			new ShowFrame().visit(encoder);
		}
		encoder.finish();
	}

	private void define(DefineTag def)
	{
		// import records are defined by their ImportAssets tag
		if (def instanceof ImportRecord || written.containsKey(def))
			return;
		// Marked before its references are visited, so references that lead back to this
		// definition stop here.
		written.put(def, def);
		defineReferences(def);
		def.visit(encoder);
		// The font info follows its font at once, as do the color transform and sounds of a
		// button.
		if (def instanceof DefineFont && ((DefineFont) def).fontInfo != null)
			((DefineFont) def).fontInfo.visit(encoder);
		if (def instanceof DefineButton && ((DefineButton) def).cxform != null)
			((DefineButton) def).cxform.visit(encoder);
		if (def instanceof DefineButton && ((DefineButton) def).sounds != null)
			((DefineButton) def).sounds.visit(encoder);
	}

	private void defineReferences(Tag tag)
	{
		for (Iterator i = tag.getReferences(); i.hasNext(); )
		{
			Object ref = i.next();
			// References that are not DefineTags are not written here.
			if (ref instanceof DefineTag)
				define((DefineTag) ref);
		}
	}
}
