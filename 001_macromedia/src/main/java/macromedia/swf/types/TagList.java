/*
 * Collects tags in the order a handler receives them and can replay them into another handler.
 * Each callback, whatever the tag kind, appends the tag to the public tags list, and visitTags
 * calls visit on each stored tag, which dispatches back to the matching callback on the target.
 * Paired kinds such as placeObject and placeObject2 share one tag class, and the tag's own code
 * picks the callback on replay, so the kind survives the round trip.
 */
package macromedia.swf.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.tags.DebugID;
import macromedia.swf.tags.DefineBits;
import macromedia.swf.tags.DefineBitsJPEG3;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineButtonCxform;
import macromedia.swf.tags.DefineButtonSound;
import macromedia.swf.tags.DefineEditText;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineFontInfo;
import macromedia.swf.tags.DefineMorphShape;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineSound;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineText;
import macromedia.swf.tags.DefineVideoStream;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.EnableDebugger;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.FrameLabel;
import macromedia.swf.tags.GenericTag;
import macromedia.swf.tags.ImportAssets;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.tags.ProductInfo;
import macromedia.swf.tags.RemoveObject;
import macromedia.swf.tags.ScriptLimits;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.tags.SoundStreamHead;
import macromedia.swf.tags.StartSound;
import macromedia.swf.tags.VideoFrame;

/**
 * A list of tags; as a handler, it appends every tag it is given.
 */
public class TagList extends TagHandler
{
    /**
     * Tags in arrival order; public, so callers may edit it between collecting and replaying. Each
     * element must be a Tag, since visitTags casts it.
     */
    public List tags = new ArrayList();

    /**
     * Replays the tags into the given handler.
     */
    public void visitTags(TagHandler h)
    {
        // h must not be this list: its callbacks would add to the list under iteration and the
        // iterator would throw ConcurrentModificationException.
        for (Iterator i = tags.iterator(); i.hasNext();)
        {
            ((Tag) i.next()).visit(h);
        }
    }

    /**
     * Order carries meaning: a ShowFrame ends a frame, so the tags stored before it belong to that
     * frame on replay.
     */
    public void showFrame(ShowFrame tag)
    {
        tags.add(tag);
    }

    public void defineShape(DefineShape tag)
    {
        tags.add(tag);
    }

    /**
     * PlaceObject and PlaceObject2 share one class; the stored tag keeps its code, so replay calls
     * placeObject or placeObject2 again as received.
     */
    public void placeObject(PlaceObject tag)
    {
        tags.add(tag);
    }

    public void removeObject(RemoveObject tag)
    {
        tags.add(tag);
    }

    public void defineBits(DefineBits tag)
    {
        tags.add(tag);
    }

    public void defineButton(DefineButton tag)
    {
        tags.add(tag);
    }

    /**
     * Raw-byte GenericTags are stored as the same object; on replay its code picks jpegTables,
     * soundStreamBlock, protect or unknown.
     */
    public void jpegTables(GenericTag tag)
    {
        tags.add(tag);
    }

    public void setBackgroundColor(SetBackgroundColor tag)
    {
        tags.add(tag);
    }

    public void defineFont(DefineFont tag)
    {
        tags.add(tag);
    }

    public void defineText(DefineText tag)
    {
        tags.add(tag);
    }

    public void doAction(DoAction tag)
    {
        tags.add(tag);
    }

    public void defineFontInfo(DefineFontInfo tag)
    {
        tags.add(tag);
    }

    public void defineSound(DefineSound tag)
    {
        tags.add(tag);
    }

    public void startSound(StartSound tag)
    {
        tags.add(tag);
    }

    public void defineButtonSound(DefineButtonSound tag)
    {
        tags.add(tag);
    }

    public void soundStreamHead(SoundStreamHead tag)
    {
        tags.add(tag);
    }

    public void soundStreamBlock(GenericTag tag)
    {
        tags.add(tag);
    }

    public void defineBitsLossless(DefineBitsLossless tag)
    {
        tags.add(tag);
    }

    public void defineBitsJPEG2(DefineBits tag)
    {
        tags.add(tag);
    }

    public void defineShape2(DefineShape tag)
    {
        tags.add(tag);
    }

    public void defineButtonCxform(DefineButtonCxform tag)
    {
        tags.add(tag);
    }

    public void protect(GenericTag tag)
    {
        tags.add(tag);
    }

    public void placeObject2(PlaceObject tag)
    {
        tags.add(tag);
    }

    /**
     * A RemoveObject2 names only a depth and has a null ref; it is stored as it came.
     */
    public void removeObject2(RemoveObject tag)
    {
        tags.add(tag);
    }

    public void defineShape3(DefineShape tag)
    {
        tags.add(tag);
    }

    public void defineText2(DefineText tag)
    {
        tags.add(tag);
    }

    public void defineButton2(DefineButton tag)
    {
        tags.add(tag);
    }

    public void defineBitsJPEG3(DefineBitsJPEG3 tag)
    {
        tags.add(tag);
    }

    public void defineBitsLossless2(DefineBitsLossless tag)
    {
        tags.add(tag);
    }

    public void defineEditText(DefineEditText tag)
    {
        tags.add(tag);
    }

    /**
     * A sprite is stored as one entry; its own nested tags are not unpacked into this list.
     */
    public void defineSprite(DefineSprite tag)
    {
        tags.add(tag);
    }

    public void productInfo(ProductInfo tag)
    {
        tags.add(tag);
    }

    public void frameLabel(FrameLabel tag)
    {
        tags.add(tag);
    }

    /**
     * The second sound stream head kind shares the SoundStreamHead class; its code routes replay
     * back here.
     */
    public void soundStreamHead2(SoundStreamHead tag)
    {
        tags.add(tag);
    }

    public void defineMorphShape(DefineMorphShape tag)
    {
        tags.add(tag);
    }

    public void defineFont2(DefineFont tag)
    {
        tags.add(tag);
    }

    public void exportAssets(ExportAssets tag)
    {
        tags.add(tag);
    }

    public void importAssets(ImportAssets tag)
    {
        tags.add(tag);
    }

    public void enableDebugger(EnableDebugger tag)
    {
        tags.add(tag);
    }

    /**
     * A DoInitAction built from its sprite is already linked from that sprite's initAction field;
     * the list stores only the tag.
     */
    public void doInitAction(DoInitAction tag)
    {
        tags.add(tag);
    }

    public void defineVideoStream(DefineVideoStream tag)
    {
        tags.add(tag);
    }

    public void videoFrame(VideoFrame tag)
    {
        tags.add(tag);
    }

    public void defineFontInfo2(DefineFontInfo tag)
    {
        tags.add(tag);
    }

    public void debugID(DebugID tag)
    {
        tags.add(tag);
    }

    /**
     * Both debugger tag kinds use the EnableDebugger class; its code decides whether replay calls
     * enableDebugger or enableDebugger2.
     */
    public void enableDebugger2(EnableDebugger tag)
    {
        tags.add(tag);
    }

    public void scriptLimits(ScriptLimits tag)
    {
        tags.add(tag);
    }

    /**
     * Unrecognized codes arrive as GenericTag with raw data, so they pass through collecting and
     * replay unchanged.
     */
    public void unknown(GenericTag tag)
    {
        tags.add(tag);
    }
}
