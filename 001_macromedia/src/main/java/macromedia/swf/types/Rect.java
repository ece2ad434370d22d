package macromedia.swf.types;

/**
 * A rectangle in twips.
 */
public class Rect
{
    public int xMin;
    public int xMax;
    public int yMin;
    public int yMax;

    public Rect()
    {
    }

    /**
     * A rectangle from 0,0 to width,height.
     */
    public Rect(int width, int height)
    {
        // xMin and yMin stay 0, so getWidth returns width, e.g. 11000 for 550 pixels.
        xMax = width;
        yMax = height;
    }

    public int getWidth()
    {
        return xMax - xMin;
    }

    public int getHeight()
    {
        return yMax - yMin;
    }
}
