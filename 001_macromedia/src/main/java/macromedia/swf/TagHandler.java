/*
 * Defines an empty callback for every tag kind it names, plus hooks for the decoder dictionary,
 * the header, tag offsets, errors and the end, so a subclass overrides only the callbacks it needs
 * and ignores the rest. Several callbacks share one tag type. DefineShape serves the three shape
 * callbacks, and DefineBits serves both defineBits and defineBitsJPEG2. GenericTag carries the raw
 * jpegTables, soundStreamBlock, protect and unknown tags. A subclass that must tell versions apart
 * can only do so by which method is called.
 */
package macromedia.swf;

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
 * Receives the header and tags of a movie, one callback per tag code. Every
 * callback does nothing here; subclasses override the ones they need.
 */
public class TagHandler
{
    /**
     * Nothing is kept here; a subclass that needs the dictionary later must store it itself.
     */
    public void setDecoderDictionary(Dictionary dict)
    {
    }

    public void header(Header h)
    {
    }

    /**
     * Called before each top-level tag's callback with the tag's file offset
     * and its size, record header included.
     */
    public void setOffsetAndSize(int offset, int size)
    {
    }

    /**
     * Called for every top-level tag, after its own callback.
     */
    public void any(Tag tag)
    {
    }

    /**
     * Messages are dropped by default, so a subclass that does not override this never sees them.
     */
    public void error(String message)
    {
    }

    /**
     * Empty by default; a subclass that collects data across tags can override this to complete
     * its work.
     */
    public void finish()
    {
    }

    public void showFrame(ShowFrame tag)
    {
    }

    public void defineShape(DefineShape tag)
    {
    }

    public void placeObject(PlaceObject tag)
    {
    }

    public void removeObject(RemoveObject tag)
    {
    }

    public void defineBits(DefineBits tag)
    {
    }

    public void defineButton(DefineButton tag)
    {
    }

    /**
     * Gets only a GenericTag, with no decoded type of its own.
     */
    public void jpegTables(GenericTag tag)
    {
    }

    public void setBackgroundColor(SetBackgroundColor tag)
    {
    }

    public void defineFont(DefineFont tag)
    {
    }

    public void defineText(DefineText tag)
    {
    }

    public void doAction(DoAction tag)
    {
    }

    public void defineFontInfo(DefineFontInfo tag)
    {
    }

    public void defineSound(DefineSound tag)
    {
    }

    public void startSound(StartSound tag)
    {
    }

    public void defineButtonSound(DefineButtonSound tag)
    {
    }

    public void soundStreamHead(SoundStreamHead tag)
    {
    }

    public void soundStreamBlock(GenericTag tag)
    {
    }

    public void defineBitsLossless(DefineBitsLossless tag)
    {
    }

    /**
     * Takes the same DefineBits type as defineBits, so only the callback tells the two apart.
     */
    public void defineBitsJPEG2(DefineBits tag)
    {
    }

    /**
     * Shares DefineShape with defineShape and defineShape3.
     */
    public void defineShape2(DefineShape tag)
    {
    }

    public void defineButtonCxform(DefineButtonCxform tag)
    {
    }

    public void protect(GenericTag tag)
    {
    }

    /**
     * Shares PlaceObject with placeObject.
     */
    public void placeObject2(PlaceObject tag)
    {
    }

    /**
     * Shares RemoveObject with removeObject.
     */
    public void removeObject2(RemoveObject tag)
    {
    }

    public void defineShape3(DefineShape tag)
    {
    }

    public void defineText2(DefineText tag)
    {
    }

    public void defineButton2(DefineButton tag)
    {
    }

    public void defineBitsJPEG3(DefineBitsJPEG3 tag)
    {
    }

    /**
     * Shares DefineBitsLossless with defineBitsLossless.
     */
    public void defineBitsLossless2(DefineBitsLossless tag)
    {
    }

    public void defineEditText(DefineEditText tag)
    {
    }

    public void defineSprite(DefineSprite tag)
    {
    }

    public void productInfo(ProductInfo tag)
    {
    }

    public void frameLabel(FrameLabel tag)
    {
    }

    /**
     * Same SoundStreamHead type as soundStreamHead.
     */
    public void soundStreamHead2(SoundStreamHead tag)
    {
    }

    public void defineMorphShape(DefineMorphShape tag)
    {
    }

    /**
     * Shares DefineFont with defineFont.
     */
    public void defineFont2(DefineFont tag)
    {
    }

    public void exportAssets(ExportAssets tag)
    {
    }

    public void importAssets(ImportAssets tag)
    {
    }

    public void enableDebugger(EnableDebugger tag)
    {
    }

    public void doInitAction(DoInitAction tag)
    {
    }

    public void defineVideoStream(DefineVideoStream tag)
    {
    }

    public void videoFrame(VideoFrame tag)
    {
    }

    /**
     * Shares DefineFontInfo with defineFontInfo.
     */
    public void defineFontInfo2(DefineFontInfo tag)
    {
    }

    public void debugID(DebugID tag)
    {
    }

    /**
     * Same EnableDebugger type as enableDebugger.
     */
    public void enableDebugger2(EnableDebugger tag)
    {
    }

    public void scriptLimits(ScriptLimits tag)
    {
    }

    /**
     * Like jpegTables, soundStreamBlock and protect, gets only a GenericTag.
     */
    public void unknown(GenericTag tag)
    {
    }
}
