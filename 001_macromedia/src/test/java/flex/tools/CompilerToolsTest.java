/*
 * Runs the compiler tools on inputs that each test writes into a fresh temporary folder, then
 * checks their outputs. Tools that return normally run in-process through their main methods; the
 * others run in a child JVM through java, which hands back the exit code and the merged output.
 * SWF outputs are read back either as a TagList through decode, or as the XML text of SwfxPrinter
 * through print. The small builders list, pool and cp assemble action lists for the optimizer
 * tests. Every helper that takes a name resolves it against the temporary folder.
 */
package flex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import javax.xml.validation.SchemaFactory;

import flex.compiler.ImageVisitor;
import flex.compiler.optimizer.MovieOptimizer;
import flex.compiler.swc.ManifestLoader;
import macromedia.swf.Action;
import macromedia.swf.ActionDecoder;
import macromedia.swf.ActionEncoder;
import macromedia.swf.SwfDecoder;
import macromedia.swf.SwfEncoder;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagValues;
import macromedia.swf.TestMovies;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.Push;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineFontInfo;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.Shape;
import macromedia.swf.types.TagList;
import macromedia.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the compiler's tools from their main methods on files the test writes
 * (a main that exits runs in a child JVM) and checks what they write.
 */
public class CompilerToolsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception
    {
        // Text is stored as UTF-8.
        return write(name, text.getBytes("UTF-8"));
    }

    private File write(String name, byte[] data) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        // Creates missing parent folders, so a name may contain subfolders such as src/t/Panel.as.
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Runs a main in a child JVM in the temp folder; returns its exit code and output. */
    private String[] java(String[] props, String main, String[] args) throws Exception
    {
        // The command starts the same java binary with the same class path as the test, so the
        // child sees the same classes. The props go before the main class, so they act as JVM
        // options such as -D settings.
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(Arrays.asList(props));
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        // The working directory is the temporary folder, so relative file arguments resolve there;
        // stderr is merged into stdout.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        String out = read(p.getInputStream());
        // The exit code comes first as a string, and the combined output second.
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private static TagList decode(File swf) throws Exception
    {
        TagList tags = new TagList();
        InputStream in = new FileInputStream(swf);
        // TagDecoder feeds every tag of the file to the TagList, keeping file order.
        new TagDecoder(in).parse(tags);
        in.close();
        return tags;
    }

    private static String print(File swf) throws Exception
    {
        StringWriter s = new StringWriter();
        InputStream in = new FileInputStream(swf);
        // The PrintWriter flushes automatically on each println, so the StringWriter holds the
        // whole printout once parse returns.
        new TagDecoder(in).parse(new SwfxPrinter(new PrintWriter(s, true)));
        in.close();
        return s.toString();
    }

    /**
     * Collects the tags that are instances of c, subclasses included, in file order.
     */
    private static List all(TagList tags, Class c)
    {
        List l = new ArrayList();
        for (int i = 0; i < tags.tags.size(); i++)
            if (c.isInstance(tags.tags.get(i)))
                l.add(tags.tags.get(i));
        return l;
    }

    private static Object find(TagList tags, Class c)
    {
        List l = all(tags, c);
        // Returns the first match, or null if there is none.
        return l.isEmpty() ? null : l.get(0);
    }

    private static ActionList list(Object[] actions)
    {
        ActionList l = new ActionList();
        for (int i = 0; i < actions.length; i++)
            l.append(actions[i] instanceof Action ? (Action) actions[i] : new Push(actions[i]));
        return l;
    }

    private static ConstantPool pool(String[] strings)
    {
        ConstantPool cp = new ConstantPool();
        // The array is kept by reference, so it may still be filled after pool returns, as the
        // pool-size test does.
        cp.pool = strings;
        return cp;
    }

    private static Short cp(int i)
    {
        // The tests use a Short push value as a constant-pool index; the printout of the DoAction
        // below shows cp(0) with pool {d} as Push 'd'.
        return new Short((short) i);
    }

    /**
     * Init actions of a frame merge into the first one, with one constant pool;
     * a value pushed and popped at once goes; package symbols are no longer
     * exported. A raw action file is optimized too.
     */
    @Test
    public void movieOptimizer() throws Exception
    {
        TagList t = new TagList();
        // Both sprite names lie under __Packages, which marks them as package symbols.
        DefineSprite a = new DefineSprite("__Packages.A"), b = new DefineSprite("__Packages.B");
        a.visit(t);
        b.visit(t);
        ExportAssets exports = new ExportAssets();
        exports.exports.addAll(Arrays.asList(new Object[] {a, b}));
        exports.visit(t);
        Action setVariable = new Action(0x1d), pop = new Action(0x17);
        DoInitAction ia = new DoInitAction(a), ib = new DoInitAction(b);
        // ia sets variable a to x through its pool {a, x}. ib does the same for b, and then pushes
        // "t" and pops it at once.
        ia.actionList = list(new Object[] {pool(new String[] {"a", "x"}), cp(0), cp(1), setVariable});
        // After merging, the pool is [a, x, b], with x kept once. The actions are the pool, cp0,
        // cp1, setVariable, cp2, cp1 and setVariable, seven in all. The "t"/pop pair is gone, and
        // b's pushes are renumbered to indices 2 and 1.
        ib.actionList = list(new Object[] {pool(new String[] {"b", "x"}), cp(0), cp(1), setVariable, "t", pop});
        ia.visit(t);
        ib.visit(t);
        // A frame action with its own pool stays outside the merge and keeps its pool, its push
        // and the 0x26 action, which the printer shows as Trace.
        new DoAction(list(new Object[] {pool(new String[] {"d"}), cp(0), new Action(0x26)})).visit(t);
        // a font nothing uses goes, and its info with it
        DefineFont font = new DefineFont(TagValues.stagDefineFont);
        // An empty glyph table and code table keep the font minimal; font and info point at each
        // other.
        font.glyphShapeTable = new Shape[0];
        font.fontInfo = new DefineFontInfo(TagValues.stagDefineFontInfo);
        font.fontInfo.font = font;
        font.fontInfo.name = "Courier";
        font.fontInfo.codeTable = new char[0];
        font.visit(t);
        font.fontInfo.visit(t);
        new ShowFrame().visit(t);
        // TestMovies.write writes the movie, and the optimizer writes its result next to the input
        // with .swf appended.
        File swf = TestMovies.write(t, tmp.getRoot(), "opt");
        MovieOptimizer.main(new String[] {swf.getPath()});

        TagList out = decode(new File(swf.getPath() + ".swf"));
        assertEquals(null, find(out, ExportAssets.class));
        DoInitAction init = (DoInitAction) find(out, DoInitAction.class);
        // The merged init action must belong to the one sprite that remains.
        assertTrue(init.sprite == find(out, DefineSprite.class));
        assertEquals("[a, x, b]", Arrays.asList(((ConstantPool) init.actionList.getAction(0)).pool).toString());
        assertEquals(7, init.actionList.size());
        assertEquals(cp(2), ((Push) init.actionList.getAction(4)).value);
        assertEquals(cp(1), ((Push) init.actionList.getAction(5)).value);
        assertEquals(setVariable.code, init.actionList.getAction(6).code);
        String text = print(new File(swf.getPath() + ".swf"));
        // one init action, on the one sprite left
        assertEquals(text, text.indexOf("<DoInitAction"), text.lastIndexOf("<DoInitAction"));
        assertEquals(text, text.indexOf("<DefineSprite"), text.lastIndexOf("<DefineSprite"));
        assertFalse(text, text.indexOf("<DefineFont") >= 0);
        assertTrue(text, text.replaceAll("\\s+", " ").indexOf("<DoAction> <actions><![CDATA[ ConstantPool 'd' Push 'd' Trace ]]>") > 0);

        // A bare action file of SWF version 7 with no tags. The q/pop pair should go, leaving the
        // push of r and the 0x26 action.
        SwfEncoder raw = new SwfEncoder(7);
        new ActionEncoder(raw, null).encode(list(new Object[] {"q", pop, "r", new Action(0x26)}));
        File abj = new File(tmp.getRoot(), "raw.abj");
        OutputStream o = new FileOutputStream(abj);
        raw.writeTo(o);
        o.close();
        MovieOptimizer.main(new String[] {abj.getPath()});
        File abj2 = new File(abj.getPath() + ".abj");
        // The output file's length bounds how many bytes the decoder reads.
        ActionList actions = new ActionDecoder(new SwfDecoder(new FileInputStream(abj2), 7)).decode((int) abj2.length());
        assertEquals(2, actions.size());
        assertEquals("r", ((Push) actions.getAction(0)).value);
    }

    /**
     * Init actions whose pools would pass the 65535 bytes of a ConstantPool
     * action, terminators counted, stay apart (on two sprites alike but for
     * their init actions).
     */
    @Test
    public void movieOptimizerOpensANewPoolWhenFull() throws Exception
    {
        TagList t = new TagList();
        // 59999 characters plus a terminator take 60000 bytes in the first pool.
        char[] big = new char[59999];
        Arrays.fill(big, 'a');
        // 2000 two-character strings take 3 bytes each with their terminators, 6000 bytes.
        // Together with the first pool that makes 66000, more than the 65535 a ConstantPool can
        // hold, so the two pools cannot merge.
        String[] small = new String[2000];
        // One slot for the pool, then a push and a 0x26 action for each string: 1 + 2 * 2000 =
        // 4001, the size checked at the end.
        Object[] pushes = new Object[2 * small.length + 1];
        pushes[0] = pool(small);
        for (int i = 0; i < small.length; i++)
        {
            // The first character is 'A' + i / 60 and the second 'A' + i % 60, so all 2000 strings
            // differ. No entry can be deduplicated away, and every character is ASCII, one byte
            // each.
            small[i] = "" + (char) ('A' + i / 60) + (char) ('A' + i % 60);
            pushes[2 * i + 1] = cp(i);
            pushes[2 * i + 2] = new Action(0x26);
        }
        Object[][] lists = {{pool(new String[] {new String(big)}), cp(0), new Action(0x26)}, pushes};
        for (int i = 0; i < 2; i++)
        {
            DefineSprite s = new DefineSprite();
            s.visit(t);
            // The DoInitAction constructor attaches itself to the sprite, which is why
            // s.initAction is visited next.
            new DoInitAction(s).actionList = list(lists[i]);
            s.initAction.visit(t);
        }
        new ShowFrame().visit(t);
        File swf = TestMovies.write(t, tmp.getRoot(), "big");
        MovieOptimizer.main(new String[] {swf.getPath()});

        List inits = all(decode(new File(swf.getPath() + ".swf")), DoInitAction.class);
        assertEquals(2, inits.size());
        DoInitAction second = (DoInitAction) inits.get(1);
        assertEquals(1, ((ConstantPool) ((DoInitAction) inits.get(0)).actionList.getAction(0)).pool.length);
        assertEquals(2000, ((ConstantPool) second.actionList.getAction(0)).pool.length);
        assertEquals(4001, second.actionList.size());
    }

    @Test
    public void imageVisitor() throws Exception
    {
        // A 3 by 2 image, every pixel pure red.
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 2; y++)
                img.setRGB(x, y, 0xff0000);
        File png = new File(tmp.getRoot(), "red.png");
        ImageIO.write(img, "png", png);
        File swf = new File(tmp.getRoot(), "red.swf");
        ImageVisitor.main(new String[] {png.getPath(), swf.getPath()});

        // The stage size is printed in twips, at 20 per pixel: 3 x 20 = 60 and 2 x 20 = 40.
        assertTrue(print(swf).indexOf("size='60x40'") > 0);
        TagList tags = decode(swf);
        DefineBitsLossless bits = (DefineBitsLossless) find(tags, DefineBitsLossless.class);
        assertEquals(3, bits.width);
        assertEquals(2, bits.height);
        byte[] pixel = new byte[4];
        // The bitmap data is zlib-compressed. Its first pixel reads as four bytes with the red
        // byte second; 0xff shows as -1 because Java bytes are signed.
        new InflaterInputStream(new ByteArrayInputStream(bits.data)).read(pixel);
        assertEquals("[0, -1, 0, 0]", Arrays.toString(pixel));
        // The bitmap's name is built from the image file's path, ending in the file name with the
        // dot replaced by an underscore.
        assertTrue(bits.name, bits.name.startsWith("_file:") && bits.name.endsWith("/red_png"));
    }

    @Test
    public void swfTranscoder() throws Exception
    {
        File svg = write("a.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='30'>"
            + "<rect x='5' y='5' width='20' height='10' fill='#ff0000'/></svg>");
        File swf = new File(tmp.getRoot(), "a.swf");
        SwfTranscoder.main(new String[] {"-version", "6", svg.getPath(), swf.getPath()});

        String text = print(swf);
        // The header shows version 6, as asked, with a frame rate of 12 and an 800x600 stage, none
        // of them taken from the SVG's 40x30.
        assertTrue(text, text.indexOf("<swf version='6' framerate='12' size='800x600'") == 0);
        // The shape is defined as character 1, exported under a name starting with def_, and
        // placed on the stage.
        assertTrue(text, text.indexOf("<Export idref='1' name='def_") > 0 && text.indexOf("<PlaceObject2 idref='1'") > 0);
        DefineShape shape = (DefineShape) find(decode(swf), DefineShape.class);
        // The rectangle's bounds are in twips: x 5 becomes 100, y 5 becomes 100, 5 + 20 = 25
        // becomes 500 and 5 + 10 = 15 becomes 300.
        assertEquals("100,100,500,300", shape.bounds.xMin + "," + shape.bounds.yMin + "," + shape.bounds.xMax + "," + shape.bounds.yMax);
        // The #ff0000 fill is stored as opaque ARGB red.
        assertEquals(0xffff0000, ((FillStyle) shape.shapeWithStyle.fillstyles.get(0)).color);
    }

    /**
     * A web root whose compiler reads two components of the test from its
     * ActionScript class path, bound to the MXML namespace by a manifest.
     */
    private File webroot() throws Exception
    {
        File src = new File(tmp.getRoot(), "src");
        // Panel has one inspectable property, title, and one plain property, hidden. Widget
        // extends it with the inspectable size.
        write("src/t/Panel.as", "class t.Panel extends MovieClip\n{\n\t[Inspectable]\n\tvar title:String;\n\tvar hidden:Number;\n}\n");
        write("src/t/Widget.as", "import t.Panel;\nclass t.Widget extends Panel\n{\n\t[Inspectable]\n\tvar size:Number;\n}\n");
        write("web/WEB-INF/flex/m.xml", "<componentPackage><component id='Panel' class='t.Panel'/>"
            + "<component id='Widget' class='t.Widget'/></componentPackage>");
        // The configuration uses the shipped system classes folder and the test's src as class
        // path, and binds the MXML namespace to m.xml by a path relative to the web root.
        write("web/WEB-INF/flex/flex-config.xml", "<flex-config><compiler><system-classes>"
            + new File("src/main/webapp/WEB-INF/flex/system_classes").getAbsolutePath() + "</system-classes>"
            + "<actionscript-classpath><path-element>" + src + "</path-element></actionscript-classpath>"
            + "<namespaces><namespace uri='http://www.macromedia.com/2003/mxml'><manifest>/WEB-INF/flex/m.xml</manifest>"
            + "</namespace></namespaces></compiler></flex-config>");
        return new File(tmp.getRoot(), "web");
    }

    private static final String MX = "xmlns:mx='http://www.macromedia.com/2003/mxml'";

    /**
     * The schema of the MXML namespace's components, changed by a rules file,
     * accepts a document of those components and rejects an attribute that is
     * not an inspectable property.
     */
    @Test
    public void schemaGenerator() throws Exception
    {
        // The rules allow a _X_MovieClip child under t.Panel and omit the x property of MovieClip.
        // Hence x='1' fails below while y='1' passes.
        write("rules.txt", "%addTypeChild t.Panel\n  <element ref='mx:_X_MovieClip' />\n%omitProperty MovieClip.x\n");
        String[] r = java(new String[0], "flex.compiler.schema.SchemaGenerator",
            new String[] {"-webroot", webroot().getPath(), "-patch", "rules.txt", "-o", "mxml.xsd"});
        // The child JVM's output is the message, so a failing run shows its log.
        assertEquals(r[1], "0", r[0]);

        Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(new File(tmp.getRoot(), "mxml.xsd")).newValidator();
        v.validate(new StreamSource(write("ok.mxml", "<mx:Panel " + MX + " title='a'><mx:Widget size='2' y='1'/></mx:Panel>")));
        String[] bad = {"<mx:Widget " + MX + " hidden='1'/>", "<mx:Widget " + MX + " x='1'/>"};
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                v.validate(new StreamSource(write("bad.mxml", bad[i])));
                // Reached only if the validator accepts the document. hidden is not inspectable,
                // and x is omitted by the rules, so both documents must fail.
                assertTrue(bad[i], false);
            }
            catch (org.xml.sax.SAXParseException expected)
            {
            }
        }
    }

    @Test
    public void conversionHelper() throws Exception
    {
        // t.Widget imports t.Panel, so the dependency listing must name both source files.
        String[] r = java(new String[0], "flex.compiler.swc.ConversionHelper", new String[] {"-webroot", webroot().getPath(), "t.Widget"});
        assertEquals(r[1], "0", r[0]);
        // The tool writes the platform's line separator, so the expected text is built with it.
        String n = System.getProperty("line.separator");
        assertTrue(r[1], r[1].indexOf("framework.comp:" + n + " \\" + n + "${dir}/t/Widget.as" + n) > 0);
        assertTrue(r[1], r[1].indexOf("framework.changed:" + n + ",\\" + n + "t/Panel.as,\\" + n + "t/Widget.as") > 0);
    }

    private byte[] zip(String[] entries) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        // Entries come as name/content pairs and are written with ZipOutputStream's default
        // compression.
        for (int i = 0; i < entries.length; i += 2)
        {
            z.putNextEntry(new ZipEntry(entries[i]));
            z.write(entries[i + 1].getBytes("UTF-8"));
        }
        z.close();
        return b.toByteArray();
    }

    /**
     * Rules load ActionScript, MXML and SWC components from a folder named by a
     * system property, import a manifest and undefine one of its entries; -c
     * adds one; -o writes what was gathered so far.
     */
    @Test
    public void componentManifest() throws Exception
    {
        write("lib/t/Button.as", "class t.Button {}");
        // The declared class Other does not match the path t/Note.as, and Note is absent from both
        // expected manifests.
        write("lib/t/Note.as", "class Other {}");
        write("lib/t/sub/Panel.mxml", "<Panel/>");
        write("lib/z.swc", zip(new String[] {"catalog.xml", "<componentPackage><component id='Z' class='z.Z'/></componentPackage>"}));
        write("extra.xml", "<componentPackage><component id='I' class='i.I'/><component id='J' class='j.J'/></componentPackage>");
        // The rules load the lib folder named by the system property lib, import extra.xml, and
        // then drop J, one of the two components it brought in.
        write("rules.xml", "<rules><load path='${lib}'/><import file='extra.xml'/><undefine id='J'/></rules>");
        String[] r = java(new String[] {"-Dlib=" + new File(tmp.getRoot(), "lib")}, "flex.tools.ComponentManifest",
            new String[] {"-r", "rules.xml", "-o", "first.xml", "-c", "C", "c.C", "-o", "out.xml"});
        assertEquals(r[1], "0", r[0]);

        // The mxml in lib/t/sub is mapped to t.sub.Panel, and the SWC's catalog supplies Z.
        assertEquals("{Button=t.Button, I=i.I, Panel=t.sub.Panel, Z=z.Z}", manifest("first.xml").toString());
        assertEquals("{Button=t.Button, C=c.C, I=i.I, Panel=t.sub.Panel, Z=z.Z}", manifest("out.xml").toString());
    }

    private Map manifest(String name) throws Exception
    {
        ManifestLoader l = new ManifestLoader(new FileInputStream(new File(tmp.getRoot(), name)), name);
        l.parse();
        // Copying into a TreeMap sorts the ids, so toString gives a fixed order to compare.
        return new TreeMap(l.map);
    }

    /**
     * Empty entries of a SWC are taken from the first SWC of the folder that
     * has them; the others are copied; a log is written beside it.
     */
    @Test
    public void swcRepairer() throws Exception
    {
        // lib.swf and gone.swf are empty. Only lib.swf can be found in a SWC of deps, while
        // catalog.xml has content and is copied as it is.
        File swc = write("lib.swc", zip(new String[] {"catalog.xml", "<catalog/>", "lib.swf", "", "gone.swf", ""}));
        write("deps/other.swc", zip(new String[] {"lib.swf", "FWS-good"}));
        SwcRepairer.main(new String[] {swc.getPath(), new File(tmp.getRoot(), "deps").getPath()});

        ZipFile z = new ZipFile(swc);
        assertEquals("<catalog/>", read(z.getInputStream(z.getEntry("catalog.xml"))));
        assertEquals("FWS-good", read(z.getInputStream(z.getEntry("lib.swf"))));
        // An empty entry that no SWC in the folder supplies is dropped.
        assertEquals(null, z.getEntry("gone.swf"));
        z.close();
        // The log lies beside the SWC, named after it with .log.
        String log = FileUtils.readFile(new File(tmp.getRoot(), "lib.log"), "UTF-8");
        assertTrue(log, log.indexOf("lib.swf: repaired\n") > 0 && log.endsWith("SWCRepair completed\n"));
    }

    /**
     * An entry that cannot be read stops the repair and leaves the SWC as it was.
     */
    @Test
    public void swcRepairerKeepsTheSwcWhenAnEntryCannotBeCopied() throws Exception
    {
        byte[] data = zip(new String[] {"bad.swf", "FWS-data", "lib.swf", ""});
        // A zip local header is 30 bytes plus the name, so this index is the first byte of
        // bad.swf's compressed data.
        data[30 + "bad.swf".length()] = 7;      // a deflate block of the reserved type
        File swc = write("lib.swc", data);
        write("deps/other.swc", zip(new String[] {"lib.swf", "FWS-good"}));
        try
        {
            SwcRepairer.main(new String[] {swc.getPath(), new File(tmp.getRoot(), "deps").getPath()});
            // Reached only if the repair does not fail.
            assertTrue(false);
        }
        catch (java.io.IOException e)
        {
        }
        // The file must keep exactly its original bytes.
        assertTrue(Arrays.equals(data, java.nio.file.Files.readAllBytes(swc.toPath())));
    }

    /**
     * The hub's includes are replaced by the content of the schemas they name.
     */
    @Test
    public void schemaCombiner() throws Exception
    {
        String xs = "<schema xmlns='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t' xmlns:t='urn:t'";
        write("xsd/hub.xsd", xs + " elementFormDefault='qualified'><include schemaLocation='a.xsd'/>"
            + "<include schemaLocation='b.xsd'/><element name='root' type='t:R'/></schema>");
        write("xsd/a.xsd", xs + "><!-- from a --><complexType name='R'><sequence>"
            + "<element name='item' type='t:I' maxOccurs='unbounded'/></sequence></complexType></schema>");
        write("xsd/b.xsd", xs + "><simpleType name='I'><restriction base='int'/></simpleType></schema>");
        String[] r = java(new String[0], "flex.tools.SchemaCombiner", new String[] {"xsd/hub.xsd", "all.xsd"});
        assertEquals(r[1], "0", r[0]);

        File all = new File(tmp.getRoot(), "all.xsd");
        String text = FileUtils.readFile(all, "UTF-8");
        // The combined schema keeps a.xsd's comment and no include element.
        assertTrue(text, text.indexOf("<!-- from a -->") > 0 && text.indexOf("include") < 0);
        // The combined schema must still compile and accept a document that uses both included
        // types.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(all).newValidator()
            .validate(new StreamSource(write("good.xml", "<root xmlns='urn:t'><item>1</item><item>2</item></root>")));
    }

    /**
     * The exit code is 0 for a valid file, and ors 1 for a file with errors and
     * 2 for one with fatal errors.
     */
    @Test
    public void schemaValidator() throws Exception
    {
        write("s.xsd", "<schema xmlns='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t' elementFormDefault='qualified'>"
            + "<element name='n' type='int'/></schema>");
        write("good.xml", "<n xmlns='urn:t'>1</n>");
        write("bad.xml", "<n xmlns='urn:t'>x</n>");
        write("broken.xml", "<n xmlns='urn:t'>1");
        // The tool takes the target namespace and the schema file from system properties.
        String[] props = {"-Dnamespace=urn:t", "-Dschema=" + new File(tmp.getRoot(), "s.xsd")};
        String[] r = java(props, "flex.tools.SchemaValidator", new String[] {"good.xml"});
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].indexOf("no warnings or errors found") > 0);
        // bad.xml fails the int type, an error giving 1; broken.xml is never closed, a fatal error
        // giving 2; good.xml adds 0. The exit code is therefore 1 | 2 = 3.
        r = java(props, "flex.tools.SchemaValidator", new String[] {"bad.xml", "broken.xml", "good.xml"});
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].indexOf("ERROR: cvc-datatype-valid") > 0 && r[1].indexOf("1 fatal error found") > 0);
    }
}
