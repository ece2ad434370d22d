/*
 * Holds static text: its bounds, a transform and a list of text records, whose fonts are its
 * references.
 */
package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.Matrix;
import macromedia.swf.types.Rect;
import macromedia.swf.types.TextRecord;

/**
 * Static text (DefineText, or DefineText2 with alpha colors).
 */
public class DefineText extends DefineTag
{
    public Rect bounds;
    public Matrix matrix;
    /** the TextRecords */
    public List records = new ArrayList();

    public DefineText(int code)
    {
        super(code);
    }

    /**
     * The fonts of its records.
     */
    public Iterator getReferences()
    {
        List refs = new ArrayList();
        // Each element of records must be a TextRecord, since each one is cast here.
        for (Iterator i = records.iterator(); i.hasNext();)
        {
            TextRecord r = (TextRecord) i.next();
            // Only records that name a font contribute one. A font shared by several records is
            // listed once, at its first use.
            if (r.hasFont())
                addRef(refs, r.font);
        }
        return refs.iterator();
    }

    public void visit(TagHandler h)
    {
        // Any other code is handled as DefineText2.
        if (code == TagValues.stagDefineText)
            h.defineText(this);
        else
            h.defineText2(this);
    }
}
