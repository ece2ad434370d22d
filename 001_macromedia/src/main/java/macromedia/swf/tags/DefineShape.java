/*
 * Holds a shape's bounds and styled records, and lists the bitmap characters its fills need.
 * getReferences reads the initial fill styles first, then the fill list of each style change
 * record that brings in new styles. visit picks the handler method from the tag code.
 */
package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.Rect;
import macromedia.swf.types.ShapeWithStyle;
import macromedia.swf.types.StyleChangeRecord;

/**
 * A shape (DefineShape, DefineShape2 or DefineShape3).
 */
public class DefineShape extends DefineTag
{
    public Rect bounds;
    public ShapeWithStyle shapeWithStyle;

    public DefineShape(int code)
    {
        super(code);
    }

    /**
     * The bitmaps its fills use.
     */
    public Iterator getReferences()
    {
        List refs = new ArrayList();
        addBitmaps(refs, shapeWithStyle.fillstyles);
        for (Iterator i = shapeWithStyle.shapeRecords.iterator(); i.hasNext();)
        {
            Object r = i.next();
            // Records that start a new style set carry their own fill list, and bitmaps there
            // would be missed if only the initial styles were read.
            if (r instanceof StyleChangeRecord && ((StyleChangeRecord) r).stateNewStyles)
                addBitmaps(refs, ((StyleChangeRecord) r).fillstyles);
        }
        return refs.iterator();
    }

    private static void addBitmaps(List refs, List fillstyles)
    {
        for (Iterator i = fillstyles.iterator(); i.hasNext();)
        {
            FillStyle fs = (FillStyle) i.next();
            // Fills for which hasBitmapId is false are skipped. addRef keeps each bitmap only at
            // its first use, so the order follows first use.
            if (fs.hasBitmapId())
                addRef(refs, fs.bitmap);
        }
    }

    public void visit(TagHandler h)
    {
        // Any code other than DefineShape or DefineShape2 goes to defineShape3.
        if (code == TagValues.stagDefineShape)
            h.defineShape(this);
        else if (code == TagValues.stagDefineShape2)
            h.defineShape2(this);
        else
            h.defineShape3(this);
    }
}
