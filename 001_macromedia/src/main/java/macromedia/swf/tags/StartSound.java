/*
 * Starts or stops a DefineSound with the options in soundInfo; getReferences reports that sound as
 * the tag's one dependency.
 */
package macromedia.swf.tags;

import java.util.Collections;
import java.util.Iterator;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.SoundInfo;

/**
 * Starts or stops an event sound.
 */
public class StartSound extends Tag
{
    /**
     * Both fields are set after construction; the constructor leaves them null.
     */
    public DefineSound sound;
    public SoundInfo soundInfo;

    public StartSound()
    {
        super(TagValues.stagStartSound);
    }

    public Iterator getReferences()
    {
        return Collections.singletonList(sound).iterator();
    }

    public void visit(TagHandler h)
    {
        h.startSound(this);
    }
}
