package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * The format of a frame's streaming sound (SoundStreamHead or
 * SoundStreamHead2).
 */
public class SoundStreamHead extends Tag
{
    public int playbackRate;
    public int playbackSize;
    public int playbackType;
    public int compression;
    public int streamRate;
    public int streamSize;
    public int streamType;
    public int streamSampleCount;
    /** for MP3 streams (compression 2) only */
    public int latencySeek;

    /**
     * The code tells SoundStreamHead from SoundStreamHead2; the fields are the same for both.
     */
    public SoundStreamHead(int code)
    {
        super(code);
    }

    public void visit(TagHandler h)
    {
        // Every code other than stagSoundStreamHead goes to soundStreamHead2.
        if (code == TagValues.stagSoundStreamHead)
            h.soundStreamHead(this);
        else
            h.soundStreamHead2(this);
    }
}
