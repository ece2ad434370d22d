/*
 * Rebuilds an ActionScript AsNode tree from an AVM1 action list by turning it into a FlowGraph of
 * blocks and repeating passes over the blocks until a pass changes nothing. Each block's actions
 * list mixes raw Action objects and AsNodes and works like an operand stack: a reduce helper
 * consumes the AsNodes just below an action and writes the new node back at the lowest freed slot.
 * Block walks merge straight-line blocks and then rebuild for-in, if, if/else, while, do-while, ||
 * and && patterns from the branch shape. The cpool, registers and graph fields are shared by these
 * steps, and a nested instance with the same pool and register names is built for each function
 * body.
 */
package flex.tools;

import flex.tools.decompiler.Block;
import flex.tools.decompiler.FlowGraph;
import flex.tools.decompiler.ISet;

import java.util.Iterator;
import java.util.List;

import macromedia.asc.AsArrayReference;
import macromedia.asc.AsAsciiToChar;
import macromedia.asc.AsCallFunction;
import macromedia.asc.AsCharToAscii;
import macromedia.asc.AsClass;
import macromedia.asc.AsCloneSprite;
import macromedia.asc.AsConstant;
import macromedia.asc.AsDelete;
import macromedia.asc.AsDoWhile;
import macromedia.asc.AsForIn;
import macromedia.asc.AsFunction;
import macromedia.asc.Functions;
import macromedia.asc.AsGoto;
import macromedia.asc.AsIf;
import macromedia.asc.AsKeywords;
import macromedia.asc.AsList;
import macromedia.asc.AsLocalVar;
import macromedia.asc.AsNode;
import macromedia.asc.AsNumber;
import macromedia.asc.AsOper;
import macromedia.asc.AsProperty;
import macromedia.asc.AsRemoveSprite;
import macromedia.asc.AsReturn;
import macromedia.asc.AsSetProperty;
import macromedia.asc.AsSetVariable;
import macromedia.asc.AsStartDrag;
import macromedia.asc.AsStop;
import macromedia.asc.AsStopDrag;
import macromedia.asc.AsStopSounds;
import macromedia.asc.AsStrict;
import macromedia.asc.AsString;
import macromedia.asc.AsStringLength;
import macromedia.asc.AsSubstring;
import macromedia.asc.AsToggleQuality;
import macromedia.asc.AsTrace;
import macromedia.asc.AsVariable;
import macromedia.asc.AsWhile;
import macromedia.asc.NodeTypes;
import macromedia.asc.TokenConstants;
import macromedia.swf.Action;
import macromedia.swf.ActionConstants;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.GotoFrame;
import macromedia.swf.actions.GotoFrame2;
import macromedia.swf.actions.Push;
import macromedia.swf.actions.StoreRegister;
import macromedia.swf.types.ActionList;
import macromedia.util.IntMap;

/**
 * A bytecode decompiler.
 * <P>
 * Translates AVM1 Action bytecode into an AS tree. The actions are split
 * into the basic blocks of a flow graph; within each block, instructions
 * and the values they consume are reduced to AsNode trees, and patterns of
 * blocks are then reduced to loops and conditionals until nothing changes.
 * Actions that cannot be reduced are wrapped in ActionNodes.
 */
public class Decompiler implements ActionConstants
{
	/**
	 * Names to use for register numbers instead of the numbers themselves,
	 * such as those set up by the DefineFunction2 register flags.
	 */
	private IntMap registers;

	/**
	 * Constant pool used by push for pool-index values; null until a constant-pool action (code
	 * 136) is reduced or a pool is passed in, and handed on to nested instances for function
	 * bodies.
	 */
	private ConstantPool cpool;

	/**
	 * When false, defineFunction and defineFunction2 emit empty bodies instead of rebuilding the
	 * nested action lists; the two-argument constructor leaves it false.
	 */
	private boolean decompileFunctions;

	/**
	 * Starts with no constant pool and an empty register-name map, so registers print as "$n"
	 * until a DefineFunction2 names them.
	 */
	public Decompiler(boolean decompileFunctions)
    {
        this(null, new IntMap(4));
		this.decompileFunctions = decompileFunctions;
    }

    public Decompiler(ConstantPool cpool, IntMap registers)
    {
        this.cpool = cpool;
		this.registers = registers;
    }

	/**
	 * The entry must be an Action, or the cast throws.
	 */
	Action removeAction(Block b, int action)
    {
		return (Action) b.actions.remove(action);
    }

	/**
	 * An AsIf with an else part can only be a stack value when the branch shapes built a ?:
	 * expression, so it is turned into a conditional operator as it is consumed as an operand.
	 */
	AsNode removeNode(Block b, int pos)
    {
		AsNode node = (AsNode) b.actions.remove(pos);
		AsIf ifnode;
		if (node.getType() == NodeTypes.kIf && (ifnode = (AsIf) node).getElseBody() != null)
			node = conditional(ifnode);
		return node;
    }

	/**
	 * ifNode built the AsIf with an inverted condition, the fall-through block as the then part
	 * and the branch block as the else part. This inverts again and swaps the arms so the original
	 * condition picks the branch value. Only child 0 of each arm is used, so each arm must hold
	 * one expression, as in c ? x : y.
	 */
	private AsOper conditional(AsIf ifnode)
    {
	   	AsNode cond = invert(ifnode.getCondition());
		AsNode texpr = ifnode.getElseBody().getChild(0);
		AsNode fexpr = ifnode.getBody().getChild(0);
		return new AsOper(AsOper.kConditionalOp, cond, texpr, fexpr);
    }

	private static final boolean debug = false;

    /**
	 * Walks the blocks reachable from the given block, merging blocks with
	 * a single predecessor into it and reducing enumerate and if patterns.
	 * Returns whether anything changed.
     */
	private boolean decompile(Block block, ISet done, ISet reduced)
    {
		// Marking the block before recursing stops back edges of loops from recursing without end
		// within one pass.
		done.add(block);
		boolean changed = false;
		// The block's own actions are reduced first so that the merge and pattern checks below see
		// nodes, not raw operands.
		changed |= reduce(block, reduced);

		Block tnext = block.next;
		Block tbranch = block.branch;

		if (tnext != null && !done.contains(tnext))
			changed |= decompile(tnext, done, reduced);

		if (tbranch != null && !done.contains(tbranch))
			changed |= decompile(tbranch, done, reduced);

		// A fall-through-only block is merged with its successor when that successor has exactly
		// one predecessor and is not itself a terminal block; the merged block takes over both
		// outgoing edges.
		if (tnext != null &&
			(tnext.next != null || tnext.branch != null) &&
			tbranch == null &&
			tnext.pred.cardinality() == 1)
        {
			reduce(tnext, reduced);
			block.actions.addAll(tnext.actions);
			block.setNext(tnext.next);
			block.setBranch(tnext.branch);
			tnext.setNext(null);
			tnext.setBranch(null);
			changed = true;
			// The merged block may now hold raw Actions from its successor, so it leaves the
			// reduced set and is scanned again next pass.
			reduced.remove(block);
        }
		else if (tbranch != null &&
			(tbranch.next != null || tbranch.branch != null) &&
			tnext == null &&
			tbranch.pred.cardinality() == 1)
        {
			// With only a branch edge, the trailing jump action (code 153) is redundant once the
			// target is appended, so it is dropped first.
			removeJump(block);
			reduce(tbranch, reduced);
			block.actions.addAll(tbranch.actions);
			block.setNext(tbranch.next);
			block.setBranch(tbranch.branch);
			tbranch.setNext(null);
			tbranch.setBranch(null);
			changed = true;
			reduced.remove(block);
        }

		// lastAction returns the code -1 sentinel for empty blocks or a trailing node, so only a
		// trailing code 85 or code 157 action starts a pattern match.
		Action a = lastAction(block);
		switch (a.code)
        {
        case 85:
			changed |= enumerate(block, block.actions.size()-1, reduced);
			break;
        case 157:
			changed |= ifNode(block, block.actions.size()-1, reduced);
			break;
        }

		return changed;
    }

	/**
	 * Matches a loop of three blocks: this block ends with the object node and the code 85 action,
	 * next is a test block holding [StoreRegister action, AsConstant, code 73 action, code 157
	 * action], and nnext starts with the loop-variable assignment node and jumps back to next. On
	 * a match the code 85 action becomes an AsForIn, the loop blocks are unlinked, and this block
	 * falls through to the test's exit.
	 */
	private boolean enumerate(Block block, int i, ISet reduced)
    {
		if (!allNodes(block, i, 1))
			return false;
		Block next = block.next;
		Block nnext, nbranch;
		if (next != null &&
			(nnext = next.next) != null &&
			(nbranch = next.branch) != null &&
			allNodes(nnext, 1, 1) &&
			nnext.next == null &&
			nnext.branch == next &&
			getAction(next, 0).code == 135 &&
			getNode(next, 1) instanceof AsConstant &&
			getAction(next, 2).code == 73 &&
			getAction(next, 3).code == 157)
        {
			// The object being enumerated is the node directly below the code 85 action at i.
			i--;
			AsNode array = removeNode(block, i);

			// Only the assignment target is kept as the loop variable; for a local variable a
			// fresh AsLocalVar without an initializer is built.
			AsNode var = removeNode(nnext, 0);
			if (var instanceof AsSetVariable)
				var = ((AsSetVariable) var).getLeftValue();
			else if (var instanceof AsLocalVar)
				var = new AsLocalVar(((AsLocalVar) var).getName(), null);

			removeJump(nnext);

			// The trailing back jump is removed first so the body list holds only the loop
			// statements.
			AsList body = createList(nnext, reduced);
			AsNode forin = new AsForIn(array, var, body, false);
			setNode(block, i, forin);
			// The code 85 action shifted down to index i when the object node was removed, so
			// setNode at i replaces it, and this block now flows to the test block's exit edge.
			block.setNext(nbranch);
			nnext.setBranch(null);
			next.setNext(null);
			next.setBranch(null);

			return true;
        }
		return false;
    }

	/**
	 * Returns the last entry if it is still a raw Action, otherwise the shared code -1 sentinel,
	 * so callers can compare codes without null checks.
	 */
	private Action lastAction(Block block)
    {
		int l = block.actions.size()-1;
		Object o;
		if (l >= 0 && (o = block.actions.get(l)) instanceof Action)
			return (Action) o;
		return notAnAction;
    }

	/**
	 * Shared sentinel with code -1, which matches no case in any switch.
	 */
	private static final Action notAnAction = new Action(-1);

    /**
     * Reduces every raw action in the block in order, since each helper needs its operands already
     * turned into nodes. Blocks with no Action left go into the reduced set and are skipped later.
     * Returns true only when the block got shorter.
     */
    private boolean reduce(Block block, ISet reduced)
    {
		if (reduced.contains(block))
			return false;
		boolean hasAction = false;
		int osize = block.actions.size();
		for (int i=0; i < block.actions.size(); i++)
        {
			Object o = block.actions.get(i);
			if (o instanceof Action)
				i = reduce((Action) o, block, i);
			if (i >= 0)
				if (block.actions.get(i) instanceof Action)
					hasAction = true;
        }
		// A block already in the reduced set is skipped on later calls, which keeps repeated
		// passes cheap.
		if (!hasAction)
			reduced.add(block);
		// Only a smaller size counts as progress; an action replaced in place by a node without
		// operands does not shrink the list.
		if (block.actions.size() < osize)
			return true;
		return false;
    }

	/**
	 * Decompile a valid Actionscript parse tree from an AVM1 action list.
	 */
	public AsList decompile(ActionList actionList)
	{
		// The graph is kept in a field because return handling in reduce1 looks up blocks by
		// number.
		graph = new FlowGraph(actionList, cpool);

		graph.removeUnreachable();

		boolean changed;
		int pass = 0;

		// The reduced set lasts across passes, while each pass starts with a fresh visited set so
		// every reachable block is walked again until a pass reports no change.
		ISet reduced = graph.bitSet();
		do
        {
			ISet done = graph.bitSet();
			changed = decompile(graph.entry, done, reduced);
			pass++;
        }
		while (changed);

		// What remains at the entry block after the last pass is reduced one final time and
		// becomes the result; unreduced actions appear as ActionNode children.
		return createList(graph.entry, reduced);
	}

	/**
	 * Set by each call of the public method; reduce1 uses it to find the block that follows a
	 * return.
	 */
	private FlowGraph graph;

    /**
	 * Reduces the action at position i of the block, replacing it and the
	 * nodes it consumes with an AsNode where possible. Returns the position
	 * of the resulting entry.
	 */
    private int reduce(Action a, Block block, int i)
    {
		// Codes not listed, and any helper whose operands are not all nodes yet, leave the action
		// in place and return i, so a later pass can try again.
		switch (a.code)
        {
		// Turn a 'change register to value' action into an assignment
       	case 135:
			return storeRegister(block, i, (StoreRegister) a);

		// Method calls
        case 83:
			return newMethod(block, i);
        case 82:
			return callMethod(block, i);

		// Keywords
        case 7:
			// Actions without operands are replaced in place by their node, so the index is
			// unchanged.
			return setNode(block, i, new AsStop());
        case 8:
			return setNode(block, i, new AsToggleQuality());
        case 9:
			return setNode(block, i, new AsStopSounds());
        case 36:
			// Code 36 takes three operands and becomes an AsCloneSprite in reduce3.
			return reduce3(a, block, i);
        case 39:
			return startDrag(block, i);
        case 40:
			return setNode(block, i, new AsStopDrag());
        case 137:
			return setNode(block, i, new AsStrict());

		// Classes
        case 105:
			return reduce3(a, block, i);

		// Operators
        case 18:
			return not(block, i);
        case 6:
        case 20:
		case 24:
		case 28:
		case 37:
		case 38:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
        case 55:
        case 59:
        case 62:
        case 65:
        case 68:
        case 74:
        case 75:
        case 80:
        case 81:
        case 159:
			return reduce1(a, block, i);
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 29:
        case 34:
        case 58:
        case 60:
        case 63:
        case 71:
        case 72:
        case 73:
        case 77:
        case 78:
        case 84:
        case 96:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 103:
        case 104:
			return reduce2(a, block, i);
        case 21:
        case 35:
        case 53:
        case 79:
			return reduce3(a, block, i);
		case 52:
			return setNode(block, i, new AsOper(AsOper.kGetTimerOp));

        // Methods
		case 129:
			return setNode(block, i, new AsGoto(AsGoto.eGotoPlay, new AsNumber(((GotoFrame) a).frame), null));
        case 155:
			return defineFunction(block, i, (DefineFunction) a);
        case 142:
			return defineFunction2(block, i, (DefineFunction) a);
        case 150:
			return push(block, i, (Push) a);
        case 66:
			return initArray(block, i);
        case 67:
			return initObject(block, i);
        case 64:
			return newObject(block, i);
        case 61:
			return callFunction(block, i);

        case 23:
			return pop(block, i);

		// fake actions
		case 256:
			// Fake actions (code 256) carry nothing to show and are dropped; decrementing i makes
			// the caller's loop revisit the entry that slid into this slot.
			removeAction(block, i--);
			break;

		case 136:
			removeAction(block, i--);
			// Later pushes of pool indices in this and following blocks read this pool, so it must
			// be reduced before them.
			this.cpool = (ConstantPool) a;
			break;
        }

		// Also reached for codes this switch does not list.
		return i;
    }

	/**
	 * Replaces the action and its one operand with the inverted operand, so !(a < b) becomes a >=
	 * b and !!x becomes x.
	 */
	private int not(Block block, int l)
    {
		if (!allNodes(block, l, 1))
			return l;
		l--;
		AsNode node = removeNode(block, l);
		node = invert(node);
		return setNode(block, l, node);
    }

	/**
	 * Replaces the entry in place and returns its index, which is the value every reduce helper
	 * returns.
	 */
	private int setNode(Block block, int l, AsNode node)
    {
		block.actions.set(l, node);
		return l;
    }

    /**
     * Handles one-operand codes; with fewer than one node below l nothing changes. Each case
     * removes the operand at l-1, which slides the action down to l-1, then overwrites it there.
     */
    private int reduce1(Action a, Block block, int l)
    {
		if (!allNodes(block, l, 1))
			return l;
		AsNode node;
		switch (a.code)
        {
        case 6:
			// Code 6 is only absorbed when the entry below is an AsGoto; it is folded into that
			// goto by switching it to play.
			if (!(getNode(block, l-1) instanceof AsGoto))
				return l;
			l--;
			node = removeNode(block, l);
			// play after a goto
			if (node instanceof AsGoto)
				((AsGoto) node).setAction(AsGoto.eGotoPlay);
			return setNode(block, l, node);

        case 20:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsStringLength(node, false));

		case 24:
		case 48:
		case 52:
		case 68:
		case 74:
		case 75:
		case 80:
		case 81:
            {
				l--;
				node = removeNode(block, l);
				// oper maps the action code to its AsOper operator, for example code 80 to
				// post-increment.
				return setNode(block, l, new AsOper(oper[a.code], node));
			}

		case 28:
			l--;
			node = removeNode(block, l);
			// A computed name such as an operator node is marked with the eval keyword; plain
			// values get -1.
			return setNode(block, l, new AsVariable(node, keyword(node)));
		case 37:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsRemoveSprite(node));
		case 38:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsTrace(node));
        case 49:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsStringLength(node, true));
		case 50:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsCharToAscii(node, false));
		case 51:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsAsciiToChar(node, false));
		case 54:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsCharToAscii(node, true));
		case 55:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsAsciiToChar(node, true));
        case 59:
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsDelete(node));

        case 62:
			// The block's edges are rewritten before the operand is consumed: its branch is
			// cleared and it falls through to the block whose number follows it.
			block.setBranch(null);
			block.setNext(graph.getBlock(block.number+1));
			l--;
			node = removeNode(block, l);
			return setNode(block, l, new AsReturn(node));

		case 65:
			l--;
			node = removeNode(block, l);
			// A local declaration without an initializer, unlike code 60 in reduce2.
			return setNode(block, l, new AsLocalVar(node, null));

        case 159:
			l--;
			node = removeNode(block, l);
			GotoFrame2 gf2 = (GotoFrame2) a;
			// The GotoFrame2 play flag picks play or stop; the frame operand is the consumed node.
			return setNode(block, l, new AsGoto(gf2.playFlag != 0 ? AsGoto.eGotoPlay : AsGoto.eGotoStop, node, null));
        }
		return l;
    }

	/**
	 * Indexed by action code, 256 slots; codes never assigned hold 0, so only mapped codes may be
	 * looked up.
	 */
	private static final int[] oper = new int[256];
	static
    {
		oper[18] = AsOper.kCNotOp;
		oper[81] = AsOper.kPostDecrementOp;
		oper[80] = AsOper.kPostIncrementOp;
		oper[48] = AsOper.kRandomOp;
		oper[68] = AsOper.kTypeOfOp;
		oper[74] = AsOper.kToNumberOp;
		oper[75] = AsOper.kToStringOp;
		oper[24] = AsOper.kIntOp;
		oper[10] = AsOper.kAddOp;
		// Codes 10 and 71 both map to add, and codes 15 and 72 both map to less-than.
		oper[71] = AsOper.kAddOp;
		oper[11] = AsOper.kSubtractOp;
		oper[12] = AsOper.kMultiplyOp;
		oper[13] = AsOper.kDivideOp;
		oper[63] = AsOper.kModuloOp;
		oper[96] = AsOper.kBitAndOp;
		oper[97] = AsOper.kBitOrOp;
		oper[98] = AsOper.kBitXorOp;
		oper[99] = AsOper.kBitLShiftOp;
		oper[100] = AsOper.kBitRShiftOp;
		oper[101] = AsOper.kBitURShiftOp;
		oper[16] = AsOper.kAndOp;
		oper[14] = AsOper.kEqualsOp;
		oper[73] = AsOper.kCEqualsOp;
		oper[15] = AsOper.kLessOp;
		oper[72] = AsOper.kLessOp;
		oper[103] = AsOper.kGreaterOp;
		oper[84] = AsOper.kInstanceOfOp;
		oper[102] = AsOper.kStrictEqualsOp;
		oper[33] = AsOper.kStringAddOp;
		oper[104] = AsOper.kStringGreaterOp;
		oper[41] = AsOper.kStringLessOp;
		oper[84] = AsOper.kInstanceOfOp;
    }

    /**
     * Handles two-operand codes; the top node (l-1) is the right operand and the one below it the
     * left. For [a, b, action11] at l=2, b is removed, then a, and index 0 becomes a - b.
     */
    private int reduce2(Action a, Block block, int l)
    {
		if (!allNodes(block, l, 2))
			return l;
		AsNode node1, node2;
		List actions = block.actions;
		switch (a.code)
        {
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 63:
        case 71:
        case 72:
        case 73:
        case 84:
        case 96:
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 103:
		case 104:
            {
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				// After both removals the action sits at l, so it is overwritten by the operator
				// node.
				actions.set(l, new AsOper(oper[a.code], node1, node2));
				return l;
			}

        case 29:
			{
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				// The lower node is the variable name and the top node the assigned value.
				actions.set(l, new AsSetVariable(new AsVariable(node1), node2, false));
				break;
			}

        case 60:
			{
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				actions.set(l, new AsLocalVar(node1, node2));
				break;
			}

        case 77:
			{
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				// Swap trace: for [x, y, action] at l=2, y and then x are removed, leaving the
				// action at 0; y is inserted at 0 and x overwrites the action at 1, giving [y, x]
				// and returning 1.
				actions.add(l++, node2); // swap the two top nodes
				actions.set(l, node1);
				break;
			}

        case 78:
            {
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				// Member reads use dot form when the name is a plain identifier, otherwise bracket
				// form, as indexType decides.
				actions.set(l, new AsArrayReference(node1, node2, indexType(node2)));
				break;
			}

        case 58:
            {
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				actions.set(l, new AsDelete(new AsArrayReference(node1, node2, indexType(node2))));
				break;
			}

        case 34:
            {
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				// The property slot must be an AsNumber node, or the cast throws; its value is
				// truncated to int.
				int slot = (int) ((AsNumber) node2).getNumber();
				actions.set(l, new AsProperty(node1, slot, false));
				break;
			}

        }
		return l;
    }

    /**
     * Handles three-operand codes; node1 is the lowest of the three and node3 the top, and the
     * result replaces the action at the lowest freed index.
     */
    private int reduce3(Action a, Block block, int l)
    {
		if (!allNodes(block, l, 3))
			return l;
		AsNode node1, node2, node3;
		List actions = block.actions;
		switch (a.code)
        {
        case 21:
        case 53:
			{
				l--;
				node3 = removeNode(block, l);
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				// Codes 21 and 53 build the same substring node, told apart only by the flag set
				// for code 53.
				actions.set(l, new AsSubstring(node1, node2, node3, a.code == 53));
				break;
            }

        case 35:
			{
				l--;
				node3 = removeNode(block, l);
				l--;
				node2 = removeNode(block, l);
				// The middle operand is the property slot and must be an AsNumber.
				int slot = (int) ((AsNumber) node2).getNumber();
				l--;
				node1 = removeNode(block, l);
				actions.set(l, new AsSetProperty(node1, slot, node3));
				break;
			}
        case 36:
			{
				l--;
				node3 = removeNode(block, l);
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				actions.set(l, new AsCloneSprite(node1, node2, node3));
				break;
			}
        case 79:
			{
				l--;
				node3 = removeNode(block, l);
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				// For [obj, name, value, action] this becomes obj.name = value, or obj[name] =
				// value when the name is not an identifier.
				actions.set(l, new AsSetVariable(new AsArrayReference(node1, node2, indexType(node2)),
					node3, false));
				break;
			}
        case 105:
			{
				l--;
				node3 = removeNode(block, l);
				l--;
				node2 = removeNode(block, l);
				l--;
				node1 = removeNode(block, l);
				AsList body = new AsList();
				body.addChild(node1);
				// The class node always gets the fixed name "aclass"; node1 goes into the body,
				// node2 and node3 into the next two constructor slots.
				AsClass cls = new AsClass("aclass", node2, node3, null, body, null);
				actions.set(l, cls);
				break;
			}
	    }
	    return l;
	}

    /**
	 * Reduces the conditional branch at position i into a logical or/and
	 * expression, an if or if/else statement, or a do-while or while loop.
	 */
    private boolean ifNode(Block block, int i, ISet reduced)
    {
		// The branch is taken when the condition is true, so tbranch is the true target and tnext
		// the fall-through.
		Block tnext = block.next;
		Block tbranch = block.branch;
		boolean changed = false;
		// When the entry just below the branch is not a node, only the || and && forms are tried,
		// and the method returns without trying the other patterns.
		if (!allNodes(block, i, 1))
        {
			boolean Anode = false;
			// Anode records the && shape, where a code 18 action follows the code 76 action; the
			// || shape has the code 76 action alone.
			if (getAction(block, i-1).code == 76 ||
				(Anode = getAction(block, i-2).code == 76 && getAction(block, i-1).code == 18))
            {
				if (!Anode && tbranch != null && tnext != null && tnext.pred.cardinality() == 1 && tnext.next == tbranch &&
					tnext.branch == null &&
					getAction(tnext, 0).code == 23 &&
					tnext.actions.size() == 2 && allNodes(tnext, 2, 1) && allNodes(block, i-1, 1))
                {
					// Trace for ||: [A, code 76, branch] with tnext [code 23, B] becomes [A || B];
					// the code 76 action is removed, then A, which slides the branch to A's slot
					// where the operator node is written, and tnext is emptied.
					i--;
					removeAction(block, i);
                    i--;
					AsNode node1 = removeNode(block, i);
                    removeAction(tnext, 0);
					AsNode node3 = removeNode(tnext, 0);
					setNode(block, i, new AsOper(AsOper.kCOrOp, node1, node3));
					block.setNext(tbranch);
					block.setBranch(null);
					tnext.setNext(null);
					changed = true;
                }
				else if (Anode && tbranch != null && tnext != null && tnext.pred.cardinality() == 1 && tnext.next == tbranch &&
					tnext.branch == null &&
					getAction(tnext, 0).code == 23 &&
					tnext.actions.size() == 2 && allNodes(tnext, 2, 1) && allNodes(block, i-2, 1))
                {
					// Same as the || form, but the code 18 action is removed as well, so [A, code
					// 76, code 18, branch] with tnext [code 23, B] becomes [A && B].
					i--;
					removeAction(block, i);
                    i--;
                    removeAction(block, i);
                    i--;
                    AsNode node1 = removeNode(block, i);
                    removeAction(tnext, 0);
					AsNode node3 = removeNode(tnext, 0);
					setNode(block, i, new AsOper(AsOper.kCAndOp, node1, node3));
					block.setNext(tbranch);
					block.setBranch(null);
					tnext.setNext(null);
					changed = true;
                }
            }
			return changed;
        }

		// Plain if: the fall-through block has this block as its only predecessor and flows
		// straight to the branch target, so it is the then part and runs when the condition is
		// false, hence the inversion.
		if (tbranch != null &&tnext != null &&
			tnext.pred.cardinality() == 1 &&
			tnext.next == tbranch &&
			tnext.branch == null)
        {
			i--;
			AsNode cond = removeNode(block, i);
			AsNode then = createList(tnext, reduced);
			// Removing the condition slid the branch action to i, which is overwritten; the block
			// then continues at the join point.
			setNode(block, i, new AsIf(invert(cond), then, null));
			block.setNext(tbranch);
			block.setBranch(null);
			tnext.setNext(null);
			changed = true;
        }
		else if (tbranch != null &&	// disjoint if/else cases
			tnext != null &&
			tnext.pred.cardinality() == 1 &&
			tbranch.pred.cardinality() == 1 &&
			tnext.branch == tbranch.next &&
			tnext.next == null &&
			tbranch.branch == null)
        {
			// If/else: the fall-through arm ends with a jump to the same block the branch arm
			// falls into, and each arm has one predecessor.
			i--;
			AsNode cond = removeNode(block, i);
			// The then arm's trailing jump only skipped the else arm, so it is dropped before the
			// arm becomes a list.
			removeJump(tnext);
			AsList then = createList(tnext, reduced);
			AsList else1 = createList(tbranch, reduced);
			setNode(block, i, new AsIf(invert(cond), then, else1));
			// tnext.branch is the join block both arms reached.
			block.setNext(tnext.branch);
			block.setBranch(null);
			tnext.setBranch(null);
			tbranch.setNext(null);
			changed = true;
        }
		else if (tbranch == block && tnext != null)
        {
			// A branch back to this block itself is a do-while: the condition is removed, then the
			// branch action that slid into its slot, and the rest of the block becomes the loop
			// body.
			i--;
			AsNode cond = removeNode(block, i);
			removeAction(block, i);
			AsList body = createList(block, reduced);
			// The condition is not inverted because the branch is taken to repeat the loop;
			// createList emptied the block, so the loop node becomes its only entry.
			block.actions.add(new AsDoWhile(cond, body));
			block.setBranch(null);
			changed = true;
        }
		else if (tbranch != null &&	// while loop
			tnext != null &&
			tnext.pred.cardinality() == 1 &&
			tnext.branch == block &&
			tnext.next == null)
        {
			// While: the fall-through block jumps back to this block, so it is the body, and the
			// loop exits to the branch target when the condition is true.
			i--;
			AsNode cond = removeNode(block, i);
			removeJump(tnext);
			AsList body = createList(tnext, reduced);
			setNode(block, i, new AsWhile(invert(cond), body));
			block.setNext(tbranch);
			block.setBranch(null);
			tnext.setBranch(null);
			changed = true;
        }
		return changed;
    }

	/**
	 * Returns the sentinel for out-of-range positions and node entries, so pattern checks can
	 * probe i-1 or i-2 without bounds checks.
	 */
	private Action getAction(Block block, int i)
    {
		Object o;
		if (i >= 0 && i < block.actions.size() && (o = block.actions.get(i)) instanceof Action)
			return (Action) o;
		return notAnAction;
    }

    /**
     * Only a trailing action with code 153 is removed; any other last entry leaves the block
     * unchanged.
     */
    private void removeJump(Block block)
    {
		int last = block.actions.size()-1;
		Object o;
		if (last >= 0 && (o = block.actions.get(last)) instanceof Action && ((Action)o).code == 153)
			block.actions.remove(last);
    }

	/**
	 * Keeps an action that could not be reduced in the output tree; its type number 200 sets it
	 * apart from the regular node types.
	 */
	static class ActionNode extends AsNode
    {
		static final int kActionNode = 200;
		Action action;
		ActionNode(Action a)
        { action = a; }
	    public int getType()
        { return kActionNode; }
	}

    /**
     * Reduces the block once more, moves every entry into a new list in order and clears the
     * block, so the list alone owns the statements and the block becomes empty.
     */
    private AsList createList(Block block, ISet reduced)
    {
		reduce(block, reduced);
		AsList list = new AsList();
        Iterator iterator = block.actions.iterator();
        while (iterator.hasNext())
        {
            Object o = iterator.next();
            if (o instanceof AsNode)
                list.addChild((AsNode) o);
            else
            {
                Action a = (Action) o;
				if (a.code < 256) // don't wrap fake actions
					list.addChild(new ActionNode((Action) o));
            }
        }
		// Clearing lets reduce(Block) treat the emptied block as having no actions left.
		block.actions.clear();
		return list;
    }

	/**
	 * Comparison and equality operators are flipped to their opposites, a leading not is stripped,
	 * and anything else is wrapped in a not, so a < b becomes a >= b.
	 */
	private AsNode invert(AsNode node)
    {
		if (node.getType() == NodeTypes.kOper)
        {
            AsOper oper = (AsOper) node;
            switch (oper.getOperator())
            {
            case AsOper.kCEqualsOp:
				node = new AsOper(AsOper.kCNotEqualsOp, oper.getExpr1(), oper.getExpr2(), oper.getExpr3());
				break;
            case AsOper.kCNotEqualsOp:
				node = new AsOper(AsOper.kCEqualsOp, oper.getExpr1(), oper.getExpr2(), oper.getExpr3());
				break;
            case AsOper.kLessOp:
				node = new AsOper(AsOper.kGreaterEqualsOp, oper.getExpr1(), oper.getExpr2(), oper.getExpr3());
				break;
            case AsOper.kGreaterOp:
				node = new AsOper(AsOper.kLessEqualsOp, oper.getExpr1(), oper.getExpr2(), oper.getExpr3());
				break;
            case AsOper.kLessEqualsOp:
				node = new AsOper(AsOper.kGreaterOp, oper.getExpr1(), oper.getExpr2(), oper.getExpr3());
				break;
            case AsOper.kGreaterEqualsOp:
				node = new AsOper(AsOper.kLessOp, oper.getExpr1(), oper.getExpr2(), oper.getExpr3());
				break;
            // Stripping the not of !x yields x, avoiding a double negation.
            case AsOper.kCNotOp:
				node = oper.getExpr1();
				break;
            default:
				node = new AsOper(AsOper.kCNotOp, node);
				break;
            }
        }
        else
			node = new AsOper(AsOper.kCNotOp, node);
		return node;
    }

    /**
     * Turns a single pushed value into a literal node according to its type code; unknown type
     * codes throw.
     */
    private int push(Block block, int l, Push p)
    {
		Object object = p.value;
		AsNode node;
		switch (Push.getTypeCode(object))
        {
		case 4:
			// The register byte is masked to 0..255 so a value stored as a negative byte still
			// gives the right register number.
			int reg = ((Byte) object).intValue()&0xff;
			node = new AsVariable(regName(reg));
			break;

		case 1:
			node = new AsNumber(((Float) object).doubleValue());
			break;

		case 0:
			node = new AsString((String) object);
			break;

		case 2:
			node = new AsConstant(AsConstant.kNull);
			break;

		case 3:
			node = new AsConstant(AsConstant.kUndefined);
			break;

		case 5:
			node = new AsConstant(((Boolean) object).booleanValue() ? AsConstant.kTrue : AsConstant.kFalse);
			break;

		case 6:
			node = new AsNumber(((Double) object).doubleValue());
			break;

		case 7:
			node = new AsNumber(((Integer) object).doubleValue());
			break;

        case 8:
        case 9:
			// Both pool-index type codes read an entry of cpool; the index is masked to 0..65535,
			// and a pool must already be set.
			node = new AsString(cpool.pool[((Short) object).intValue()&0xffff]);
			break;

		default:
			throw new UnsupportedOperationException("unknown push data type");
		}
		block.actions.set(l, node);
		return l;
    }

	/**
	 * Unnamed registers print as "$" plus the number, so register 3 without a name becomes "$3".
	 */
	private AsString regName(int reg)
    {
		String regName = registers.contains(reg) ?
			(String) registers.get(reg) :
			("$"+reg);
		return new AsString(regName);
    }

    /**
	 * The operator for member selection with the given index.
	 */
    private char indexType(AsNode index)
    {
		// "foo" gives '.', while "0", "my-key" or a keyword such as "if" give '['.
		return isIdentifier(index) ? '.' : '[';
    }

	/**
	 * Uses Java identifier rules for each character, then rejects ActionScript keywords except
	 * this; non-string nodes and empty strings are never identifiers.
	 */
	static boolean isIdentifier(AsNode index)
	{
		if (!(index instanceof AsString))
			return false;

		String s = ((AsString) index).getString();
		if (s.length() == 0)
			return false;
		if (!Character.isJavaIdentifierStart(s.charAt(0)))
			return false;
		for (int i = 1; i < s.length(); i++)
			if (!Character.isJavaIdentifierPart(s.charAt(i)))
				return false;
		// lookupKeyword returns -1 for a non-keyword, which counts as an identifier.
		int keyword = AsKeywords.getInstance().lookupKeyword(s);
		if (keyword == -1 || keyword == TokenConstants.kThisToken) // identifier
			return true;
		return false;
	}

	/**
	 * Checks that the n entries just below top are all nodes: allNodes(b, 5, 2) checks indices 3
	 * and 4. False when fewer than n entries lie below or top is past the list's end.
	 */
	private boolean allNodes(Block block, int top, int n)
    {
		if (top-n < 0 || top > block.actions.size())
			return false;

		while (n > 0)
			if (!(block.actions.get(top-n--) instanceof AsNode))
				return false;
		return true;
    }

	private AsNode getNode(Block block, int i)
    {
		return (AsNode) block.actions.get(i);
    }

    /**
     * Trace: [a2, a1, 2, obj, "foo", action] at i=5 removes "foo", obj, the count, then a1 and a2,
     * giving obj.foo(a1, a2) at index 0; the entry nearest the count becomes the first argument.
     */
    private int callMethod(Block block, int i)
    {
		int nargs = getCount(block, i, 3, 1);
		if (nargs < 0)
			return i;
		i--;
		AsNode method = removeNode(block, i);
		i--;
		AsNode object = removeNode(block, i);
		AsArrayReference member = new AsArrayReference(object, method, indexType(method));
		AsList args = new AsList();
		i--;
		AsNode count = removeNode(block, i);
		// Each removal slides the action down, so decrementing i keeps it pointing at the next
		// operand below.
		while (nargs-- > 0)
        {
			i--;
			AsNode arg = removeNode(block, i);
			args.addChild(arg);
		}
		block.actions.set(i, new AsCallFunction(member, args, false));
		return i;
    }

    /**
     * The function node is at i-1 and the argument count at i-2, with that many argument nodes
     * below.
     */
    private int callFunction(Block block, int i)
    {
		int nargs = getCount(block, i, 2, 1);
		if (nargs < 0)
			return i;
		i--;
		AsNode function = removeNode(block, i);
		i--;
		AsNode count = removeNode(block, i);
		AsList args = new AsList();
		while (nargs-- > 0)
        {
			i--;
			AsNode arg = removeNode(block, i);
			args.addChild(arg);
		}
		block.actions.set(i, new AsCallFunction(function, args, false));
		return i;
    }

    /**
     * Parameter names come straight from the action; the nested instance shares this pool and
     * register map.
     */
    private int defineFunction(Block block, int i, DefineFunction df1)
    {
		AsString name = new AsString(df1.name);
		AsList params = new AsList();
		for (int j=0; j < df1.params.length; j++)
        {
			AsNode param = new AsString(df1.params[j]);
			params.addChild(param);
		}
		AsList body;
		if (decompileFunctions)
        {
			Decompiler decompiler = new Decompiler(cpool, registers);
			body = decompiler.decompile(df1.actionList);
	    }
        else
			body = new AsList();
		block.actions.set(i, new AsFunction(name, params, body));
		return i;
    }

    /**
     * Builds a fresh register-name map for the body: each set flag bit claims the next register
     * from 1 for the name it maps to, so flags 0x1 and 0x10 put this in register 1 and super in
     * register 2.
     */
    private int defineFunction2(Block block, int i, DefineFunction df2)
    {
		AsString name = new AsString(df2.name);
		AsList params = new AsList();

		// The map is new per function, so outer register names are not visible inside its body.
		IntMap registers = new IntMap(df2.regCount);
		int reg = 1;
        if ((df2.flags&0x1) != 0)
			registers.put(reg++, "this");
        if ((df2.flags&0x0004) != 0)
			registers.put(reg++, "arguments");
        if ((df2.flags&0x0010) != 0)
			registers.put(reg++, "super");
        if ((df2.flags&0x0040) != 0)
			registers.put(reg++, "_root");
        if ((df2.flags&0x0080) != 0)
			registers.put(reg++, "_parent");
        if ((df2.flags&0x0100) != 0)
			registers.put(reg++, "_global");
		for (int j=0; j < df2.params.length; j++)
        {
			String regname = df2.params[j];
			AsNode param = new AsString(regname);
			params.addChild(param);
			// Each parameter names its own register, and a later put for the same register
			// replaces an earlier name.
			registers.put(df2.paramReg[j], regname);
		}
		AsList body;
		if (decompileFunctions)
        {
			Decompiler decompiler = new Decompiler(cpool, registers);
			body = decompiler.decompile(df2.actionList);
	    }
        else
			body = new AsList();

		block.actions.set(i, new AsFunction(name, params, body));
		return i;
    }

	/**
	 * The count is at i-1 and that many element nodes lie below; the first node removed, the one
	 * nearest the count, becomes the first element.
	 */
	private int initArray(Block block, int i)
    {
		int count = getCount(block, i, 1, 1);
		if (count < 0)
			return i;
		i--;
		AsNode nelems = removeNode(block, i);
		AsList elements = new AsList();
		while (count-- > 0)
        {
			i--;
			AsNode node = removeNode(block, i);
			elements.addChild(node);
        }
		block.actions.set(i, new AsOper(AsOper.kInitArrayOp, elements));
		return i;
    }

	/**
	 * Needs twice the count of nodes below the count node, one name and one value per pair.
	 */
	private int initObject(Block block, int i)
    {
		int npairs = getCount(block, i, 1, 2);
		if (npairs < 0)
			return i;
		i--;
		AsNode nelems = removeNode(block, i);
		AsList pairs = new AsList();
		// Jumps to the lowest pair; each iteration removes twice at the same index, taking the
		// lower entry as the name and the next as the value.
		i -= 2*npairs;
		for (int j=0; j < npairs; j++)
        {
			AsNode name = removeNode(block, i);
			AsNode value = removeNode(block, i);
			AsNode pair = new AsLocalVar(name, value);
			pairs.addChild(pair);
        }
		block.actions.set(i, new AsOper(AsOper.kInitObjectOp, pairs));
		return i;
    }

	/**
	 * Needs target fixed nodes below i; the lowest of them, at i-target, is read as the count and
	 * must be an AsNumber, then count*branch more nodes must lie below it. Returns -1 when any
	 * check fails.
	 */
	private int getCount(Block block, int i, int target, int branch)
    {
		if (!allNodes(block, i, target))
			return -1;
		// The count is truncated to int, and a branch of 0 skips the second check.
		int count = (int) ((AsNumber) getNode(block, i-target)).getNumber();
		if (!allNodes(block, i-target, count * branch))
			return -1;
		return count;
    }

    /**
     * Same operand layout and order as callMethod, but the call node is flagged as a new
     * expression.
     */
    private int newMethod(Block block, int i)
    {
		int nargs = getCount(block, i, 3, 1);
		if (nargs < 0)
			return i;
		i--;
		AsNode method = removeNode(block, i);
		i--;
		AsNode object = removeNode(block, i);
		AsArrayReference member = new AsArrayReference(object, method, indexType(method));
		AsList args = new AsList();
		i--;
		AsNode count = removeNode(block, i);
		while (nargs-- > 0)
        {
			i--;
			AsNode arg = removeNode(block, i);
			args.addChild(arg);
		}
		block.actions.set(i, new AsCallFunction(member, args, true));
		return i;
    }

    /**
     * The class name must be an AsString node, or the cast throws; arguments follow the same order
     * as callFunction.
     */
    private int newObject(Block block, int i)
    {
		int nargs = getCount(block, i, 2, 1);
		if (nargs < 0)
			return i;
		i--;
		AsString name = (AsString) removeNode(block, i);
		i--;
		AsNode count = removeNode(block, i);
		AsList args = new AsList();
		while (nargs-- > 0)
        {
			i--;
			AsNode arg = removeNode(block, i);
			args.addChild(arg);
		}
		block.actions.set(i, new AsCallFunction(name, args, true));
		return i;
    }

    private int startDrag(Block block, int i)
    {
		// With branch 0, getCount checks only the three fixed nodes. The number at i-3 is read as
		// a flag, and a nonzero value means four bound nodes lie below it, checked next.
		int constrain = getCount(block, i, 3, 0);
		if (constrain < 0)
			return i;
		if (constrain != 0 && !allNodes(block, i-3, 4))
			return i;
		i--;
		AsNode sprite = removeNode(block, i);
		i--;
		// The lock operand must be an AsNumber; any nonzero value means locked.
		boolean lock = ((AsNumber) removeNode(block, i)).getNumber() != 0;
		i--;
		AsNode count = removeNode(block, i);
		if (constrain != 0)
        {
			i--;
			// The bounds come off in reverse, top first, so the lowest of the four is x1.
			AsNode y2 = removeNode(block, i);

			i--;
			AsNode x2 = removeNode(block, i);

			i--;
			AsNode y1 = removeNode(block, i);

			i--;
			AsNode x1 = removeNode(block, i);

			block.actions.set(i, new AsStartDrag(sprite, lock, x1, y1, x2, y2));
		}
		else
        {
			block.actions.set(i, new AsStartDrag(sprite, lock));
        }
		return i;
    }

	/**
	 * The stored value is consumed and replaced by an assignment to the register's name, so [v,
	 * action] becomes [$n = v].
	 */
	private int storeRegister(Block block, int l, StoreRegister a)
    {
		if (!allNodes(block, l, 1))
			return l;
		AsNode node2;
		l--;
		node2 = removeNode(block, l);
		block.actions.set(l, new AsSetVariable(new AsVariable(regName(a.register)), node2, false));
		return l;
    }

	/**
	 * Only operator nodes map to the eval keyword; every other node type gives -1.
	 */
	private int keyword(AsNode node)
    {
		int keyword = -1;
		switch (node.getType())
        {
		case NodeTypes.kOper:
			keyword = Functions.kEVAL;
			break;
        }
		return keyword;
    }

	/**
	 * Replaces the action with the node below it, so a discarded expression stays in the list as a
	 * statement.
	 */
	private int pop(Block block, int l)
    {
		if (!allNodes(block, l, 1))
			return l;
        AsNode node;
		l--;
		node = removeNode(block, l);
		return setNode(block, l, node);
    }
}
