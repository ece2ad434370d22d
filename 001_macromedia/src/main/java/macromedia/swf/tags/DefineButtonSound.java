package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.SoundInfo;

/**
 * The sounds a button plays on its four transitions: over up to idle, idle
 * to over up, over up to over down, over down to over up. A null sound means
 * none.
 */
public class DefineButtonSound extends Tag
{
    /**
     * The button whose transitions play these sounds.
     */
    public DefineButton button;
    public DefineSound sound0, sound1, sound2, sound3;
    public SoundInfo info0, info1, info2, info3;

    public DefineButtonSound()
    {
        super(TagValues.stagDefineButtonSound);
    }

    /**
     * The sounds in order 0 to 3, each listed once. Null sounds are left out.
     */
    public Iterator getReferences()
    {
        List refs = new ArrayList();
        DefineTag.addRef(refs, sound0);
        DefineTag.addRef(refs, sound1);
        DefineTag.addRef(refs, sound2);
        DefineTag.addRef(refs, sound3);
        return refs.iterator();
    }

    public void visit(TagHandler h)
    {
        h.defineButtonSound(this);
    }
}
