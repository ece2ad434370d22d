package flex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.compiler.swc.ManifestLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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
        return run("-Djava.awt.headless=true", tool, args, 0);
    }

    private String run(String jvmOption, String tool, String[] args, int exitCode) throws Exception
    {
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), jvmOption, "-cp",
            System.getProperty("java.class.path"), tool}));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        assertEquals(out.toString(), exitCode, p.waitFor());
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
        String schema = read(xsd);
        assertTrue(schema, schema.indexOf("targetNamespace='http://www.macromedia.com/2003/mxml'") > 0);
        assertTrue(schema, schema.indexOf("<element name='Button' type='mx:mx.controls.Button'") > 0);
        assertTrue(schema, schema.indexOf("<element name='Application' type='mx:mx.core.Application'") > 0);

        // the schema validates MXML files, and combines into a hub schema that includes it
        write("ok.mxml", "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\" width=\"100\"/>");
        write("bad.mxml", "<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\"><mx:Bogus/></mx:Application>");
        String schemaOption = "-Dschema=" + xsd.getPath();
        run(schemaOption, "flex.tools.SchemaValidator", new String[] {"ok.mxml"}, 0);
        String out = run(schemaOption, "flex.tools.SchemaValidator", new String[] {"bad.mxml"}, 1);
        assertTrue(out, out.indexOf("Bogus") > 0);
        write("hub.xsd", "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\" "
              + "targetNamespace=\"http://www.macromedia.com/2003/mxml\"><include schemaLocation=\"mxml.xsd\"/></schema>");
        File all = new File(tmp.getRoot(), "all.xsd");
        run("flex.tools.SchemaCombiner", new String[] {new File(tmp.getRoot(), "hub.xsd").getPath(), all.getPath()});
        assertTrue(read(all), read(all).indexOf("element name=\"Button\"") > 0);
    }

    private static void zip(File file, String[] entries) throws Exception
    {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2)
        {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
    }

    /**
     * An empty entry of a SWC is taken from the first SWC of the folder that has it.
     */
    @Test
    public void swcRepairerFillsEmptyEntries() throws Exception
    {
        File swc = new File(tmp.getRoot(), "main.swc");
        zip(swc, new String[] {"catalog.xml", "<componentPackage/>", "Button.asi", ""});
        File deps = tmp.newFolder("deps");
        zip(new File(deps, "other.swc"), new String[] {"Button.asi", "intrinsic class Button {};"});
        SwcRepairer.main(new String[] {swc.getPath(), deps.getPath()});
        ZipFile repaired = new ZipFile(swc);
        assertEquals("intrinsic class Button {};", read(repaired.getInputStream(repaired.getEntry("Button.asi"))));
        assertEquals("<componentPackage/>", read(repaired.getInputStream(repaired.getEntry("catalog.xml"))));
        repaired.close();
    }

    private void write(String name, String text) throws Exception
    {
        FileWriter w = new FileWriter(new File(tmp.getRoot(), name));
        w.write(text);
        w.close();
    }

    private static String read(File f) throws Exception
    {
        return read(new FileInputStream(f));
    }

    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; )
            s.write(c);
        in.close();
        return s.toString("UTF-8");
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
        write("Helper.as", "class Helper\n{\n}\n");
        File manifest = new File(tmp.getRoot(), "manifest.xml");
        run("flex.tools.ComponentManifest", new String[] {"-l", tmp.getRoot().getPath(), "-c", "Extra", "my.Extra",
                                                          "-o", manifest.getPath()});
        ManifestLoader loader = new ManifestLoader(new FileInputStream(manifest), manifest.getPath());
        loader.parse();
        assertEquals("Helper", loader.map.get("Helper"));
        assertEquals("my.Extra", loader.map.get("Extra"));
    }
}
