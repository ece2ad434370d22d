/*
 * Records Java2D drawing as SWF definitions and placements rather than pixels. Every primitive
 * ends in fill or image. Outlines are moved to device space, clipped, scaled to twips and defined
 * as a shape whose fill comes from the current paint and composite. Images become a lossless
 * bitmap plus a shape that shows it under a matrix. place then appends the shape and a
 * PlaceObject2 at the next depth. Copies from create share the tag list, depth counter and scratch
 * graphics, so whatever is drawn through any copy lands in one list in drawing order.
 */
package macromedia.graphics.g2d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

import macromedia.swf.TagValues;
import macromedia.swf.builder.tags.DefineBitsLosslessBuilder;
import macromedia.swf.builder.tags.DefineShapeBuilder;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.GradRecord;
import macromedia.swf.types.Matrix;
import macromedia.swf.types.TagList;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/**
 * A Graphics2D that records what is drawn as SWF tags: each fill, stroke or text becomes a
 * DefineShape3 (solid colour or gradient fill, with the transform and clip applied), each image a
 * lossless bitmap and a shape filled with it, and each of them is placed at the next depth with a
 * PlaceObject2. Strokes and text are recorded as the filled outlines they cover. Copies made with
 * <code>create()</code> record into the same tag list.
 */
public class SpriteGraphics2D extends AbstractGraphics2D
{
    /**
     * SWF coordinates are twips, twenty to a pixel, so a 10 pixel square becomes 200 twips wide.
     */
    private static final int TWIPS = 20;
    /** half the side of the square that SWF gradients are defined on, in twips */
    private static final double GRADIENT_SQUARE = 16384;

    private final TagList tags;
    /**
     * A one-element array, so that every copy made by create advances one shared depth counter.
     */
    private final int[] depth;
    /**
     * Graphics of a 1x1 ARGB image, used to answer device configuration and font metric queries.
     */
    private final Graphics2D scratch;

    public SpriteGraphics2D(int width, int height)
    {
        super(true);
        gc = new GraphicContext();
        // a vector target, which Batik paints as it paints for printing
        gc.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, RenderingHintsKeyExt.VALUE_TRANSCODING_PRINTING);
        tags = new TagList();
        depth = new int[1];
        scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    }

    private SpriteGraphics2D(SpriteGraphics2D g)
    {
        super(g);
        // Sharing these instead of making new ones keeps depths unique across all copies and keeps
        // their tags in one list.
        tags = g.tags;
        depth = g.depth;
        scratch = g.scratch;
    }

    /**
     * Returns the definitions drawn so far, each followed by the PlaceObject2 that shows it.
     */
    public TagList getTags()
    {
        return tags;
    }

    /**
     * Draws an image at the origin of the current transform, exporting its bitmap under the name.
     */
    public void drawNamedImage(Image img, String name)
    {
        image(toBufferedImage(img), gc.getTransform(), name);
    }

    public void fill(Shape s)
    {
        Shape device = gc.getTransform().createTransformedShape(s);
        Shape clip = gc.getClip();
        if (clip != null)
        {
            // The clip is held in user space, so both the outline and the clip are moved by the
            // current transform before they are intersected.
            Area area = new Area(device);
            area.intersect(new Area(gc.getTransform().createTransformedShape(clip)));
            // A fill that the clip hides entirely records nothing and uses no depth.
            if (area.isEmpty())
                return;
            device = area;
        }
        Shape twips = AffineTransform.getScaleInstance(TWIPS, TWIPS).createTransformedShape(device);
        // The outline is already in twips, so place gets no matrix.
        place(DefineShapeBuilder.build(twips, fillStyle(gc.getPaint())), null);
    }

    public void draw(Shape s)
    {
        // A stroke is recorded as the filled area it covers, painted with the current paint.
        fill(gc.getStroke().createStrokedShape(s));
    }

    public void drawString(String s, float x, float y)
    {
        // Text becomes its glyph outlines with the baseline at x, y, filled like any other shape.
        fill(getFont().createGlyphVector(getFontRenderContext(), s).getOutline(x, y));
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        TextLayout layout = new TextLayout(iterator, getFontRenderContext());
        fill(layout.getOutline(AffineTransform.getTranslateInstance(x, y)));
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        BufferedImage image = toBufferedImage(img);
        return drawImage(image, x, y, image.getWidth(), image.getHeight(), observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
    {
        BufferedImage image = toBufferedImage(img);
        AffineTransform t = new AffineTransform(gc.getTransform());
        t.translate(x, y);
        // The scale maps the bitmap onto the requested box: a 100 pixel wide image drawn 50 wide
        // scales by 0.5.
        t.scale(width / (double) image.getWidth(), height / (double) image.getHeight());
        image(image, t, null);
        return true;
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform)
    {
        BufferedImage image;
        if (img instanceof BufferedImage)
        {
            image = (BufferedImage) img;
        }
        else
        {
            // Other rendered images are copied into an ARGB image with their minimum x and y moved
            // to 0. The translate below moves them back.
            image = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            image.createGraphics().drawRenderedImage(img, AffineTransform.getTranslateInstance(-img.getMinX(), -img.getMinY()));
        }
        AffineTransform t = new AffineTransform(gc.getTransform());
        if (xform != null)
            t.concatenate(xform);
        t.translate(img.getMinX(), img.getMinY());
        image(image, t, null);
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform)
    {
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    public Graphics create()
    {
        return new SpriteGraphics2D(this);
    }

    public GraphicsConfiguration getDeviceConfiguration()
    {
        return scratch.getDeviceConfiguration();
    }

    public FontMetrics getFontMetrics(Font f)
    {
        return scratch.getFontMetrics(f);
    }

    public void setXORMode(Color c)
    {
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
    }

    public void dispose()
    {
    }

    private void image(BufferedImage image, AffineTransform t, String name)
    {
        int w = image.getWidth(), h = image.getHeight();
        // The bitmap is defined before the shape that fills with it, so the definition comes ahead
        // of the reference in the list.
        DefineBitsLossless bits = DefineBitsLosslessBuilder.build(image.getRGB(0, 0, w, h, null, 0, w), w, h);
        bits.name = name;
        tags.defineBitsLossless(bits);
        // Only the translation is converted to twips and the linear part is kept as is, so a 3.5
        // pixel offset becomes 70 twips.
        AffineTransform m = new AffineTransform(t.getScaleX(), t.getShearY(), t.getShearX(), t.getScaleY(),
                                                t.getTranslateX() * TWIPS, t.getTranslateY() * TWIPS);
        place(DefineShapeBuilder.buildBitmap(bits, w, h), matrix(m));
    }

    private void place(DefineShape shape, Matrix matrix)
    {
        tags.defineShape3(shape);
        PlaceObject place = new PlaceObject(TagValues.stagPlaceObject2);
        place.flags = 0x02;     // has a character
        place.ref = shape;
        // Pre-increment: the first object goes to depth 1 and each later one a step deeper, so
        // later drawing covers earlier drawing.
        place.depth = ++depth[0];
        place.setMatrix(matrix);
        tags.placeObject2(place);
    }

    /**
     * Returns the SWF fill of a paint: a solid colour, or a linear or radial gradient. The alpha of
     * an AlphaComposite is applied to the colours.
     */
    private FillStyle fillStyle(Paint paint)
    {
        // Only an AlphaComposite changes the colours, and its alpha multiplies each colour's own
        // alpha.
        float alpha = 1;
        Composite composite = gc.getComposite();
        if (composite instanceof AlphaComposite)
            alpha = ((AlphaComposite) composite).getAlpha();

        FillStyle fill = new FillStyle();
        if (paint instanceof MultipleGradientPaint)
        {
            MultipleGradientPaint gradient = (MultipleGradientPaint) paint;
            // Applied right to left, the matrix goes from the gradient square to paint space, then
            // through the paint transform, the current transform and finally to twips.
            AffineTransform t = AffineTransform.getScaleInstance(TWIPS, TWIPS);
            t.concatenate(gc.getTransform());
            t.concatenate(gradient.getTransform());
            if (paint instanceof LinearGradientPaint)
            {
                Point2D p0 = ((LinearGradientPaint) paint).getStartPoint();
                Point2D p1 = ((LinearGradientPaint) paint).getEndPoint();
                // SWF gradients span -16384 to 16384 on x, and this maps that span onto p0..p1.
                // For p0 = (0, 0) and p1 = (100, 0), dx is 100/32768 and the centre is 50, so
                // -16384 lands at 0 and 16384 lands at 100.
                double dx = (p1.getX() - p0.getX()) / (2 * GRADIENT_SQUARE);
                double dy = (p1.getY() - p0.getY()) / (2 * GRADIENT_SQUARE);
                t.concatenate(new AffineTransform(dx, dy, -dy, dx, (p0.getX() + p1.getX()) / 2, (p0.getY() + p1.getY()) / 2));
                // 0x10 is a linear gradient fill and 0x12 a radial one.
                fill.type = 0x10;
            }
            else
            {
                RadialGradientPaint radial = (RadialGradientPaint) paint;
                t.translate(radial.getCenterPoint().getX(), radial.getCenterPoint().getY());
                // Scaling by radius over 16384 puts the edge of the gradient square on the
                // circle's radius.
                t.scale(radial.getRadius() / GRADIENT_SQUARE, radial.getRadius() / GRADIENT_SQUARE);
                fill.type = 0x12;
            }
            fill.matrix = matrix(t);
            Color[] colors = gradient.getColors();
            float[] fractions = gradient.getFractions();
            // At most the first eight stops are kept.
            fill.gradient = new GradRecord[Math.min(colors.length, 8)];
            for (int i = 0; i < fill.gradient.length; i++)
            {
                fill.gradient[i] = new GradRecord();
                // Ratios run from 0 to 255: a fraction of 0.5 rounds to 128.
                fill.gradient[i].ratio = Math.round(fractions[i] * 255);
                fill.gradient[i].color = argb(colors[i], alpha);
            }
        }
        else
        {
            fill.type = 0x00;
            // A paint that is neither a gradient nor a Color falls back to the current colour.
            fill.color = argb(paint instanceof Color ? (Color) paint : gc.getColor(), alpha);
        }
        return fill;
    }

    private static int argb(Color color, float alpha)
    {
        // A colour alpha of 255 under a composite alpha of 0.5 rounds to 128.
        int a = Math.round(color.getAlpha() * alpha);
        return (a << 24) | (color.getRGB() & 0xFFFFFF);
    }

    private static Matrix matrix(AffineTransform t)
    {
        Matrix m = new Matrix();
        m.hasScale = true;
        // The values are 16.16 fixed point, so a scale of 1.0 becomes 65536. Scale is always
        // written, while rotate is written only when a shear is non-zero.
        m.scaleX = (int) Math.round(t.getScaleX() * 65536);
        m.scaleY = (int) Math.round(t.getScaleY() * 65536);
        m.hasRotate = t.getShearX() != 0 || t.getShearY() != 0;
        // rotateSkew0 takes getShearY and rotateSkew1 takes getShearX, the SWF order of the two
        // off-diagonal terms.
        m.rotateSkew0 = (int) Math.round(t.getShearY() * 65536);
        m.rotateSkew1 = (int) Math.round(t.getShearX() * 65536);
        // Translations are not scaled here, because callers pass them already in twips.
        m.translateX = (int) Math.round(t.getTranslateX());
        m.translateY = (int) Math.round(t.getTranslateY());
        return m;
    }

    private static BufferedImage toBufferedImage(Image img)
    {
        if (img instanceof BufferedImage)
            return (BufferedImage) img;
        // Asking for RGB over the whole image (-1 width and height) gives default ARGB ints ready
        // for setRGB.
        java.awt.image.PixelGrabber grabber = new java.awt.image.PixelGrabber(img, 0, 0, -1, -1, true);
        try
        {
            grabber.grabPixels();
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting for pixels is turned into an unchecked exception.
            throw new IllegalStateException("Interrupted while reading image");
        }
        int w = grabber.getWidth(), h = grabber.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
        return image;
    }
}
