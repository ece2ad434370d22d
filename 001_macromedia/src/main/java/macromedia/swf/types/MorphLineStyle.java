package macromedia.swf.types;

/**
 * A line of a morph shape.
 */
public class MorphLineStyle
{
    /**
     * Each value runs from its start to its end across the morph.
     */
    public int startWidth;
    public int endWidth;
    public int startColor;
    public int endColor;
}
