package macromedia.swf.types;

/**
 * A transformation matrix; scales and rotation terms are 16.16 fixed point,
 * translations are in twips.
 */
public class Matrix
{
    public boolean hasScale;
    /**
     * In 16.16 fixed point 65536 is 1.0, so 32768 halves the size.
     */
    public int scaleX;
    public int scaleY;
    public boolean hasRotate;
    public int rotateSkew0;
    public int rotateSkew1;
    public int translateX;
    public int translateY;
}
