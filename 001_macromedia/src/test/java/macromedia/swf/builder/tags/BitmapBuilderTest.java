/*
 * Checks that the bitmap builders turn a JPEG file and a PNG file into one-frame sprites whose
 * first tag places a shape sized to the image and filled with the bitmap. The JPEG case checks
 * that the tag holds the file's bytes unchanged. The PNG case inflates the lossless data and
 * checks its length and first two pixels.
 */
package macromedia.swf.builder.tags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import macromedia.graphics.images.JPEGImage;
import macromedia.graphics.images.LosslessImage;
import macromedia.swf.TagValues;
import macromedia.swf.tags.DefineBits;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.types.FillStyle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BitmapBuilderTest
{
    /**
     * A new folder for each test to hold the written images.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Returns the bitmap fill of the shape placed by the sprite, after checking its size in twips. */
    private static FillStyle placedBitmap(DefineSprite sprite, String name, int width, int height)
    {
        assertEquals(name, sprite.name);
        assertEquals(1, sprite.framecount);
        // The sprite's first tag is taken as the PlaceObject; any other first tag fails the cast.
        DefineShape shape = (DefineShape) ((PlaceObject) sprite.tagList.tags.get(0)).ref;
        // Bounds are in twips at 20 per pixel, so a 30 by 20 image gives 600 by 400.
        assertEquals(width * 20, shape.bounds.getWidth());
        assertEquals(height * 20, shape.bounds.getHeight());
        return (FillStyle) shape.shapeWithStyle.fillstyles.get(0);
    }

    @Test
    public void jpegAndPngBecomeBitmapSpritesOfTheirSize() throws Exception
    {
        File jpeg = new File(tmp.getRoot(), "a.jpg");
        // A new RGB image, all black, saved as JPEG.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        DefineSprite sprite = DefineBitsBuilder.buildSprite("_a_jpg", new JPEGImage(jpeg));
        DefineBits bits = (DefineBits) placedBitmap(sprite, "_a_jpg", 30, 20).bitmap;
        assertEquals(TagValues.stagDefineBitsJPEG2, bits.code);
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), bits.data);

        BufferedImage argb = new BufferedImage(4, 5, BufferedImage.TYPE_INT_ARGB);
        // Only pixel (0,0) is set; the rest of a new ARGB image stays zero.
        argb.setRGB(0, 0, 0x80FF0000);
        File png = new File(tmp.getRoot(), "b.png");
        ImageIO.write(argb, "png", png);
        LosslessImage image = new LosslessImage(png);
        DefineBitsLossless lossless = (DefineBitsLossless) placedBitmap(
            DefineBitsLosslessBuilder.buildSprite("_b_png", image), "_b_png", 4, 5).bitmap;
        assertEquals(TagValues.stagDefineBitsLossless2, lossless.code);
        assertEquals(4, lossless.width);
        assertEquals(5, lossless.height);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(lossless.data));
        // Reads until -1 so the whole inflated stream is collected.
        for (int b; (b = in.read()) != -1;)
            pixels.write(b);
        byte[] p = pixels.toByteArray();
        // 4 by 5 pixels at 4 bytes each gives 80 bytes.
        assertEquals(4 * 5 * 4, p.length);
        // alpha first, colour premultiplied
        assertArrayEquals(new byte[]{ (byte) 0x80, (byte) 0x80, 0, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOf(p, 8));
    }
}
