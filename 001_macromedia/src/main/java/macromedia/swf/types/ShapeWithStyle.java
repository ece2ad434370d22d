package macromedia.swf.types;

import java.util.ArrayList;

/**
 * Shape records with the fill and line styles they start with.
 */
public class ShapeWithStyle extends Shape
{
    /** the FillStyles */
    public ArrayList fillstyles = new ArrayList();
    /** the LineStyles */
    public ArrayList linestyles = new ArrayList();
}
