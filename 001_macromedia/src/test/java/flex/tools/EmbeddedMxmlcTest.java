/*
 * Compiles a minimal MXML document in this JVM through the embedded compiler, with the project's
 * web root, then decodes the SWF to XML and looks for the exported document class. A second
 * compile, of a file that does not exist, must throw a message starting "no such file".
 */
package flex.tools;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import macromedia.swf.TagDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The embedded compiler through its public calls, in this JVM.
 */
public class EmbeddedMxmlcTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compilesThroughPublicCalls() throws Exception
    {
        File mxml = new File(tmp.getRoot(), "Embedded.mxml");
        FileWriter w = new FileWriter(mxml);
        w.write("<?xml version=\"1.0\"?>\n<MovieClip xmlns=\"*\" usePreloader=\"false\"/>\n");
        w.close();
        File swf = new File(tmp.getRoot(), "out.swf");
        // Options are passed in command-line form, and the compiler is set up once here before
        // both compile calls.
        EmbeddedMxmlc.initCompiler(new String[] {"-webroot", new File("src/main/webapp").getAbsolutePath()});
        assertTrue(EmbeddedMxmlc.compile(mxml.getPath(), swf.getPath()));

        StringWriter s = new StringWriter();
        FileInputStream in = new FileInputStream(swf);
        new TagDecoder(in).parse(new SwfxPrinter(new PrintWriter(s, true)));
        in.close();
        assertTrue(s.toString(), s.toString().indexOf("name='Embedded'/>") > 0);

        try
        {
            EmbeddedMxmlc.compile(new File(tmp.getRoot(), "Missing.mxml").getPath(), swf.getPath());
            // fail() throws an AssertionError, which is not an Exception, so it escapes the catch
            // below if compile returns instead of throwing.
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("no such file"));
        }
    }
}
