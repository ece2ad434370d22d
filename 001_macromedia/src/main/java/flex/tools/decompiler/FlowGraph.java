/*
 * Builds a control flow graph from a decoded action list. The constructor cuts the actions into
 * numbered blocks at labels, returns, withs and branches, and wires fall-through and branch edges.
 * It also builds a separate graph for each nested function definition. After construction,
 * findIDom and findPDom fill each block's idom and pdom by repeated depth-first searches.
 * calculateLoopTree relies on idom and groups blocks into a tree of loop Nodes linked through
 * loopParent. The blocks IntMap is the shared view behind every set made by blockSet and bitSet.
 * The print methods emit the graph, the dominator tree or the postdominator tree as dot text.
 */
package flex.tools.decompiler;

import flex.tools.Disassembler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.swf.Action;
import macromedia.swf.ActionDecoder;
import macromedia.swf.SwfDecoder;
import macromedia.swf.actions.Branch;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.Label;
import macromedia.swf.actions.With;
import macromedia.swf.types.ActionList;
import macromedia.util.Assert;
import macromedia.util.IntMap;

/**
 * FlowGraph is a control flow graph. The nodes are Blocks and the
 * edges are next and branch pointers. It also computes dominators,
 * postdominators and the loop tree, and can print itself as a dot graph.
 */
public class FlowGraph
{
    /**
     * Shared by all instances, so each graph, nested function graphs included, is named G0, G1 and
     * so on in creation order; that name is the dot graph id and the prefix of block ids.
     */
    private static int counter;

    private String name;
    
    /**
     * The constant pool in effect; it changes as ConstantPool
     * actions are scanned.
     */
    ConstantPool cpool;
    /**
     * Null for a top-level graph; the function constructor sets it only after createBlocks has
     * run, so it is still null while blocks are being created.
     */
    DefineFunction function;

    /**
     * Holds every block made by newBlock, keyed by block number; removeUnreachable empties blocks
     * but leaves them here, so size() and iteration still count them.
     */
    IntMap blocks;
    public Block entry, exit;
    
    /**
     * The FlowGraphs of functions nested in this graph
     */
    public List functions = new ArrayList();
    
    /**
     * Build a FlowGraph. This splits the action list up into
     * blocks and links them together with next and branch pointers.
     */
    public FlowGraph(ActionList actions, ConstantPool cpool)
    {
        name = "G" + counter++;
        
        this.cpool = cpool;

        blocks = new IntMap();
        // Runs after cpool is set because createBlocks reads and reassigns it while scanning, and
        // passes it on to nested function graphs.
        createBlocks(actions);
    }

    public FlowGraph(DefineFunction function, ConstantPool cpool)
    {
        this(function.actionList, cpool);
        this.function = function;
    }

    public Block newBlock()
    {
        Block b = new Block(this);
        // Registering the block here is what lets getBlock and the sets from blockSet and bitSet
        // find it by number.
        blocks.put(b.number, b);
        return b;
    }
    
    /**
     * Sparse set viewed through this graph's blocks, so iterating it yields the blocks themselves.
     */
    public SparseSet blockSet()
    {
        return new SparseSet(blocks);
    }

    /**
     * Create blocks and wire them up.
     */
    void createBlocks(ActionList actionList)
    {
        // allways start at entry with a single successor
        // even if its the exit

        entry = newBlock();
        // The block returned by setNext becomes the current block that the following actions are
        // appended to.
        Block b = entry.setNext(newBlock());
        
        // Maps each Label action to the block that starts at it; only labels already passed are
        // present, which is why forward targets need the fixup pass.
        HashMap map = new HashMap();
        // Blocks whose last action still needs an edge once every label and the exit are known:
        // forward branches, every With and every Return.
        ArrayList fixup = new ArrayList();

        for (int i = 0; i < actionList.size(); i++) {            
            Action a = actionList.getAction(i);

            switch (a.code) {
            case 256: // Label
                Label label = (Label) a;
                
                // if last action was a Branch, then we already created
                // successor; otherwise add one and fall through
                if (b.lastAction() != null)
                    b = b.setNext(newBlock());

                // A label reuses the current block while it is still empty, so consecutive labels
                // map to the same block; the Label action itself is not stored.
                map.put(label, b);
                continue;
            
            case 62: // Return

                b.addAction(a);
                // Queued so the fixup pass can give this block a branch edge to exit, which does
                // not exist yet.
                fixup.add(b);

                // The new block gets no fall-through edge from the returning block; if nothing
                // branches to it, it stays unreachable until removeUnreachable clears it.
                b = newBlock();
                continue;

            case 148: // With

                With with = (With) a;
                // A fresh With carrying the original endWith label is stored, so the fixup pass
                // can overwrite endWith with a block label without touching the decoded action.
                With newwith = new With();
                newwith.endWith = with.endWith; // aka label
                b.addAction(newwith);
                fixup.add(b);

                b = b.setNext(newBlock());
                continue;
                
            case 153: // Jump
            case 157: // If
                
                Branch branch = (Branch) a;

                // check if we have the label yet
                // if so, re-wire now or mark a fixup branch
                
                Block targetBlock = (Block) map.get(branch.target);
                // The branch is copied so the input Branch keeps its original target while the
                // copy is pointed at a block label.
                Branch newbranch = new Branch(branch.code);
                b.addAction(newbranch);
                
                if (targetBlock != null) {
                    // Backward branch: the label was already seen, so the edge is added at once.
                    newbranch.target = targetBlock.label; // == targetBlock
                    b.setBranch(targetBlock);
                } else {
                    newbranch.target = branch.target; 
                    fixup.add(b);
                }

                // A Jump never falls through, so the next block starts unlinked; an If also gets a
                // fall-through edge to the new block for its false case.
                if (a.code == 153) {
                    b = newBlock();
                } else {
                    b = b.setNext(newBlock());
                }
                
                continue;

            case 142: // DefineFunction2
            case 155: // DefineFunction
                b.addAction(a);
                DefineFunction function = (DefineFunction) a;
                // The nested graph is built now, with the pool in effect at this point, and the
                // DefineFunction action also stays in this block.
                functions.add(newFlowGraph(cpool, function));
                continue;

            case 136: // ConstantPool
                // Later actions and nested functions see this pool from here on; once construction
                // ends, the field holds the last pool scanned.
                cpool = (ConstantPool) a;
                b.addAction(a);
                continue;
                                
            default:
                b.addAction(a);
            }
        }
        
        if (b.lastAction() != null)
            b = b.setNext(newBlock()); // always an exit
        
        // exit is therefore always an empty block. For example, actions [Push, Return] give entry
        // -> B1 holding both actions, then an empty B2 that becomes exit, with B1 branching to it.
        exit = b;
        
        for (Iterator i = fixup.iterator(); i.hasNext(); ) {
            b = (Block) i.next();
            Action a = b.lastAction();

            switch (a.code) {
            case 153: // Jump
            case 157: // If
                Branch branch = (Branch) a;
                // map now holds every label in the list; the lookup relies on the branch target
                // being one of them.
                Block targetBlock = (Block) map.get(branch.target); 
                branch.target = targetBlock.label; // == targetBlock
                b.setBranch(targetBlock);
                continue;

            case 148: // With

                With with = (With) a;
                targetBlock = (Block) map.get(with.endWith); 
                with.endWith = targetBlock.label;
                b.setBranch(targetBlock);
                continue;
                
            case 62: // Return
                // a return branches to the exit block
                b.setBranch(exit);
                continue;
                
            default:
                Assert.testAssertion(false, "invalid fixup action " + Disassembler.actionNames[a.code]);
            }
        }
    }
    
    /**
     * Builds the graph for a nested function; it is called from createBlocks while this graph's
     * constructor is still running.
     */
    FlowGraph newFlowGraph(ConstantPool cpool, DefineFunction function)
    {
        return new FlowGraph(function, cpool);
    }

    /**
     * Find all the blocks reachable from entry and 
     * clear the ones that aren't. Return true if
     * any blocks were cleared.
     */
    public boolean removeUnreachable()
    {
        // reached holds every block on some path from entry; the other blocks lose their edges and
        // actions but stay in blocks.
        ISet reached = bitSet();

        dfs(entry, null, reached);

        boolean changed = false;

        for (Iterator i = iterator(); i.hasNext(); ) {
            Block b = (Block) i.next();
            
            if (!reached.contains(b)) {
                b.setNext(null);
                b.setBranch(null);
                b.actions.clear();
                changed = true;
            }   
        }

        return changed;
    }

    /**
     * Walks z up the idom tree until it dominates b, unless b already dominates z. For example,
     * with idom(b) = h and idom(z) = h, z climbs to h, which dominates b. findIDom must have run
     * first.
     */
    Block commonDominator(Block z, Block b)
    {
        if (dominates(b, z))
            return b;

        while (!dominates(z, b)) {
            z = z.idom;
        }

        return z;
    }

    /**
     * True when b appears on z's idom chain, z itself included, so every block dominates itself;
     * false once the chain runs past the root.
     */
    boolean dominates(Block b, Block z)
    {
        for (Block dom = z; dom != b; dom = dom.idom) {
            if (dom == null)
                return false; 
        }
        return true;
    }

    /*
      Collects the blocks from s up the postdominator tree,
      stopping at the postdominator of b.
    */
    ISet findControlDependence(Block b, Block s)
    {
        ISet depends = blockSet();

        // s is included and b.pdom is not; for example, the pdom chain s -> x -> b.pdom yields {s,
        // x}.
        for (Block x = s; x != b.pdom; x = x.pdom) {
            depends.add(x);
        }

        return depends;
    }

    /**
     * DFS from n along succ, never entering block skip
     */
    ISet dfs(Block n, Block skip, ISet done)
    {
        // skip is never marked, so blocks reachable only through it stay out of done; recursion
        // depth grows with path length.
        if (n == skip) {
            return done;
        }

        // Marking before recursing stops cycles from looping forever.
        done.add(n);

        for (Iterator i = n.succ.iterator(); i.hasNext(); ) {
            Block s  = (Block)i.next();
            if (!done.contains(s)) 
                dfs(s, skip, done);
        }

        return done;
    }
        
    /**
     * DFS from n along pred, never entering block skip
     */
    ISet rdfs(Block n, Block skip, ISet done)
    {
        if (n == skip) {
            return done;
        }

        done.add(n);

        for (Iterator i = n.pred.iterator(); i.hasNext(); ) {
            Block p  = (Block)i.next();
            if (!done.contains(p)) 
                rdfs(p, skip, done);
        }

        return done;
    }

    /**
     * Finds the idoms and children of all nodes.
     * 
     * The nodes dominated by n are the reachable nodes that become
     * unreachable when n is skipped. Dropping the dominated nodes of
     * each child leaves the immediate children of n.
     */
    public void findIDom()
    {
        ISet reachable = dfs(entry, null, bitSet());

        for (Iterator i = reachable.iterator(); i.hasNext(); ) {

            Block n =  (Block)i.next();            // node
            // notdom is what entry still reaches when n is cut out; when n is entry it is empty,
            // so entry dominates every other reachable block.
            ISet notdom = dfs(entry, n, bitSet()); // dfs that doesn't dominate
            // This is the set n dominates, without n itself. For entry -> A -> B and entry -> C ->
            // B, cutting A still reaches B, so A dominates nothing, while entry dominates A, B and
            // C.
            n.ichildren = bitSet().addAll(reachable).removeAll(notdom).remove(n);
        }

        for (Iterator i = reachable.iterator(); i.hasNext(); ) {

            Block n = (Block)i.next(); // node
            
            // barf the children of the childen of n
            for (Iterator j = n.ichildren.iterator(); j.hasNext(); ) {
                Block c = (Block)j.next(); // child
                // This strips blocks that are also dominated by one of n's children; for entry in
                // the example, A, B and C dominate nothing, so {A, B, C} remain and B's idom
                // becomes entry.
                n.ichildren.removeAll(c.ichildren);
            }

            // immediate dominator
            for (Iterator j = n.ichildren.iterator(); j.hasNext(); ) {
                Block c = (Block)j.next();
                // Blocks unreachable from entry never appear here, so this method does not set
                // their idom.
                c.idom = n;
            }
        }
    }

    /**
     * Mirror of findIDom on pred edges from exit: n postdominates the blocks that can no longer
     * reach exit backward once n is cut out, and each block's pdom becomes its immediate
     * postdominator. Blocks that cannot reach exit do not get their pdom set here.
     */
    void findPDom()
    {
        ISet reachable = rdfs(exit, null, bitSet());

        for (Iterator i = reachable.iterator(); i.hasNext(); ) {

            Block n =  (Block)i.next();            // node
            ISet notdom = rdfs(exit, n, bitSet()); // dfs that doesn't dominate
            n.pchildren = bitSet().addAll(reachable).removeAll(notdom).remove(n);
        }

        for (Iterator i = reachable.iterator(); i.hasNext(); ) {

            Block n = (Block)i.next(); // node
            
            // barf the children of the childen of n
            for (Iterator j = n.pchildren.iterator(); j.hasNext(); ) {
                Block c = (Block)j.next(); // child
                n.pchildren.removeAll(c.pchildren);
            }

            // immediate postdominator
            for (Iterator j = n.pchildren.iterator(); j.hasNext(); ) {
                Block c = (Block)j.next();
                c.pdom = n;
            }
        }
    }


    /**
     * Dense set over the same block map; the dominator and loop passes use it for sets built from
     * the whole graph.
     */
    public DenseSet bitSet()
    {
        return new DenseSet(blocks);
    }

    /**
     * Gathers a loop body backward from the generators toward head. Each block found is replaced
     * by its outermost enclosing loop via loopAncestor, so an inner loop is absorbed whole. Body
     * and head are then wrapped in a new Node of the given kind, which becomes their loopParent.
     */
    void findBody(ISet generators, Block head, String kind)
    {
        ISet loop = blockSet();
        ISet queue = blockSet();

        for (Iterator gen = generators.iterator(); gen.hasNext(); ) {
            
            Block b = (Block) gen.next();
            
            Node l = loopAncestor(b);
            
            if (!loop.contains(l)) {
                loop.add(l);
                queue.add(l);
            }
        }

        // The iterator is fetched again after each removal, so units added to queue during the
        // scan are still seen; the loop ends when queue is empty.
        for (Iterator i = queue.iterator(); i.hasNext(); i = queue.iterator()) {
            
            Block b = (Block) i.next();
            queue.remove(b);

            for (Iterator j = b.loopEntry.pred.iterator(); j.hasNext(); ) {

                Block p = (Block) j.next();
                // Stopping at head keeps the body to the blocks between the header and the
                // generators.
                if (p == head) continue;

                Node l = loopAncestor(p);

                if (!loop.contains(l)) {
                    queue.add(l);
                    loop.add(l);
                }
            }
        }

        loop.add(head);
        
        Node x = new Node(kind);
        x.loopContains = loop;
        x.loopEntry = head;
        x.loopParent = null;

        for (Iterator i = loop.iterator(); i.hasNext(); ) {

            Block b = (Block) i.next();
            // Members now resolve to x through loopAncestor, so later findBody calls treat this
            // whole loop as one unit.
            b.loopParent = x;
        }
    }
    
    /**
     * Looks at the back edges into b marked by the last Dfs, and z climbs to the common dominator
     * of b and every back-edge source. If z is b, b heads a single loop whose body is gathered
     * now. Otherwise the sources are stored in z.generators and the loop is built when postorder
     * reaches z, which it does later because a dominator finishes after the blocks it dominates.
     */
    void findLoop(Block b)
    {
        Block z = b;
        ISet loop = bitSet();

        for (Iterator i = b.pred.iterator(); i.hasNext(); ) {

            Block p = (Block) i.next();

            // back edge into b
            if (p.back.contains(b)) {
                z = commonDominator(z, p);
                // A self-loop, where p is b, moves z but is not added to the body set.
                if (!loop.contains(p) && p != b)
                    loop.add(p);
            }
        }

        if (z != b) {
            // pile into a multi
            z.generators.addAll(loop);
        } else {
            // single loop
            findBody(loop, z, "single");
        }
    }

    /**
     * Requires findIDom first, because findLoop calls commonDominator. Every block is reset to a
     * one-block loop of its own, then a fresh Dfs marks back edges and blocks are visited in
     * postorder. That way nested loops collapse before the loops that enclose them.
     */
    void calculateLoopTree()
    {
        for (Iterator i = iterator(); i.hasNext(); ) {
            
            Block b = (Block)i.next();
            b.loopParent = null;
            b.generators = bitSet();
            b.loopEntry = b;
            b.loopContains = blockSet().add(b);
        }

        // eat the generators of each node w/ generators
        for (Iterator i = new Dfs().postorder(); i.hasNext(); ) {

            Block b = (Block)i.next();
            if (!b.generators.isEmpty()) {
                findBody(b.generators, b, "multi");
            }
            findLoop(b);
        }

        // exit generates the root and entry is its head, so everything that reaches exit backward
        // ends up under one root Node; blocks that cannot reach exit are not gathered here.
        ISet exitGenerators = blockSet().add(exit);
        findBody(exitGenerators, entry, "root");
    }

    /**
     * Returns the outermost loop Node that contains b, or b itself when it belongs to no loop yet.
     */
    Node loopAncestor(Block b)
    {
        Node l = b;

        while (l.loopParent != null) {

            l = l.loopParent;
        }

        return l;
    }

    /**
     * Yields the Block values of blocks in IntMap order; remove deletes the block from the graph's
     * map.
     */
    public Iterator iterator()
    {
        return new Iterator() {

            Iterator i;
            
            {
                i = blocks.iterator();
            }
            
            public boolean hasNext()
            {
                return i.hasNext();
            }

            public Object next()
            {
                Map.Entry e = (Map.Entry) i.next();
                return (Block) e.getValue();
            }
            
            public void remove()
            {
                i.remove();
            }};
    }

    public Block getBlock(int number)
    {
        return (Block) blocks.get(number);
    }

    public int size()
    {
        return blocks.size();
    }

    /**
     * Numbers blocks depth-first from entry. pre counts up from 1 and rpost counts down from
     * size(). Each block's back set records successors still on the recursion stack, and
     * postorderList keeps the finishing order. All the work happens in the constructor, which
     * first resets pre and rpost on every block.
     */
    class Dfs
    {
        private int preorder, rpostorder;
        private ArrayList postorderList = new ArrayList();
        private Node skip;

        Dfs()
        {
            this(null);
        }

        /**
         * Dfs constructor.
         * 
         * @param skip a node whose incoming edges are not followed
         */
        Dfs(Node skip)
        {
            this.skip = skip;
            preorder = 1;
            rpostorder = size();
    
            for (Iterator i = iterator(); i.hasNext(); ) {
                Block b = (Block) i.next();
                b.pre = 0;
                b.rpost = 0;
            }
            
            dfs(entry);
        }
    
        void dfs(Block n)
        {
            n.pre = preorder++;
            n.back = blockSet();
    
            for (Iterator i = n.succ.iterator(); i.hasNext(); ) {
                Block s = (Block) i.next();
    
                if (s == skip) {
                    continue; 
                } else if (s.pre == 0) {
                    dfs(s);
                } else if (s.rpost == 0) { // back edge
                    n.back.add(s); 
                } else if (n.pre < s.pre) { // fwd
                    
                }
            }
            
            // The first block to finish gets size(); since size() counts cleared and unreachable
            // blocks too, rpost values need not reach 1.
            n.rpost = rpostorder--;
            postorderList.add(n);
        }
        
        Iterator postorder()
        {
            return postorderList.iterator();
        }
    }

    /**
     * Print a graph of the dominator tree.
     */
    public void printIdom(PrintWriter out, boolean disassemble)
    {
        startGraph(out);
        
        // print all nodes and links
        for (Iterator i = iterator(); i.hasNext(); ) {
            Block block = (Block) i.next();
            out.println(block + "[label=\"" + formatLabel(block, disassemble) + "\"]");

            if (block.idom != null) {
                // Edges run from immediate dominator to child. Node ids here are bare block names,
                // while printBlocks prefixes them with the graph name. findIDom must run first.
                out.println(block.idom + " -> " + block + " ");
            }
        }

        endGraph(out);
    }
    
    /**
     * Same as printIdom but draws pdom edges, which findPDom fills.
     */
    public void printPdom(PrintWriter out, boolean disassemble)
    {
        startGraph(out);
        
        // print all nodes and links
        for (Iterator i = iterator(); i.hasNext(); ) {
            Block block = (Block) i.next();
            out.println(block + "[label=\"" + formatLabel(block, disassemble) + "\"]");

            if (block.pdom != null) {
                out.println(block.pdom + " -> " + block + " ");
            }
        }

        endGraph(out);
    }

    /**
     * Print a dot graph with only the mainline branches.
     * 
     * @param disassemble if true print disassembler output
     */
    public void printTo(PrintWriter out, boolean disassemble)
    {
        startGraph(out);

        printBlocks(out, disassemble);
        
        // Nested function graphs go into subgraphs of the same output and are always disassembled;
        // blockname keeps their block ids apart from this graph's.
        for (Iterator i = functions.iterator(); i.hasNext(); ) {
            FlowGraph fg = (FlowGraph) i.next();
            out.println("subgraph " + fg + " {");
            out.println("label = \"" + fg + "\";");
            out.println("color = blue;");
            fg.printBlocks(out, true);
            out.println("}");
        }

        endGraph(out);
    }

    /**
     * @param disassemble if true print disassembler output
     */
    private void printBlocks(PrintWriter out, boolean disassemble)
    {
        // print all nodes and links
        for (Iterator i = iterator(); i.hasNext(); ) {
            Block block = (Block) i.next();
            out.println(blockname(block) + "[label=\"" + formatLabel(block, disassemble) + "\"]");

            // Two successors mean a conditional: branch is the true edge and next is the false
            // edge; weight=2 asks dot to keep fall-through edges shorter and straighter.
            if (block.branch != null && block.next != null) {
                out.println(blockname(block) + " -> " + blockname(block.branch) + " [taillabel=T]");
                out.println(blockname(block) + " -> " + blockname(block.next) + " [taillabel=F,weight=2]");
            } else if (block.branch != null) {
                out.println(blockname(block) + " -> " + blockname(block.branch) + " ");
            } else if (block.next != null) {
                out.println(blockname(block) + " -> " + blockname(block.next) + " [weight=2] ");
            }
        }
    }

    private String blockname(Block block)
    {
        // The graph-name prefix keeps ids unique when several graphs share one dot file.
        return toString() + block;
    }

    private void endGraph(PrintWriter out)
    {
        out.println("}");
    }

    private void startGraph(PrintWriter out)
    {
        out.println("digraph " + this + " {");
        out.println("ratio=fill");
        out.println("ranksep=.1");
        out.println("nodesep=.2");
        out.println("rankdir=LR");
        out.println("edge [arrowsize=.7,labeldistance=1.0,labelangle=-45,labelfontsize=9]");
        out.println("node [fontsize=9,shape=box,width=.2,height=.2]");
    }

    /**
     * Makes a pretty label out of the action list that will
     * show up in the box. The result must be usable in a
     * string constant in a dot file, so raw '"' characters
     * are replaced.
     */
    String formatLabel(Block block, boolean disassemble)
    {
        if (disassemble == false) {
            return block.toString();
        }

        StringWriter b = new StringWriter();

        // println is overridden so each line ends in dot's left-justified \l escape inside the
        // label string instead of a real newline.
        PrintWriter out = new PrintWriter(b) {
            
            public void println()
            {
                try {
                    write(" \\l"); // dot left-justified line break
                } catch (Exception e) {
                    setError();
                }
            }
        };
        
        // The entry block of a function graph shows the function signature instead of its block
        // name.
        if (block == entry && function != null) {
            formatFunction(out);
        } else {
            out.println(block.toString());
        }

        formatBlock(out, block);
        // Double quotes become single quotes so the text can sit inside the dot label's quotes.
        return b.toString().replace('"', '\'');
    }
        
    void formatFunction(PrintWriter out)
    {
        out.print("function ");
        out.print(function.name);
        out.print("(");
        for (int i = 0; i < function.params.length; i++) {
            if (i > 0) out.print(", ");
            out.print(function.params[i]);
        }
        out.println(")");
    }
    
    void formatBlock(PrintWriter out, Block block)
    {
        // The disassembler uses the graph's current pool, and the loop below updates that field on
        // each ConstantPool action. Which pool a block is shown with therefore depends on print
        // order, and the change lasts after the call.
        Disassembler dis = new Disassembler(out, cpool, " ");

        Iterator i = block.actions.iterator();
        while (i.hasNext()) {
            Action action = (Action) i.next();
            action.visit(dis);
            if (action.code == 136) { // ConstantPool
                cpool = (ConstantPool) action;
            }
        }
        return;
    }

    /**
     * Options apply to the files named after them and stay on, and -idom takes precedence over
     * -pdom. Each other argument is decoded as one action list and printed to standard output as
     * dot text.
     */
    public static void main(String[] args) throws IOException 
    {
        boolean disassemble = false;
        boolean idom = false;
        boolean pdom = false;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-asm")) {
                disassemble = true;
            } else if (args[i].equals("-idom")) {
                idom = true;
            } else if (args[i].equals("-pdom")) {
                pdom = true;
            } else {
                File file = new File(args[i]);
                InputStream in = new FileInputStream(file);
                try {
                    ActionList actionList = new ActionDecoder(new SwfDecoder(in, 7)).decode((int)file.length());
                    // No constant pool is in effect until the list's own ConstantPool action.
                    FlowGraph g = new FlowGraph(actionList, null);
                    PrintWriter out = new PrintWriter(System.out, true);
                    if (idom) {
                        g.findIDom();
                        g.printIdom(out, disassemble);
                    } else if (pdom) {
                        g.findPDom();
                        g.printPdom(out, disassemble);
                    } else {
                        g.printTo(out, disassemble);
                    }
                } finally {
                    in.close();
                }
            }
        }
    }

    /**
     * Writes the disassembled graph and its nested functions to a file. A failure to open the file
     * is ignored, and PrintWriter reports later write errors only through checkError.
     */
    public void saveTo(String filename)
    {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
            try {
                printTo(out, true);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public String toString()
    {
        return name;
    }
}
