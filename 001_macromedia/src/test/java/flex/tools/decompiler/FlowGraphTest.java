package flex.tools.decompiler;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import macromedia.swf.ActionEncoder;
import macromedia.swf.SwfEncoder;
import macromedia.swf.TestMovies;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlowGraphTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prints the flow graph of a file of raw actions as a dot graph.
     */
    @Test
    public void graphOfRawActions() throws Exception
    {
        File f = tmp.newFile("a.abc");
        SwfEncoder e = new SwfEncoder(7);
        new ActionEncoder(e, null).encode(TestMovies.actions());
        FileOutputStream out = new FileOutputStream(f);
        e.writeTo(out);
        out.close();
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try
        {
            FlowGraph.main(new String[] {"-asm", f.getPath()});
        }
        finally
        {
            System.setOut(old);
        }
        String dot = b.toString();
        // the If block branches to the With block and falls through to the Jump block, which loops back
        assertTrue(dot, dot.indexOf("G0B2[label=\"B2 \\l Push true \\l If L1 \\l\"]") >= 0);
        assertTrue(dot, dot.indexOf("G0B2 -> G0B4 [taillabel=T]") >= 0);
        assertTrue(dot, dot.indexOf("G0B3 -> G0B2 ") >= 0);
        assertTrue(dot, dot.indexOf("subgraph G2 {") >= 0 && dot.indexOf("function (y, z)") >= 0);
    }
}
