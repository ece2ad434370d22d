/*
 * Holds the start and end bounds, edges and paired fill and line styles of a morph shape. Its
 * references are the bitmaps its fill styles name, each listed once.
 */
package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.MorphFillStyle;
import macromedia.swf.types.MorphLineStyle;
import macromedia.swf.types.Rect;
import macromedia.swf.types.Shape;

/**
 * A shape that morphs from its start edges to its end edges.
 */
public class DefineMorphShape extends DefineTag
{
    public Rect startBounds;
    public Rect endBounds;
    public MorphFillStyle[] fillStyles;
    public MorphLineStyle[] lineStyles;
    public Shape startEdges;
    public Shape endEdges;

    public DefineMorphShape()
    {
        super(TagValues.stagDefineMorphShape);
    }

    public Iterator getReferences()
    {
        List refs = new ArrayList();
        // Only fill styles are searched for bitmaps, not line styles or edges. addRef drops nulls
        // and repeats, so two fills of the same bitmap yield one reference.
        for (int i = 0; i < fillStyles.length; i++)
        {
            if (fillStyles[i].hasBitmapId())
                addRef(refs, fillStyles[i].bitmap);
        }
        return refs.iterator();
    }

    public void visit(TagHandler h)
    {
        h.defineMorphShape(this);
    }
}
