package macromedia.swf.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Shape records without styles of their own, as in glyphs and morph shapes.
 */
public class Shape
{
    /** the ShapeRecords, without the end record */
    public List shapeRecords = new ArrayList();
}
