package flex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.compiler.swc.ManifestLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compiler's tools that load the framework, run from their main in a child JVM
 * (they exit) with the project's web application.
 */
public class CompilerToolsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(String tool, String[] args) throws Exception
    {
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), tool}));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    private static String webroot()
    {
        return new File("src/main/webapp").getAbsolutePath();
    }

    @Test
    public void schemaGeneratorWritesSchemaOfManifestComponents() throws Exception
    {
        File xsd = new File(tmp.getRoot(), "mxml.xsd");
        run("flex.compiler.schema.SchemaGenerator", new String[] {"-webroot", webroot(), "-o", xsd.getPath()});
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(xsd);
        for (int c; (c = in.read()) >= 0; )
            s.write(c);
        in.close();
        String schema = s.toString("UTF-8");
        assertTrue(schema, schema.indexOf("targetNamespace='http://www.macromedia.com/2003/mxml'") > 0);
        assertTrue(schema, schema.indexOf("<element name='Button' type='mx:mx.controls.Button'") > 0);
        assertTrue(schema, schema.indexOf("<element name='Application' type='mx:mx.core.Application'") > 0);
    }

    @Test
    public void conversionHelperListsSourcesOfComponent() throws Exception
    {
        String out = run("flex.compiler.swc.ConversionHelper", new String[] {"-webroot", webroot(), "mx.controls.Button"});
        assertTrue(out, out.indexOf("${dir}/mx/controls/Button.as") > 0);
        assertTrue(out, out.indexOf("mx/core/UIComponent.as") > 0);
    }

    @Test
    public void componentManifestCollectsComponents() throws Exception
    {
        FileWriter w = new FileWriter(new File(tmp.getRoot(), "Helper.as"));
        w.write("class Helper\n{\n}\n");
        w.close();
        File manifest = new File(tmp.getRoot(), "manifest.xml");
        run("flex.tools.ComponentManifest", new String[] {"-l", tmp.getRoot().getPath(), "-c", "Extra", "my.Extra",
                                                          "-o", manifest.getPath()});
        ManifestLoader loader = new ManifestLoader(new FileInputStream(manifest), manifest.getPath());
        loader.parse();
        assertEquals("Helper", loader.map.get("Helper"));
        assertEquals("my.Extra", loader.map.get("Extra"));
    }
}
