/*
 * Holds an event sound's format, rate, size, type, sample count and raw data as public fields.
 * Visiting passes it to defineSound.
 */
package macromedia.swf.tags;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * An event sound.
 */
public class DefineSound extends DefineTag
{
    public int format;
    public int rate;
    public int size;
    public int type;
    public long sampleCount;
    public byte[] data;

    public DefineSound()
    {
        super(TagValues.stagDefineSound);
    }

    public void visit(TagHandler h)
    {
        h.defineSound(this);
    }
}
