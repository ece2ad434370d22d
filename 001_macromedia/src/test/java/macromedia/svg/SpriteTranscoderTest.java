package macromedia.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.util.List;

import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.Rect;

import org.apache.batik.transcoder.TranscoderInput;
import org.junit.Test;

public class SpriteTranscoderTest
{
    @Test
    public void rectangleAndPathBecomePlacedShapesOfTheirBounds() throws Exception
    {
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='80'>"
            + "<rect x='10' y='20' width='30' height='40' fill='#ff0000'/>"
            + "<g transform='translate(5,0)'><path d='M45 10 L85 10 L65 50 z' fill='blue' fill-opacity='0.5'/></g></svg>";
        TranscoderInput input = new TranscoderInput(new StringReader(svg));
        input.setURI("file:/test.svg");
        SpriteTranscoder transcoder = new SpriteTranscoder();
        transcoder.transcode(input, null);

        List tags = transcoder.getTags().tags;
        assertEquals(4, tags.size());
        assertShape(tags, 0, 200, 400, 800, 1200, 0xFFFF0000);
        assertShape(tags, 2, 1000, 200, 1800, 1000, 0x800000FF);
    }

    private static void assertShape(List tags, int index, int xMin, int yMin, int xMax, int yMax, int argb)
    {
        DefineShape shape = (DefineShape) tags.get(index);
        Rect b = shape.bounds;
        assertEquals(xMin + "," + yMin + "," + xMax + "," + yMax, b.xMin + "," + b.yMin + "," + b.xMax + "," + b.yMax);
        assertEquals(argb, ((FillStyle) shape.shapeWithStyle.fillstyles.get(0)).color);
        PlaceObject place = (PlaceObject) tags.get(index + 1);
        assertSame(shape, place.ref);
        assertEquals(index / 2 + 1, place.depth);
    }
}
