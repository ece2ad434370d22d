/*
 * A curved shape edge whose control and anchor points are relative deltas.
 */
package macromedia.swf.types;

/**
 * A quadratic Bezier edge.
 */
public class CurvedEdgeRecord extends ShapeRecord
{
    public int controlDeltaX;
    public int controlDeltaY;
    public int anchorDeltaX;
    public int anchorDeltaY;
}
