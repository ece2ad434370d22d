/*
 * Writes small component sources into a fresh temporary folder, runs the component compiler or the
 * application compiler as a child JVM in that folder, and checks what it writes. compc() writes
 * MyComp.mxml and Helper.as, then run() starts the child with the current java and class path and
 * fails unless it exits with 0, attaching the child's output to the failure. checkSwc() opens the
 * resulting zip and looks for catalog entries, .asi declarations and exported symbols in
 * Library.swf; the last test instead reads catalog.xml and Holder.asi of a one-component SWC.
 */
package flex.compiler.swc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import flex.tools.SwfxPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import macromedia.swf.TagDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs compc in a child JVM (its main exits) on an MXML and an ActionScript
 * component, and reads the SWC it writes.
 */
public class CompCompilerTest
{
    /**
     * A fresh folder per test, so each compile starts without earlier outputs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(String name, String text) throws Exception
    {
        // FileWriter uses the platform's default charset; the sources written here are plain
        // ASCII.
        FileWriter w = new FileWriter(new File(tmp.getRoot(), name));
        w.write(text);
        w.close();
    }

    /**
     * Reads to the end of the stream and decodes as UTF-8; read returns -1 at the end, which stops
     * the loop, and the stream is closed afterwards.
     */
    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Returns lib.swc in the folder whatever the arguments; callers pass -o lib.swc or a library
     * file named lib.sws, so that is the name written.
     */
    private File compc(String[] args) throws Exception
    {
        write("MyComp.mxml", "<?xml version=\"1.0\"?>\n"
              + "<mx:Button xmlns:mx=\"http://www.macromedia.com/2003/mxml\" label=\"Mine\"/>\n");
        write("Helper.as", "class Helper extends mx.core.UIComponent\n{\n\tvar size:Number;\n"
              + "\tfunction twice(n:Number):Number\n\t{\n\t\treturn n * 2;\n\t}\n}\n");
        run("flex.compiler.swc.CompCompiler", tmp.getRoot(), args);
        return new File(tmp.getRoot(), "lib.swc");
    }

    private static void run(String main, File dir, String[] args) throws Exception
    {
        // -webroot is made absolute here because the child runs in another folder, where the
        // relative src/main/webapp would not resolve.
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            main, "-webroot", new File("src/main/webapp").getAbsolutePath()}));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout leaves a single stream to drain.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Draining the output before waitFor keeps the child from blocking on a full pipe; the
        // text becomes the failure message if the exit code is not 0.
        String out = read(p.getInputStream());
        assertEquals(out, 0, p.waitFor());
    }

    @Test
    public void buildsSwcFromMxmlAndActionScript() throws Exception
    {
        checkSwc(compc(new String[] {"-o", "lib.swc", "MyComp.mxml", "Helper.as"}));
    }

    /**
     * A library file names the components of a namespace; the SWC is named after it.
     */
    @Test
    public void buildsSwcFromLibraryFile() throws Exception
    {
        // The library file declares namespace * with both components, so compc finds MyComp.mxml
        // and Helper.as by name in the folder.
        write("lib.sws", "<library><namespace uri=\"*\"><component name=\"MyComp\"/>"
              + "<component name=\"Helper\"/></namespace></library>");
        checkSwc(compc(new String[] {"lib.sws"}));
    }

    /**
     * An application in a folder holding only the SWC (read as a library, the .asi files declaring
     * its classes) links the components from it.
     */
    @Test
    public void applicationLinksComponentsOfSwc() throws Exception
    {
        File app = tmp.newFolder("app");
        // renameTo reports failure by returning false, so its result is asserted; the app folder
        // then holds only lib.swc.
        assertTrue(compc(new String[] {"-o", "lib.swc", "MyComp.mxml", "Helper.as"}).renameTo(new File(app, "lib.swc")));
        FileWriter w = new FileWriter(new File(app, "App.mxml"));
        w.write("<?xml version=\"1.0\"?>\n<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\" xmlns=\"*\">\n"
                + "  <MyComp/>\n  <mx:Script>var h:Helper;</mx:Script>\n</mx:Application>\n");
        w.close();
        // Mxmlc compiles App.mxml in the app folder, where MyComp and Helper can come only from
        // lib.swc.
        run("flex.tools.Mxmlc", app, new String[] {"App.mxml"});
        StringWriter s = new StringWriter();
        InputStream in = new FileInputStream(new File(app, "App.swf"));
        // Prints App.swf as text so that exported names can be searched.
        new TagDecoder(in).parse(new SwfxPrinter(new PrintWriter(s, true)));
        in.close();
        assertTrue(s.toString(), s.toString().indexOf("name='MyComp'/>") > 0);
        assertTrue(s.toString(), s.toString().indexOf("name='Helper'/>") > 0);
        // Helper's code came from the SWC's library movie
        assertTrue(s.toString(), s.toString().indexOf("'twice'") > 0);
    }

    /**
     * -flashmx with -o takes one component; a property whose declared type does not resolve
     * (here Void) is still exported.
     */
    @Test
    public void buildsFlashMxSwcOfOneComponent() throws Exception
    {
        write("Holder.as", "class Holder extends mx.core.UIComponent\n{\n\t[Inspectable]\n\tvar done:Void;\n}\n");
        ZipFile zip = new ZipFile(compc(new String[] {"-flashmx", "-o", "lib.swc", "Holder.as"}));
        String catalog = read(zip.getInputStream(zip.getEntry("catalog.xml")));
        // The catalog keeps the declared type as written, even though it does not resolve.
        assertTrue(catalog, catalog.indexOf("<property id=\"done\" type=\"Void\">") > 0);
        String asi = read(zip.getInputStream(zip.getEntry("Holder.asi")));
        // In the .asi the type is dropped, and the declaration is just public var done;.
        assertTrue(asi, asi.indexOf("public var done;") > 0);
        zip.close();
    }

    /**
     * Shared by the two SWC tests built from MyComp.mxml and Helper.as.
     */
    private static void checkSwc(File swc) throws Exception
    {
        ZipFile zip = new ZipFile(swc);
        String catalog = read(zip.getInputStream(zip.getEntry("catalog.xml")));
        assertTrue(catalog, catalog.indexOf("<component id=\"MyComp\" class=\"MyComp\"") > 0);
        assertTrue(catalog, catalog.indexOf("<component id=\"Helper\" class=\"Helper\"") > 0);
        String asi = read(zip.getInputStream(zip.getEntry("Helper.asi")));
        // Helper's .asi declares it intrinsic, with only the signature of twice and not its body.
        assertTrue(asi, asi.indexOf("intrinsic class Helper extends mx.core.UIComponent") >= 0);
        assertTrue(asi, asi.indexOf("public function twice(n:Number):Number;") > 0);
        assertNotNull(zip.getEntry("MyComp.asi"));

        StringWriter s = new StringWriter();
        // Library.swf holds the compiled code, and both classes must appear in it as exports.
        new TagDecoder(zip.getInputStream(zip.getEntry("Library.swf"))).parse(new SwfxPrinter(new PrintWriter(s, true)));
        assertTrue(s.toString(), s.toString().indexOf("name='MyComp'/>") > 0);
        assertTrue(s.toString(), s.toString().indexOf("name='Helper'/>") > 0);
        zip.close();
    }
}
