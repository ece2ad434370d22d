package macromedia.swf.types;

/**
 * One color stop of a gradient.
 */
public class GradRecord
{
    /**
     * Position of this stop along the gradient; color as in FillStyle.
     */
    public int ratio;
    public int color;
}
