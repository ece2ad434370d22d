package macromedia.swf.builder.tags;

import macromedia.graphics.images.JPEGImage;
import macromedia.swf.TagValues;
import macromedia.swf.tags.DefineBits;
import macromedia.swf.tags.DefineSprite;

/**
 * Makes a sprite that shows a JPEG image: a DefineBitsJPEG2 of the image, a rectangle of its size
 * filled with it, and a one-frame sprite placing the rectangle.
 */
public class DefineBitsBuilder
{
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private DefineBitsBuilder()
    {
    }

    public static DefineSprite buildSprite(String name, JPEGImage image)
    {
        DefineBits bits = new DefineBits(TagValues.stagDefineBitsJPEG2);
        bits.data = image.getData();
        // The image's width and height size the rectangle, so the bitmap fills it exactly. The
        // rectangle then goes into a one-frame sprite.
        return DefineBitsLosslessBuilder.sprite(name, DefineShapeBuilder.buildBitmap(bits, image.getWidth(), image.getHeight()));
    }
}
