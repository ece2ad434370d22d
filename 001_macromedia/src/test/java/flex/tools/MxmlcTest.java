package flex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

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

    private String[] mxmlc(String name, String mxml) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(file);
        w.write(mxml);
        w.close();
        Process p = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            "flex.tools.Mxmlc", "-webroot", new File("src/main/webapp").getAbsolutePath(), file.getPath()})
            .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    private static String decode(File swf) throws Exception
    {
        StringWriter s = new StringWriter();
        PrintWriter out = new PrintWriter(s);
        InputStream in = new FileInputStream(swf);
        new TagDecoder(in).parse(new SwfxPrinter(out));
        in.close();
        out.flush();
        return s.toString();
    }

    @Test
    public void compilesMovieClipDocument() throws Exception
    {
        String[] r = mxmlc("Hello.mxml", "<?xml version=\"1.0\"?>\n<MovieClip xmlns=\"*\" usePreloader=\"false\"/>\n");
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

    @Test
    public void reportsErrorWithFileAndLine() throws Exception
    {
        String[] r = mxmlc("Bad.mxml", "<?xml version=\"1.0\"?>\n<MovieClip xmlns=\"*\" usePreloader=\"false\">\n  <Bogus/>\n</MovieClip>\n");
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].indexOf("Bad.mxml:3") > 0);
        assertTrue(r[1], r[1].indexOf("Bogus") > 0);
    }
}
