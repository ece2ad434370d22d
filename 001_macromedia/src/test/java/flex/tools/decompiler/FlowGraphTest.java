package flex.tools.decompiler;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import macromedia.swf.Action;
import macromedia.swf.ActionEncoder;
import macromedia.swf.SwfEncoder;
import macromedia.swf.TestMovies;
import macromedia.swf.actions.Branch;
import macromedia.swf.actions.Label;
import macromedia.swf.actions.Push;
import macromedia.swf.types.ActionList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the FlowGraph tool on encoded action lists and checks the dot text it prints.
 */
public class FlowGraphTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the actions as SWF version 7 data to a temp file and returns what FlowGraph.main
     * prints for the given option.
     */
    private String flowGraph(String option, ActionList actions) throws Exception
    {
        File f = tmp.newFile();
        SwfEncoder e = new SwfEncoder(7);
        new ActionEncoder(e, null).encode(actions);
        FileOutputStream out = new FileOutputStream(f);
        e.writeTo(out);
        out.close();
        // The tool prints to System.out, so it is captured here. It is put back in the finally
        // block even when the tool throws, or later tests would print into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try
        {
            FlowGraph.main(new String[] {option, f.getPath()});
        }
        finally
        {
            System.setOut(old);
        }
        return b.toString();
    }

    /**
     * Prints the flow graph of a file of raw actions as a dot graph.
     */
    @Test
    public void graphOfRawActions() throws Exception
    {
        String dot = flowGraph("-asm", TestMovies.actions());
        // the If block branches to the With block and falls through to the Jump block, which loops back
        assertTrue(dot, dot.indexOf("G0B2[label=\"B2 \\l Push true \\l If L1 \\l\"]") >= 0);
        assertTrue(dot, dot.indexOf("G0B2 -> G0B4 [taillabel=T]") >= 0);
        assertTrue(dot, dot.indexOf("G0B3 -> G0B2 ") >= 0);
        // The function's body is drawn as its own subgraph, with the parameter list in its text.
        assertTrue(dot, dot.indexOf("subgraph G2 {") >= 0 && dot.indexOf("function (y, z)") >= 0);
    }

    private static Branch branch(int code, Label target)
    {
        Branch b = new Branch(code);
        b.target = target;
        return b;
    }

    /**
     * A loop B1 whose body branches (B2) to B3 or B4, which join in B5 before
     * jumping back: B5, not the exit block B6 of the loop, postdominates the branches.
     */
    @Test
    public void postdominatorsOfALoopWithABranch() throws Exception
    {
        Label top = new Label(), other = new Label(), join = new Label(), end = new Label();
        // The labels split the list into blocks B1 to B6 in order. B1 runs from top to the first
        // branch and B2 holds the second Push and branch. B3 runs up to the jump to join, B4
        // starts at other, B5 starts at join and jumps back to top, and B6 starts at end.
        Action[] actions = {top, new Push(Boolean.TRUE), branch(0x9D, end), new Push(Boolean.TRUE), branch(0x9D, other),
            new Action(0x07), branch(0x99, join), other, new Action(0x06), join, new Action(0x07), branch(0x99, top),
            end, new Action(0x06)};
        ActionList a = new ActionList();
        for (int i = 0; i < actions.length; i++)
            a.append(actions[i]);
        String dot = flowGraph("-pdom", a);
        // (?s) lets . cross line ends, and the pattern needs the four edges in exactly this order.
        assertTrue(dot, dot.matches("(?s).*B5 -> B2 .*B5 -> B3 .*B5 -> B4 .*B1 -> B5 .*"));
    }
}
