package flex.compiler.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.compiler.ImageVisitor;
import flex.tools.SwfTranscoder;
import flex.tools.SwfxPrinter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.imageio.ImageIO;

import macromedia.swf.Action;
import macromedia.swf.ActionFactory;
import macromedia.swf.Header;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagEncoder;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.Push;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The movie tools run from their main on files made here: the optimizer, and the
 * image and SVG converters that write movies through MovieEncoder.
 */
public class MovieOptimizerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String decode(File swf) throws Exception
    {
        StringWriter s = new StringWriter();
        FileInputStream in = new FileInputStream(swf);
        new TagDecoder(in).parse(new SwfxPrinter(new PrintWriter(s, true)));
        in.close();
        return s.toString();
    }

    private static DoAction trace(String text, boolean pushPop)
    {
        ActionList list = new ActionList();
        ConstantPool pool = new ConstantPool();
        pool.pool = new String[] {text};
        list.append(pool);
        list.append(ActionFactory.createPushCpool(0));
        list.append(new Action(0x26));
        if (pushPop)
        {
            list.append(new Push(new Double(1)));
            list.append(new Action(0x17));
        }
        return new DoAction(list);
    }

    /**
     * The DoActions of a frame become one with one constant pool, and a value pushed and
     * popped at once is dropped.
     */
    @Test
    public void mergesDoActions() throws Exception
    {
        TagEncoder e = new TagEncoder();
        Header h = new Header();
        h.version = 7;
        h.rate = 12;
        h.size = new Rect(200, 200);
        e.header(h);
        trace("hello", false).visit(e);
        trace("world", true).visit(e);
        new ShowFrame().visit(e);
        e.finish();
        File swf = new File(tmp.getRoot(), "m.swf");
        FileOutputStream out = new FileOutputStream(swf);
        e.writeTo(out);
        out.close();

        MovieOptimizer.main(new String[] {swf.getPath()});
        String optimized = decode(new File(swf.getPath() + ".swf"));
        assertEquals(optimized, optimized.indexOf("<DoAction>"), optimized.lastIndexOf("<DoAction>"));
        assertTrue(optimized, optimized.indexOf("ConstantPool 'hello', 'world'") > 0);
        assertTrue(optimized, optimized.indexOf("Push 1") < 0);
        assertTrue(optimized, optimized.indexOf("<ShowFrame/>") > 0);
    }

    @Test
    public void convertsImageAndSvg() throws Exception
    {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        File png = new File(tmp.getRoot(), "pic.png");
        ImageIO.write(image, "png", png);
        File swf = new File(tmp.getRoot(), "pic.swf");
        ImageVisitor.main(new String[] {png.getPath(), swf.getPath()});
        String movie = decode(swf);
        assertTrue(movie, movie.indexOf("size='80x60'") > 0);
        assertTrue(movie, movie.indexOf("<DefineBitsLossless id='1'/>") > 0);
        assertTrue(movie, movie.indexOf("<PlaceObject2 idref='2' depth='1'/>") > 0);

        File svg = new File(tmp.getRoot(), "shape.svg");
        FileWriter w = new FileWriter(svg);
        w.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\"><rect width=\"20\" height=\"10\"/></svg>");
        w.close();
        swf = new File(tmp.getRoot(), "shape.swf");
        SwfTranscoder.main(new String[] {"-version", "6", svg.getPath(), swf.getPath()});
        movie = decode(swf);
        assertTrue(movie, movie.indexOf("<swf version='6'") >= 0);
        assertTrue(movie, movie.indexOf("size='400x200'") > 0);
        assertTrue(movie, movie.indexOf("<DefineShape3 id='1'/>") > 0);
    }
}
