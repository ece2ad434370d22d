package macromedia.swf.tags;

import java.util.Collections;
import java.util.Iterator;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * Removes a character from the display list (RemoveObject, or RemoveObject2
 * which names only the depth and leaves ref null).
 */
public class RemoveObject extends Tag
{
    public DefineTag ref;
    public int depth;

    public RemoveObject(int code)
    {
        super(code);
    }

    public Iterator getReferences()
    {
        // RemoveObject2 leaves ref null, so it reports only the base class references.
        return ref != null ? Collections.singletonList(ref).iterator() : super.getReferences();
    }

    public void visit(TagHandler h)
    {
        // Only stagRemoveObject goes to removeObject; every other code is handled as
        // RemoveObject2.
        if (code == TagValues.stagRemoveObject)
            h.removeObject(this);
        else
            h.removeObject2(this);
    }
}
