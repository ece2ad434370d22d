/*
 * Before each test, writes a test movie into a temporary folder. Each test runs one SWF tool's
 * main method by reflection, with standard output captured as UTF-8, and checks what it prints.
 * The summarizer, size reporter, dependency writer, movie audit and viewer servlet are covered.
 * Output meant to be XML is also parsed, so malformed output fails the test.
 */
package flex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import macromedia.swf.TagDecoder;
import macromedia.swf.TestMovies;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the SWF tools from their main methods on a movie made with the
 * library, and checks what they print.
 */
public class SwfToolsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String swf;

    @Before
    public void writeMovie() throws Exception
    {
        swf = TestMovies.write(TestMovies.tags(), tmp.getRoot(), "m").getPath();
    }

    /**
     * Looks up a static main(String[]) by class name and invokes it. System.out is restored in
     * finally even if main throws, and the captured bytes are decoded with the same UTF-8 charset
     * they were written in.
     */
    private static String run(String tool, String[] args) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, "UTF-8"));
        try
        {
            Class.forName(tool).getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        }
        finally
        {
            System.setOut(old);
        }
        return b.toString("UTF-8");
    }

    private static void assertHas(String out, String s)
    {
        assertTrue(s + " not in:\n" + out, out.indexOf(s) >= 0);
    }

    @Test
    public void summarizer() throws Exception
    {
        String out = run("flex.tools.SwfSummarizer", new String[] {swf});
        assertHas(out, "<DoInitAction count='1'");
        assertHas(out, "<__Packages.A size=");
        assertHas(out, "<DefineSprite count='2'");
    }

    @Test
    public void sizeReporter() throws Exception
    {
        String out = run("flex.tools.SwfSizeReporter", new String[] {swf});
        assertHas(out, "idref='Clip'");
        // Parsing the report with a DOM builder fails the test if the output is not well-formed
        // XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.getBytes("UTF-8")));
        assertHas(out, "<ConstantPool size=");
        assertTrue(out.indexOf("Function") < 0);
        // This time the folder is given instead of the file, with -showfunctions, and the report
        // must then list functions by name and length.
        out = run("flex.tools.SwfSizeReporter", new String[] {"-showfunctions", tmp.getRoot().getPath()});
        assertHas(out, "Function s0 length = ");
    }

    @Test
    public void dependencyWriter() throws Exception
    {
        String out = run("flex.tools.DependencyWriter", new String[] {swf});
        assertHas(out, "ImportAssets Imported(1):  (url lib.swf)");
        // the sprite needs the shape, text and sound it places, in no set order
        String clip = out.substring(out.indexOf("DefineSprite Clip(17): "));
        clip = clip.substring(0, clip.indexOf('\n')).trim();
        // substring(23) drops the prefix "DefineSprite Clip(17): ", which is exactly 23
        // characters, so only the ids remain, split on spaces and compared as a set.
        assertEquals(new java.util.HashSet(java.util.Arrays.asList(new String[] {"5", "10", "12"})),
                new java.util.HashSet(java.util.Arrays.asList(clip.substring(23).split(" "))));
        assertHas(out, "DefineShape3 5: 4");
    }

    /**
     * Action lists without line records fail, unless they only register a class;
     * then the SWD's line records no action list uses, and its modules no line
     * record points to, are reported.
     */
    @Test
    public void movieAudit() throws Exception
    {
        // Opens the SWD next to the movie, named by replacing the trailing swf, in append mode, so
        // the extra records follow those already written.
        FileOutputStream swd = new FileOutputStream(swf.replaceAll("swf$", "swd"), true);
        // a module 9 "X", and a record of line 99 of module 1 at offset 5000
        swd.write(new byte[] {0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 'X', 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 99, 0, 0, 0, (byte) 0x88, 0x13, 0, 0});
        swd.close();
        String out = run("flex.tools.MovieAudit", new String[] {swf});
        String n = System.getProperty("line.separator");
        // Each audit line ends with the platform line separator, while the unused-record report
        // within uses a literal newline.
        assertEquals(" Fail" + n + " Fail" + n + " Fail" + n + " Fail" + n + " OK" + n + "__Packages.A:  OK" + n + " OK" + n
                + "Unused LineRecord (offset = 5000): line 99 in Test: test.as\nUnused Debug Module: X\n" + n, out);
    }

    @Test
    public void viewer() throws Exception
    {
        String out = run("flex.tools.SWFViewerServlet", new String[] {tmp.getRoot().getPath()});
        assertHas(out, "Parsing " + new File(swf).toURL());
        assertHas(out, "Execution Time: ");
        StringWriter xml = new StringWriter();
        // The movie is also decoded directly to XML, parsed for well-formedness, and checked for
        // the sprite's export and a function definition.
        new TagDecoder(new FileInputStream(swf)).parse(new SwfxPrinter(new PrintWriter(xml)));
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")));
        assertHas(xml.toString(), "<Export idref='17' name='Clip'/>");
        assertHas(xml.toString(), "DefineFunction2 f(x r:1)");
    }
}
