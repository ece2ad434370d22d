/*
 * Runs LicenseTool's main against a web application built in a temporary folder, with standard
 * output and error captured. With no serial installed, -info must report the Developer Edition and
 * the loopback range. An -install of a key that does not decode must be refused on standard error,
 * and license.properties must stay byte for byte as it was.
 */
package flex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseToolTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Points System.out and System.err at the out and err buffers, then restores the old streams
     * in finally, so that later output still reaches the console even if main throws.
     */
    private void run(String[] args)
    {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try
        {
            LicenseTool.main(args);
        }
        finally
        {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    @Test
    public void infoWithoutSerialIsDeveloperEdition() throws Exception
    {
        File webapp = tmp.newFolder("webapp");
        new File(webapp, "WEB-INF/flex").mkdirs();
        run(new String[] {"-info", webapp.getPath()});
        assertTrue(out.toString(), out.toString().indexOf("License: Developer Edition") != -1);
        assertTrue(out.toString(), out.toString().indexOf("127.0.0.0/8") != -1);
    }

    @Test
    public void installRefusesKeyThatDoesNotDecode() throws Exception
    {
        File webapp = tmp.newFolder("webapp");
        File flexdir = new File(webapp, "WEB-INF/flex");
        flexdir.mkdirs();
        File props = new File(flexdir, "license.properties");
        FileOutputStream fos = new FileOutputStream(props);
        fos.write("serial.number=\nother=1\n".getBytes("ISO-8859-1"));
        fos.close();
        // This snapshot is compared after the refused install, which proves the file was not
        // rewritten.
        byte[] before = Files.readAllBytes(props.toPath());

        run(new String[] {"-install", "ABCDEF-12345-12345-12345", webapp.getPath()});
        assertTrue(err.toString(), err.toString().indexOf("not installed because it is invalid") != -1);
        assertArrayEquals(before, Files.readAllBytes(props.toPath()));
    }
}
