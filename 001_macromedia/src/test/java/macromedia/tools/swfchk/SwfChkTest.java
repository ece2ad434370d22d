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
        String swf = TestMovies.write(TestMovies.tags(), tmp.getRoot(), "m").getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String script = "s = swf(@[0]); if (s.tags[1]._tag.password == \"$1$x$y\") { return s.header.framecount + 4; } return 1;";
        Process p = new ProcessBuilder(new String[] {java, "-cp", System.getProperty("java.class.path"),
                "macromedia.tools.swfchk.SwfChk", "-e", script, swf}).inheritIO().start();
        assertEquals(5, p.waitFor());
    }
}
