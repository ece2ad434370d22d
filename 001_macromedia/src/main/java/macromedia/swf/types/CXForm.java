package macromedia.swf.types;

/**
 * A color transform; multiply terms are 8.8 fixed point. The alpha terms
 * are written only where the format has them.
 */
public class CXForm
{
    public boolean hasAdd;
    public boolean hasMult;
    /**
     * In 8.8 fixed point 256 is 1.0, so 128 halves a channel.
     */
    public int redMultTerm;
    public int greenMultTerm;
    public int blueMultTerm;
    public int alphaMultTerm;
    public int redAddTerm;
    public int greenAddTerm;
    public int blueAddTerm;
    public int alphaAddTerm;
}
