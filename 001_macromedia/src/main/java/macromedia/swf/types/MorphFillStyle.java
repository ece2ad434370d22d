package macromedia.swf.types;

import macromedia.swf.tags.DefineTag;

/**
 * A fill of a morph shape, with a start and an end for each value; the
 * types are those of FillStyle. The two gradients have the same length.
 */
public class MorphFillStyle
{
    public int type;
    public int startColor;
    public int endColor;
    public Matrix startMatrix;
    public Matrix endMatrix;
    public GradRecord[] startGradient;
    public GradRecord[] endGradient;
    public DefineTag bitmap;

    public boolean hasBitmapId()
    {
        // Same bitmap range as FillStyle; the one bitmap serves both start and end.
        return type >= 0x40 && type <= 0x43;
    }
}
