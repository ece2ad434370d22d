package flex.tools.decompiler;

import java.util.ArrayList;
import java.util.List;

import macromedia.swf.Action;
import macromedia.swf.actions.Label;

/**
 * A basic block of a FlowGraph: a run of actions entered at the top, left by
 * falling through to next or by branching to branch. Blocks are numbered in
 * the order the graph makes them.
 */
public class Block extends Node
{
    /**
     * The block's Action objects in program order; lastAction reads the end of this list.
     */
    public List actions = new ArrayList();
    /** the label branches to this block jump to */
    public Label label = new Label();
    /**
     * next and branch may be the same block; succ then holds it only once.
     */
    public Block next;
    public Block branch;
    public ISet succ;
    public ISet pred;

    // dominator trees
    public Block idom;
    public Block pdom;
    public ISet ichildren;
    public ISet pchildren;

    // depth first search and loops
    public int pre;
    public int rpost;
    public ISet back;
    public ISet generators;

    public Block(FlowGraph graph)
    {
        // The graph's size at creation becomes the block's number, as the class comment describes.
        number = graph.size();
        succ = graph.blockSet();
        pred = graph.blockSet();
    }

    public Action lastAction()
    {
        // Null for a block that has no actions yet.
        return actions.isEmpty() ? null : (Action) actions.get(actions.size() - 1);
    }

    public void addAction(Action a)
    {
        actions.add(a);
    }

    /**
     * Makes b the fall-through successor, or removes it for null, and returns b.
     */
    public Block setNext(Block b)
    {
        // When next and branch are the same block the edge is kept, because the branch still
        // leaves by it.
        if (next != null && next != branch)
            unlink(next);
        next = b;
        if (b != null)
            link(b);
        return b;
    }

    /**
     * Makes b the branch successor, or removes it for null, and returns b.
     */
    public Block setBranch(Block b)
    {
        // The same shared-edge rule as in setNext.
        if (branch != null && branch != next)
            unlink(branch);
        branch = b;
        if (b != null)
            link(b);
        return b;
    }

    private void link(Block b)
    {
        succ.add(b);
        b.pred.add(this);
    }

    private void unlink(Block b)
    {
        succ.remove(b);
        b.pred.remove(this);
    }

    public String toString()
    {
        return "B" + number;
    }
}
