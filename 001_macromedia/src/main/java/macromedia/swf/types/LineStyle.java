package macromedia.swf.types;

/**
 * A line's width in twips and its color.
 */
public class LineStyle
{
    /**
     * In twips, so a width of 20 is one pixel.
     */
    public int width;
    public int color;
}
