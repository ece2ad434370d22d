/*
 * Turns an array of ARGB pixels into a zlib-compressed lossless bitmap tag, then wraps it in a
 * one-frame sprite. buildSprite calls build, then DefineShapeBuilder.buildBitmap for a rectangle
 * filled with that bitmap, then sprite to place the rectangle.
 */
package macromedia.swf.builder.tags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import macromedia.graphics.images.LosslessImage;
import macromedia.swf.TagValues;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.tags.ShowFrame;

/**
 * Makes lossless bitmaps of ARGB pixels (DefineBitsLossless, or DefineBitsLossless2 when a pixel
 * is not opaque), and sprites that show them.
 */
public class DefineBitsLosslessBuilder
{
    private DefineBitsLosslessBuilder()
    {
    }

    public static DefineSprite buildSprite(String name, LosslessImage image)
    {
        // The image's width and height serve both the bitmap and its rectangle, so the pixel array
        // is expected to hold width times height entries, row by row.
        DefineBitsLossless bits = build(image.getPixels(), image.getWidth(), image.getHeight());
        return sprite(name, DefineShapeBuilder.buildBitmap(bits, image.getWidth(), image.getHeight()));
    }

    /**
     * Returns a 32-bit bitmap of the pixels, given row by row as non-premultiplied ARGB.
     */
    public static DefineBitsLossless build(int[] pixels, int width, int height)
    {
        boolean alpha = false;
        // The scan stops at the first pixel whose top byte is not 0xFF, and that one pixel
        // switches the whole image to the alpha tag; an empty array leaves alpha false.
        for (int i = 0; i < pixels.length && !alpha; i++)
            alpha = (pixels[i] >>> 24) != 0xFF;

        DefineBitsLossless bits = new DefineBitsLossless(alpha ? TagValues.stagDefineBitsLossless2
                                                               : TagValues.stagDefineBitsLossless);
        // Each pixel below is written as four bytes: an alpha byte, then red, green and blue.
        bits.format = 5;
        bits.width = width;
        bits.height = height;
        // The initial capacity is the uncompressed size of four bytes per pixel.
        ByteArrayOutputStream out = new ByteArrayOutputStream(pixels.length * 4);
        DeflaterOutputStream zip = new DeflaterOutputStream(out);
        try
        {
            for (int i = 0; i < pixels.length; i++)
            {
                // Without alpha the first byte is written as 0 and colours pass through unchanged,
                // because premultiply ignores a when alpha is false.
                int a = alpha ? pixels[i] >>> 24 : 0;
                zip.write(a);
                // Lossless2 wants colours premultiplied by alpha
                zip.write(premultiply((pixels[i] >> 16) & 0xFF, a, alpha));
                zip.write(premultiply((pixels[i] >> 8) & 0xFF, a, alpha));
                zip.write(premultiply(pixels[i] & 0xFF, a, alpha));
            }
            // close finishes the deflate stream; without it the last compressed bytes would never
            // reach out.
            zip.close();
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked with only its message kept.
            throw new IllegalStateException(e.getMessage());
        }
        bits.data = out.toByteArray();
        return bits;
    }

    /**
     * Scales a channel by a/255, rounded: c = 200 and a = 128 give (25600 + 127) / 255 = 100. a =
     * 0 turns any colour to 0, and a = 255 leaves it unchanged.
     */
    private static int premultiply(int c, int a, boolean alpha)
    {
        return alpha ? (c * a + 127) / 255 : c;
    }

    /**
     * Returns a one-frame sprite that places the shape.
     */
    static DefineSprite sprite(String name, DefineShape shape)
    {
        // The shape goes at depth 1 of the sprite's only frame, and the sprite's tag list holds
        // just this placement and the ShowFrame.
        PlaceObject place = new PlaceObject(TagValues.stagPlaceObject2);
        place.flags = 0x02;     // has a character
        place.ref = shape;
        place.depth = 1;
        DefineSprite sprite = new DefineSprite(name);
        sprite.tagList.placeObject2(place);
        sprite.tagList.showFrame(new ShowFrame());
        // This count must match the single ShowFrame added just above.
        sprite.framecount = 1;
        return sprite;
    }
}
