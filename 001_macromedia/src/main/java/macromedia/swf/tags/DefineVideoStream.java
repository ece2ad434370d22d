/*
 * Holds a video stream's frame count, size, deblocking, smoothing and codec values, with no frame
 * data. Visiting passes it to defineVideoStream.
 */
package macromedia.swf.tags;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * A video stream whose frames come in VideoFrame tags.
 */
public class DefineVideoStream extends DefineTag
{
    public int numFrames;
    public int width;
    public int height;
    public int deblocking;
    public boolean smoothing;
    public int codecID;

    public DefineVideoStream()
    {
        super(TagValues.stagDefineVideoStream);
    }

    public void visit(TagHandler h)
    {
        h.defineVideoStream(this);
    }
}
