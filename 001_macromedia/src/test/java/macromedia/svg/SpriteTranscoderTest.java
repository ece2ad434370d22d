/*
 * Transcodes a small SVG holding a rectangle, a translated path and a circle into SWF tags, wraps
 * them in a one-frame movie, encodes and decodes it, and checks each shape's bounds, fill colour
 * and placement. The expected bounds are the SVG coordinates times 20, in twips.
 */
package macromedia.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;

import macromedia.swf.Header;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagEncoder;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.CurvedEdgeRecord;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.Rect;
import macromedia.swf.types.TagList;

import org.apache.batik.transcoder.TranscoderInput;
import org.junit.Test;

public class SpriteTranscoderTest
{
    @Test
    public void rectanglePathAndCircleBecomePlacedShapesOfTheirBounds() throws Exception
    {
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='80'>"
            + "<rect x='10' y='20' width='30' height='40' fill='#ff0000'/>"
            + "<g transform='translate(5,0)'><path d='M45 10 L85 10 L65 50 z' fill='blue' fill-opacity='0.5'/></g>"
            + "<circle cx='50' cy='60' r='10' fill='lime'/></svg>";
        TranscoderInput input = new TranscoderInput(new StringReader(svg));
        input.setURI("file:/test.svg");
        SpriteTranscoder transcoder = new SpriteTranscoder();
        transcoder.transcode(input, null);

        // encoded and decoded again, as a movie of one frame
        TagEncoder encoder = new TagEncoder();
        Header header = new Header();
        header.version = 7;
        // 2000 by 1600 twips is the SVG's 100 by 80 units times 20.
        header.size = new Rect(2000, 1600);
        header.rate = 12;
        encoder.header(header);
        transcoder.getTags().visitTags(encoder);
        encoder.finish();
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        encoder.writeTo(swf);
        TagList decoded = new TagList();
        new TagDecoder(new ByteArrayInputStream(swf.toByteArray())).parse(decoded);

        List tags = decoded.tags;
        assertEquals(7, tags.size());
        // Rectangle: x from 10 to 40 and y from 20 to 60, times 20, give 200, 400, 800, 1200,
        // filled opaque red.
        assertShape(tags, 0, 200, 400, 800, 1200, 0xFFFF0000);
        // Path: x 45–85 moved right by 5 gives 50–90 and y spans 10–50, so the bounds are 1000,
        // 200, 1800, 1000; fill-opacity 0.5 gives alpha 0x80.
        assertShape(tags, 2, 1000, 200, 1800, 1000, 0x800000FF);
        // Circle: centre (50, 60) with radius 10 spans x 40–60 and y 50–70, which gives 800, 1000,
        // 1200, 1400, filled with lime 0xFF00FF00.
        DefineShape circle = assertShape(tags, 4, 800, 1000, 1200, 1400, 0xFF00FF00);
        assertTrue(circle.shapeWithStyle.shapeRecords.get(1) instanceof CurvedEdgeRecord);
        // Seven tags: three shape-and-place pairs, then ShowFrame.
        assertTrue(tags.get(6) instanceof ShowFrame);
    }

    /**
     * Expects the PlaceObject right after the shape to refer to that same shape object, at depth
     * index/2 + 1, so the shapes at 0, 2 and 4 sit at depths 1, 2 and 3.
     */
    private static DefineShape assertShape(List tags, int index, int xMin, int yMin, int xMax, int yMax, int argb)
    {
        DefineShape shape = (DefineShape) tags.get(index);
        Rect b = shape.bounds;
        assertEquals(xMin + "," + yMin + "," + xMax + "," + yMax, b.xMin + "," + b.yMin + "," + b.xMax + "," + b.yMax);
        assertEquals(argb, ((FillStyle) shape.shapeWithStyle.fillstyles.get(0)).color);
        PlaceObject place = (PlaceObject) tags.get(index + 1);
        assertTrue(shape == place.ref);
        assertEquals(index / 2 + 1, place.depth);
        return shape;
    }
}
