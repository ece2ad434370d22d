package macromedia.swf.types;

import macromedia.swf.tags.DefineTag;

/**
 * A fill: solid (type 0x00), linear or radial gradient (0x10, 0x12), or a
 * repeating or clipped bitmap (0x40 to 0x43). Colors are 0xRRGGBB, or
 * 0xAARRGGBB where the format has alpha.
 */
public class FillStyle
{
    public int type;
    public int color;
    public Matrix matrix;
    public GradRecord[] gradient;
    public DefineTag bitmap;

    public boolean hasBitmapId()
    {
        // Only types 0x40 through 0x43 count as bitmap fills; 0x44 and up give false.
        return type >= 0x40 && type <= 0x43;
    }
}
