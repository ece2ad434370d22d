package macromedia.swf.types;

import java.util.ArrayList;

/**
 * Moves the pen, picks styles by index (1-based, 0 for none) or brings in
 * new styles. The state flags tell which of these it does.
 */
public class StyleChangeRecord extends ShapeRecord
{
    public boolean stateNewStyles;
    public boolean stateLineStyle;
    public boolean stateFillStyle1;
    public boolean stateFillStyle0;
    public boolean stateMoveTo;
    public int moveDeltaX;
    public int moveDeltaY;
    /**
     * 1-based into the styles in force: 1 picks the first style, 0 picks none.
     */
    public int fillstyle0;
    public int fillstyle1;
    public int linestyle;
    /** the new FillStyles */
    public ArrayList fillstyles = new ArrayList();
    /** the new LineStyles */
    public ArrayList linestyles = new ArrayList();
}
