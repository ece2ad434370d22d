package flex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import macromedia.swf.TagDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs mxmlc in a child JVM (its main exits) on MXML files it writes, with
 * the web application of the project, and decodes the SWF it links.
 */
public class MxmlcTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String APP = "<?xml version=\"1.0\"?>\n"
        + "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\">\n"
        + "  <mx:Style>.big { fontSize: 14; color: #ff0000 }</mx:Style>\n"
        + "  <mx:Script>var count:Number = 0; function bump():Void { count++; }</mx:Script>\n"
        + "  <mx:Effect><mx:Fade name=\"slowFade\" duration=\"500\"/></mx:Effect>\n"
        + "  <mx:Validator field=\"b.label\"/>\n"
        + "  <mx:Button id=\"b\" label=\"Go\" click=\"bump()\" styleName=\"big\"/>\n"
        + "  <mx:Button id=\"c\" label=\"Go {b.label}\"/>\n"
        + "</mx:Application>\n";

    /**
     * Returns the exit code as a string, then the combined output.
     */
    private String[] mxmlc(String name, String mxml) throws Exception
    {
        return mxmlc(name, mxml, new String[0]);
    }

    /**
     * Mxmlc.main exits, so it runs in a child JVM built from this JVM's java binary and class
     * path. Options go before the MXML file. The temp folder is the working directory, so files
     * such as App.out land there. Stderr is merged into stdout, and the pipe is drained to end of
     * stream before waitFor, so a full pipe cannot stall the child.
     */
    private String[] mxmlc(String name, String mxml, String[] options) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(file);
        w.write(mxml);
        w.close();
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            "flex.tools.Mxmlc", "-webroot", new File("src/main/webapp").getAbsolutePath()}));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] b = new byte[4096];
        // read returns -1 at end of stream. It returns 0 only for a zero-length buffer, which is
        // never passed here.
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    private static String decode(File swf) throws Exception
    {
        return decode(swf, null);
    }

    /**
     * swd may be null. The decoder then gets no SWD stream and prints no line records.
     */
    private static String decode(File swf, File swd) throws Exception
    {
        StringWriter s = new StringWriter();
        PrintWriter out = new PrintWriter(s);
        InputStream in = new FileInputStream(swf);
        new TagDecoder(in, swd == null ? null : new FileInputStream(swd)).parse(new SwfxPrinter(out));
        in.close();
        out.flush();
        return s.toString();
    }

    @Test
    public void compilesMovieClipDocument() throws Exception
    {
        String[] r = mxmlc("Hello.mxml", "<?xml version=\"1.0\"?>\n<MovieClip xmlns=\"*\" usePreloader=\"false\"/>\n");
        // The child's output is the assertion message, so a failed compile shows its errors.
        assertEquals(r[1], "0", r[0]);
        String swf = decode(new File(tmp.getRoot(), "Hello.swf"));
        assertTrue(swf, swf.indexOf("framecount='1'") > 0);
        assertTrue(swf, swf.indexOf("<Export idref='1' name='Hello'/>") > 0);
        // the class is defined and registered by the init actions
        assertTrue(swf, swf.indexOf("ConstantPool '_global', 'Hello', 'MovieClip'") > 0);
        assertTrue(swf, swf.indexOf("'registerClass'") > 0);
        // no serial installed: the Developer edition's time limit is linked in
        assertTrue(swf, swf.indexOf("has expired") > 0);
    }

    /**
     * An application of the framework stand-ins: a preloader frame, then the document with its
     * children, style, script, event handler, effect, validator and binding.
     */
    @Test
    public void compilesApplication() throws Exception
    {
        String[] r = mxmlc("App.mxml", APP);
        assertEquals(r[1], "0", r[0]);
        String swf = decode(new File(tmp.getRoot(), "App.swf"));
        assertTrue(swf, swf.indexOf("framecount='2'") > 0);
        assertTrue(swf, swf.indexOf("name='mx.preloaders.DownloadProgressBar'/>") > 0);
        assertTrue(swf, swf.indexOf("'startLoading'") > 0);
        // The document's Export must come after the first ShowFrame: frame 1 holds the preloader,
        // frame 2 the application.
        assertTrue(swf, swf.indexOf("name='App'/>") > swf.indexOf("<ShowFrame/>"));
        assertTrue(swf, swf.indexOf("name='mx.controls.Button'/>") > 0);
        String[] used = {"'__b_click'", "'bump'", "'BindingManager'", "'registerCustomEffect'", "'Fade'",
                         "'_addValidator'", "'CSSStyleDeclaration'", "'UIObjectDescriptor'"};
        for (int i = 0; i < used.length; i++)
            assertTrue(used[i], swf.indexOf(used[i]) > 0);
        // the child descriptor of b keeps its explicit id, though b is no binding's target
        assertTrue(swf, swf.matches("(?s).*Push 'id'\\s+Push 'b'\\s.*"));
    }

    /**
     * -debug writes a SWD whose line records name the MXML file and every other module;
     * -accessible links the accessibility classes; -batch sends the compile's output to App.out
     * and App.err.
     */
    @Test
    public void debugAccessibleBatch() throws Exception
    {
        // Same APP source as compilesApplication, so only the effect of these options differs.
        String[] r = mxmlc("App.mxml", APP, new String[] {"-debug", "-debugpassword", "pw", "-accessible", "-batch"});
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].indexOf("compiled App.mxml result: true") >= 0);
        assertTrue(new File(tmp.getRoot(), "App.out").exists());
        File app = new File(tmp.getRoot(), "App.mxml");
        String swf = decode(new File(tmp.getRoot(), "App.swf"), new File(tmp.getRoot(), "App.swd"));
        assertTrue(swf, swf.indexOf("<EnableDebugger2/>") > 0);
        assertTrue(swf, swf.indexOf("LineRecord " + app.getCanonicalPath() + ":7") > 0);
        // every line record keeps its module, that of the binding functions parsed apart too, and a
        // class's module keeps the name its package gives it
        assertTrue(swf, swf.indexOf("LineRecord ?:") < 0 && swf.indexOf("LineRecord generated version of _watcherSetup:") > 0
                   && swf.indexOf("LineRecord mx.core.UIObject: ") > 0);
        assertTrue(swf, swf.indexOf("'ButtonAccImpl'") > 0);
    }

    /**
     * @Embed of a JPEG, a PNG and an SVG file, an Embed of an MP3 and an embedded font each
     * give an exported symbol.
     */
    @Test
    public void embedsAssets() throws Exception
    {
        // One red pixel on black makes a non-uniform image. The same pixels are written as both
        // JPEG and PNG.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ImageIO.write(image, "jpg", new File(tmp.getRoot(), "pic.jpg"));
        ImageIO.write(image, "png", new File(tmp.getRoot(), "pic.png"));
        FileWriter w = new FileWriter(new File(tmp.getRoot(), "shape.svg"));
        w.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\"><rect width=\"20\" height=\"10\"/></svg>");
        w.close();
        // three MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz, of silence
        FileOutputStream mp3 = new FileOutputStream(new File(tmp.getRoot(), "beep.mp3"));
        for (int i = 0; i < 3; i++)
        {
            mp3.write(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64});
            mp3.write(new byte[413]);
        }
        mp3.close();
        String[] r = mxmlc("Emb.mxml", "<?xml version=\"1.0\"?>\n"
            + "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\">\n"
            + "  <mx:Style>@font-face { src: local(\"Serif\"); fontFamily: serifEmbedded; }\n"
            + "    .t { fontFamily: serifEmbedded; }</mx:Style>\n"
            + "  <mx:Script>[Embed(source=\"beep.mp3\")] var beep:String;</mx:Script>\n"
            + "  <mx:Image source=\"@Embed('pic.jpg')\"/>\n"
            + "  <mx:Image source=\"@Embed('pic.png')\"/>\n"
            + "  <mx:Image source=\"@Embed('shape.svg')\" styleName=\"t\"/>\n"
            + "</mx:Application>\n");
        assertEquals(r[1], "0", r[0]);
        String swf = decode(new File(tmp.getRoot(), "Emb.swf"));
        // Symbols are exported under a name ending in the file name with its dot turned into an
        // underscore. For example, pic.jpg gives a name ending ".pic_jpg".
        String[] tags = {"<DefineBitsJPEG2 ", "<DefineBitsLossless ", "<DefineSound ", "fontName='serifEmbedded'",
                         ".pic_jpg'/>", ".pic_png'/>", ".shape_svg'/>", ".beep_mp3'/>", "name='serifEmbedded'/>"};
        for (int i = 0; i < tags.length; i++)
            assertTrue(tags[i] + " in " + swf, swf.indexOf(tags[i]) > 0);
    }

    /**
     * Web service, HTTP service and remote object tags, with the proxy and gateway given on the
     * command line.
     */
    @Test
    public void compilesServiceTags() throws Exception
    {
        String[] r = mxmlc("Svc.mxml", "<?xml version=\"1.0\"?>\n"
            + "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\">\n"
            + "  <mx:WebService id=\"ws\" wsdl=\"http://127.0.0.1/svc?wsdl\" result=\"done()\">\n"
            + "    <mx:operation name=\"echo\"><mx:request><text>hi</text></mx:request></mx:operation>\n"
            + "  </mx:WebService>\n"
            + "  <mx:HTTPService id=\"hs\" url=\"http://127.0.0.1/data.xml\"/>\n"
            + "  <mx:RemoteObject id=\"ro\" source=\"my.Svc\" fault=\"failed()\"><mx:method name=\"ping\"/></mx:RemoteObject>\n"
            + "  <mx:Script>function done():Void {} function failed():Void {}</mx:Script>\n"
            + "</mx:Application>\n",
            new String[] {"-proxyurl", "http://127.0.0.1/flashproxy", "-gatewayurl", "http://127.0.0.1/gateway"});
        assertEquals(r[1], "0", r[0]);
        String swf = decode(new File(tmp.getRoot(), "Svc.swf"));
        // The proxy URL is checked without quotes, so it may appear inside a longer string.
        String[] used = {"'HTTPService'", "'RelayResponder'", "'http://127.0.0.1/gateway'", "'echo'", "'ping'",
                         "http://127.0.0.1/flashproxy"};
        for (int i = 0; i < used.length; i++)
            assertTrue(used[i], swf.indexOf(used[i]) > 0);
    }

    /**
     * A child of a dynamic class with attributes the class does not declare: they are written to
     * its descriptor, typed by their values.
     */
    @Test
    public void compilesUndeclaredPropertiesOfDynamicChild() throws Exception
    {
        FileWriter w = new FileWriter(new File(tmp.getRoot(), "DynButton.as"));
        w.write("dynamic class DynButton extends mx.controls.Button\n{\n}\n");
        w.close();
        String[] r = mxmlc("Dyn.mxml", "<?xml version=\"1.0\"?>\n"
            + "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\" xmlns=\"*\">\n"
            + "  <DynButton id=\"d\" label=\"x\" flavour=\"sweet\" size=\"3\"/>\n"
            + "</mx:Application>\n");
        assertEquals(r[1], "0", r[0]);
        String swf = decode(new File(tmp.getRoot(), "Dyn.swf"));
        // The attributes appear in source order. "3" is pushed as the number 3, not the string
        // '3', because undeclared properties are typed by their values.
        assertTrue(swf, swf.matches("(?s).*Push 'flavour'\\s+Push 'sweet'\\s+Push 'size'\\s+Push 3\\s.*"));
    }

    /**
     * The backslashes in the text of an XML literal stay backslashes in the string the
     * generated code parses.
     */
    @Test
    public void keepsBackslashesOfXmlLiteral() throws Exception
    {
        String[] r = mxmlc("Lit.mxml", "<?xml version=\"1.0\"?>\n"
            + "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\" xmlns=\"*\">\n"
            + "  <XML id=\"x\"><dir>C:\\new\\tmp</dir></XML>\n"
            + "</mx:Application>\n");
        assertEquals(r[1], "0", r[0]);
        String swf = decode(new File(tmp.getRoot(), "Lit.swf"));
        assertTrue(swf, swf.indexOf(">C:\\new\\tmp</") > 0);
    }

    @Test
    public void reportsErrorWithFileAndLine() throws Exception
    {
        String[] r = mxmlc("Bad.mxml", "<?xml version=\"1.0\"?>\n<MovieClip xmlns=\"*\" usePreloader=\"false\">\n  <Bogus/>\n</MovieClip>\n");
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].indexOf("Bad.mxml:3") > 0);
        assertTrue(r[1], r[1].indexOf("Bogus") > 0);
        // the XML parser's message in plainer words
        r = mxmlc("Prolog.mxml", "junk<MovieClip xmlns=\"*\"/>\n");
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].indexOf("may come before the root element") > 0);
    }

    /**
     * An empty width and a script file that is not found are each reported at their line, and the
     * elements after them are still read in their place.
     */
    @Test
    public void reportsMarkupErrorsAtTheirLines() throws Exception
    {
        String[] r = mxmlc("Marks.mxml", "<?xml version=\"1.0\"?>\n"
            + "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\">\n"
            + "  <mx:Button id=\"b\" width=\"\"/>\n"
            + "  <mx:Script source=\"missing.as\"/>\n"
            + "  <mx:Button id=\"c\" label=\"Go\"/>\n"
            + "</mx:Application>\n");
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].indexOf("Failed to parse number") > 0 && r[1].indexOf("Marks.mxml:3") > 0);
        assertTrue(r[1], r[1].indexOf("Script not found: missing.as") > 0 && r[1].indexOf("Marks.mxml:4") > 0);
        assertTrue(r[1], r[1].indexOf("Marks.mxml:5") < 0);
    }

    /**
     * A component whose class carries a Style entry without a name parameter takes attributes.
     */
    @Test
    public void compilesComponentWithNamelessStyle() throws Exception
    {
        FileWriter w = new FileWriter(new File(tmp.getRoot(), "Tinted.as"));
        // The Style entry gives no name= parameter. Tinted declares size, so the size attribute
        // sets that property.
        w.write("[Style(\"tint\")]\nclass Tinted extends mx.controls.Button\n{\n\tvar size:Number;\n}\n");
        w.close();
        String[] r = mxmlc("Tint.mxml", "<?xml version=\"1.0\"?>\n"
            + "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\" xmlns=\"*\">\n"
            + "  <Tinted id=\"t\" size=\"3\"/>\n"
            + "</mx:Application>\n");
        assertEquals(r[1], "0", r[0]);
        assertTrue(decode(new File(tmp.getRoot(), "Tint.swf")).indexOf("name='Tinted'/>") > 0);
    }
}
