/*
 * One frame of video data for a DefineVideoStream; getReferences names that stream as the frame's
 * one dependency.
 */
package macromedia.swf.tags;

import java.util.Collections;
import java.util.Iterator;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * One frame of a video stream.
 */
public class VideoFrame extends Tag
{
    public DefineVideoStream stream;
    /**
     * Position of this frame within its stream.
     */
    public int frameNum;
    public byte[] videoData;

    public VideoFrame()
    {
        super(TagValues.stagVideoFrame);
    }

    public Iterator getReferences()
    {
        return Collections.singletonList(stream).iterator();
    }

    public void visit(TagHandler h)
    {
        h.videoFrame(this);
    }
}
