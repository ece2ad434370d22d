package macromedia.tools.swfchk;

import static org.junit.Assert.assertEquals;

import java.io.File;

import macromedia.swf.TestMovies;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwfChkTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs a rule script against a movie; the exit status is the script's result.
     */
    @Test
    public void exitStatusIsTheResult() throws Exception
    {
        // The expected 5 is the frame count plus 4, so the test passes only when the movie has one
        // frame and its second tag carries that password; any other path exits with 1.
        String swf = TestMovies.write(TestMovies.tags(), tmp.getRoot(), "m").getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String script = "s = swf(@[0]); if (s.tags[1]._tag.password == \"$1$x$y\") { return s.header.framecount + 4; } return 1;";
        // SwfChk runs in its own JVM because its result is the process exit status; inheritIO lets
        // its output appear in the test log.
        Process p = new ProcessBuilder(new String[] {java, "-cp", System.getProperty("java.class.path"),
                "macromedia.tools.swfchk.SwfChk", "-e", script, swf}).inheritIO().start();
        assertEquals(5, p.waitFor());
    }

    /**
     * A UTF-8 rule file: unary minus takes only its operand, assignments chain from the right, and
     * the file may end with an if that has no else.
     */
    @Test
    public void rulesFileParsesAsWritten() throws Exception
    {
        File rules = tmp.newFile("r.rgs");
        java.io.OutputStream out = new java.io.FileOutputStream(rules);
        // The non-ASCII comment line checks that the file is read as UTF-8, and the file ends with
        // an if that has no else.
        out.write(("# Größe\na = b = 2;\nn = -a + 5;\nif (n == 3) { return n + a + b; }\n").getBytes("UTF-8"));
        out.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(new String[] {java, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                "macromedia.tools.swfchk.SwfChk", "-f", rules.getPath()}).inheritIO().start();
        // a = b = 2, then n = -a + 5 = 3 (it would be -7 if the minus took the whole sum), so the
        // if returns 3 + 2 + 2 = 7.
        assertEquals(7, p.waitFor());
    }
}
