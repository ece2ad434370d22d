package macromedia.swf.tags;

import java.util.Collections;
import java.util.Iterator;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.CXForm;
import macromedia.swf.types.ClipActions;
import macromedia.swf.types.Matrix;

/**
 * Places or moves a character on the display list (PlaceObject and
 * PlaceObject2). The flags tell which fields a PlaceObject2 carries; the
 * setters keep them in step.
 */
public class PlaceObject extends Tag
{
    /** the PlaceObject2 flag byte: 0x80 clip actions, 0x40 clip depth, 0x20 name, 0x10 ratio, 0x08 cxform, 0x04 matrix, 0x02 character, 0x01 move */
    public int flags;
    public int depth;
    public DefineTag ref;
    public Matrix matrix;
    public CXForm colorTransform;
    public int ratio;
    public String name;
    public int clipDepth;
    public ClipActions clipActions;

    public PlaceObject(int code)
    {
        super(code);
    }

    /**
     * Only the flag is read; nothing in this class sets 0x02, so it does not follow ref on its
     * own.
     */
    public boolean hasCharID()
    {
        return (flags & 0x02) != 0;
    }

    public void setMatrix(Matrix matrix)
    {
        this.matrix = matrix;
        // Sets 0x04 with a matrix and clears it with null; assigning the field directly leaves the
        // flag as it was.
        flags = matrix != null ? flags | 0x04 : flags & ~0x04;
    }

    public void setCxform(CXForm cxform)
    {
        this.colorTransform = cxform;
        flags = cxform != null ? flags | 0x08 : flags & ~0x08;
    }

    public void setName(String name)
    {
        this.name = name;
        flags = name != null ? flags | 0x20 : flags & ~0x20;
    }

    public void setClipActions(ClipActions clipActions)
    {
        this.clipActions = clipActions;
        flags = clipActions != null ? flags | 0x80 : flags & ~0x80;
    }

    public Iterator getReferences()
    {
        // With no ref, this falls back to the base class references.
        return ref != null ? Collections.singletonList(ref).iterator() : super.getReferences();
    }

    public void visit(TagHandler h)
    {
        // Only stagPlaceObject goes to placeObject; every other code is handled as PlaceObject2.
        if (code == TagValues.stagPlaceObject)
            h.placeObject(this);
        else
            h.placeObject2(this);
    }
}
