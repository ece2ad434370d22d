package macromedia.swf.types;

/**
 * A straight edge.
 */
public class StraightEdgeRecord extends ShapeRecord
{
    /**
     * Relative to the pen; a zero delta leaves that axis unchanged.
     */
    public int deltaX;
    public int deltaY;
}
