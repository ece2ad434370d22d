/*
 * Converts java.awt outlines into SWF shape records with whole-twip deltas, and builds
 * DefineShape3 tags from those records. records walks a PathIterator and keeps the rounded current
 * point, so each edge's delta starts where the previous rounded edge ended and rounding errors do
 * not add up. Cubic segments become four quadratic edges. build joins the records with rounded-out
 * bounds and a single fill style, and buildBitmap hands it a bitmap-filled rectangle. FontBuilder
 * calls records and bounds directly for glyph outlines.
 */
package macromedia.swf.builder.tags;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import macromedia.swf.TagValues;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.types.CurvedEdgeRecord;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.Matrix;
import macromedia.swf.types.Rect;
import macromedia.swf.types.ShapeWithStyle;
import macromedia.swf.types.StraightEdgeRecord;
import macromedia.swf.types.StyleChangeRecord;

/**
 * Makes DefineShape3 tags of filled outlines, whose coordinates are in twips.
 */
public class DefineShapeBuilder
{
    /** twips per pixel */
    private static final int TWIPS = 20;

    private DefineShapeBuilder()
    {
    }

    /**
     * Returns a shape of the outline, in twips, filled with the fill style.
     */
    public static DefineShape build(Shape outline, FillStyle fill)
    {
        DefineShape tag = new DefineShape(TagValues.stagDefineShape3);
        tag.bounds = bounds(outline.getBounds2D());
        tag.shapeWithStyle = new ShapeWithStyle();
        tag.shapeWithStyle.fillstyles.add(fill);
        tag.shapeWithStyle.shapeRecords = records(outline.getPathIterator(null));
        return tag;
    }

    /**
     * Returns a rectangle of the size of a bitmap, at (0, 0), filled with the bitmap at one pixel
     * a pixel.
     */
    public static DefineShape buildBitmap(DefineTag bitmap, int width, int height)
    {
        FillStyle fill = new FillStyle();
        fill.type = 0x41;   // clipped bitmap
        fill.bitmap = bitmap;
        fill.matrix = new Matrix();
        fill.matrix.hasScale = true;
        // SWF matrix scales are 16.16 fixed point, so TWIPS << 16 is a factor of 20, which
        // stretches each bitmap pixel over the 20 twips of one screen pixel.
        fill.matrix.scaleX = TWIPS << 16;
        fill.matrix.scaleY = TWIPS << 16;
        // The rectangle is in twips, so a 10 by 5 bitmap gives 200 by 100.
        return build(new Rectangle2D.Double(0, 0, width * TWIPS, height * TWIPS), fill);
    }

    /**
     * Rounds outward so the integer rectangle contains r: minimums are floored and maximums
     * ceiled, so x from 0.5 to 10.2 becomes 0 to 11.
     */
    static Rect bounds(Rectangle2D r)
    {
        Rect rect = new Rect();
        rect.xMin = (int) Math.floor(r.getMinX());
        rect.yMin = (int) Math.floor(r.getMinY());
        rect.xMax = (int) Math.ceil(r.getMaxX());
        rect.yMax = (int) Math.ceil(r.getMaxY());
        return rect;
    }

    /**
     * Returns the shape records of a path, with fill style 1 on the left of its edges. Cubic
     * curves are split into quadratic ones.
     */
    static List records(PathIterator path)
    {
        List records = new ArrayList();
        double[] c = new double[6];
        int x = 0, y = 0;             // current point, in whole twips
        double startX = 0, startY = 0;
        double lastX = 0, lastY = 0;
        for (; !path.isDone(); path.next())
        {
            switch (path.currentSegment(c))
            {
                case PathIterator.SEG_MOVETO:
                    StyleChangeRecord move = new StyleChangeRecord();
                    // Only the first record of the list selects the fill. Later moves in the same
                    // path carry no fill change, so that fill stays in effect.
                    if (records.isEmpty())
                    {
                        move.stateFillStyle0 = true;
                        move.fillstyle0 = 1;
                    }
                    move.stateMoveTo = true;
                    // SWF move deltas are measured from the shape origin, not from the current
                    // point, so the rounded target itself is stored and also becomes the current
                    // point.
                    move.moveDeltaX = x = (int) Math.round(c[0]);
                    move.moveDeltaY = y = (int) Math.round(c[1]);
                    // startX and startY keep the unrounded start of the subpath for SEG_CLOSE.
                    // lastX and lastY keep the unrounded end of the last segment, which cubic
                    // splitting uses as its first point.
                    startX = lastX = c[0];
                    startY = lastY = c[1];
                    records.add(move);
                    break;
                case PathIterator.SEG_LINETO:
                    lastX = c[0];
                    lastY = c[1];
                    // Java evaluates arguments left to right, so the old x and y are passed before
                    // being reassigned to the rounded end point.
                    line(records, x, y, x = (int) Math.round(c[0]), y = (int) Math.round(c[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    curve(records, x, y, c[0], c[1], x = (int) Math.round(c[2]), y = (int) Math.round(c[3]));
                    lastX = c[2];
                    lastY = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    // four quadratic pieces, each with the control point that best matches its piece
                    double x0 = lastX, y0 = lastY;
                    // Each piece covers a quarter of t. A quadratic from P0 to P2 whose middle is
                    // M has its control point at 2M - (P0 + P2) / 2, so each piece passes through
                    // the cubic's point at the middle of its span.
                    for (int i = 1; i <= 4; i++)
                    {
                        double t0 = (i - 1) / 4.0, t1 = i / 4.0;
                        double ex = cubic(lastX, c[0], c[2], c[4], t1), ey = cubic(lastY, c[1], c[3], c[5], t1);
                        double mx = cubic(lastX, c[0], c[2], c[4], (t0 + t1) / 2), my = cubic(lastY, c[1], c[3], c[5], (t0 + t1) / 2);
                        curve(records, x, y, 2 * mx - (x0 + ex) / 2, 2 * my - (y0 + ey) / 2,
                              x = (int) Math.round(ex), y = (int) Math.round(ey));
                        // The next piece starts from this piece's unrounded end, while x and y
                        // hold its rounded end.
                        x0 = ex;
                        y0 = ey;
                    }
                    lastX = c[4];
                    lastY = c[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    // Closes back to the rounded start of the subpath; line writes nothing when
                    // the last segment already ended there.
                    line(records, x, y, x = (int) Math.round(startX), y = (int) Math.round(startY));
                    lastX = startX;
                    lastY = startY;
                    break;
            }
        }
        return records;
    }

    /**
     * Cubic Bezier coordinate at t in Bernstein form: t = 0 gives p0, t = 1 gives p3, and t = 0.5
     * gives (p0 + 3p1 + 3p2 + p3) / 8.
     */
    private static double cubic(double p0, double p1, double p2, double p3, double t)
    {
        double u = 1 - t;
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
    }

    private static void line(List records, int x0, int y0, int x1, int y1)
    {
        // Zero-length edges are dropped, as when a segment under half a twip long rounds both ends
        // to the same point.
        if (x0 != x1 || y0 != y1)
        {
            StraightEdgeRecord edge = new StraightEdgeRecord();
            edge.deltaX = x1 - x0;
            edge.deltaY = y1 - y0;
            records.add(edge);
        }
    }

    private static void curve(List records, int x0, int y0, double cx, double cy, int x1, int y1)
    {
        int controlX = (int) Math.round(cx), controlY = (int) Math.round(cy);
        // If the control point rounds onto either end, the curve is written as a straight edge,
        // and that edge is nothing at all when the ends coincide.
        if ((controlX == x0 && controlY == y0) || (controlX == x1 && controlY == y1))
        {
            line(records, x0, y0, x1, y1);
        }
        else
        {
            CurvedEdgeRecord edge = new CurvedEdgeRecord();
            edge.controlDeltaX = controlX - x0;
            edge.controlDeltaY = controlY - y0;
            // Anchor deltas are measured from the control point, not from the start: start (0,0),
            // control (10,5) and end (20,0) give a control delta of (10,5) and an anchor delta of
            // (10,-5).
            edge.anchorDeltaX = x1 - controlX;
            edge.anchorDeltaY = y1 - controlY;
            records.add(edge);
        }
    }
}
