/*
 * Translates a parsed and optimized ActionScript syntax tree into action bytes written through an
 * action recorder, choosing encodings by the player version held in m_version.
 * asGenBaseGenerateNode dispatches each node type to a generate method, and these recurse through
 * generateNode, which also records debug offsets and pops or supplies statement values. Forward
 * branches are written as zero placeholders and patched later through fix-up positions, loop stack
 * items and position markers. Functions get a stack frame whose register allocation decides
 * whether names are read from registers or looked up by name. Where a constant pool is used,
 * generation runs twice: with m_emitFlag false every write is skipped and only strings are
 * collected.
 */
package macromedia.asc;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import macromedia.util.Assert;

public class AsCodeGen extends AsCompiler
{
    // statics for loop code generation
    protected static final int kGotoStopFlag = 0x00;
    /**
     * Flag byte written after action 159 in generateGoto. kGotoPlayFlag selects play instead of
     * stop, and kSceneBiasFlag, used only from version 5, says a 16-bit scene frame bias follows.
     * Example: a play goto with bias 40 writes 0x01 | 0x02 = 0x03 and then the word 40.
     */
    protected static final int kGotoPlayFlag = 0x01;
    protected static final int kSceneBiasFlag = 0x02;
    /**
     * Values stored in LoopStackItem.type. generateContinue jumps straight back to startPos for
     * while and for-in loops but records fix-ups for kForLoop and kDoWhileLoop, whose startPos is
     * not where a continue must resume. kSwitchCase items only take breaks and are skipped by
     * continue.
     */
    protected static final int kDoWhileLoop = 3;
    protected static final int kWhileLoop = 4;
    protected static final int kForLoop = 5;
    protected static final int kForInLoop = 6;
    protected static final int kSwitchCase = 7;
    
    // Branch offsets are signed 16-bit values, so a branch can only span this range.
    protected static final int IF_JUMP_MAX = 32767;
    protected static final int IF_JUMP_MIN = -32768;
    
    /**
     * Shared boxed zero. It marks the default case's slot in generateSwitch's fix-up list and is
     * the starting score of parameters and preload names in allocateRegisters.
     */
    private static final Integer ZERO = new Integer(0);

    /**
     * Passed to the parser as the action list type, and tested in generateOnMouseEvent, where only
     * kSpriteActions lists may use the clip-event form of a button handler.
     */
    protected final int m_actionListType;

    /**
     * Compile option bits tested with masks such as kCompileBytecodeOp, kCompileOmitTrace,
     * kCompileWideFormats and kCompileDisableRegisters; setupForArchives can add kCompileSerialize
     * after construction.
     */
    protected int m_flags;
    
    /**
     * Recorder for memory table of constant pool entries.
     */
    private AsConstantPool m_pConstantPool;
    /**
     * Byte stream taken from the action recorder. Positions are read from it and set on it
     * directly when a placeholder written earlier is patched, which is how every branch and size
     * fix-up works.
     */
    private AsRecorder m_recorder;
    /**
     * Owner of the byte stream that also remembers the code of the current action. generatePush
     * reads its actionCode and lenPos to extend an open push, and fixUpToHere and
     * generateFunction2 set actionCode to -1 to stop that.
     */
    private ActionRecorder m_actionRecorder;
    /**
     * True while a tellTarget body is generated. It makes generateGoto treat a string frame as a
     * label at any version and write constant frame numbers without scene resolution, and it makes
     * a nested tellTarget save and restore the enclosing target.
     */
    private boolean m_hasTarget = false;
    /**
     * OR of every clip event mask written by generateOnClipEvent and of every button event mask
     * written by the sprite form of generateOnMouseEvent; read back through getClipEventFlags.
     */
    private int m_clipEventFlags;
    protected final int m_version;
    /**
     * Stack of LoopStackItem used by break, continue and return. At top level it is
     * m_mainLoopStack; generateFunction2 swaps in a fresh list for each function body and restores
     * the previous one afterwards, so a break inside a function never reaches a loop outside it.
     */
    private ArrayList m_loopStack;
    private final ArrayList m_mainLoopStack = new ArrayList();
    
    /** When false, nothing is written; generation only collects constant pool entries. */
    private boolean m_emitFlag = true;

    private ActionScriptCompiler m_parent;

    /**
     * Set by parsePackage and parseScript when the parser returned no tree while reporting no
     * errors; read through warnings().
     */
    protected boolean m_bWarningsGenerated;

    String m_archivePackagePath;
    String m_className;
    /**
     * Name of the part being generated: the class name while a constructor is emitted, "__proto__"
     * during inheritance, a function's name, or "" for an anonymous function.
     */
    String m_functionName;
    
    /**
     * One AsStackFrame per function being generated, innermost on top. An empty stack means
     * top-level code, where register lookups answer -1 and no register is active.
     */
    private final Stack m_stackFrames = new Stack();
    /**
     * Branch placeholders created by insertFixUpMarker that are not yet patched. ensureBranchLimit
     * scans them for spans beyond the signed 16-bit limit, and generateAll empties the list before
     * each tree.
     */
    private final PositionMarkerList m_markerList = new PositionMarkerList();

    // records the position of a branch offset that still has to be fixed up
    static final class PositionMarker
    {
        /**
         * Shared counter handing out negative ids: the first marker gets -1, the next -2, and so
         * on. The id is only used by toString.
         */
        private static int s_uidGenerator = -1;
        public int uid;
        public int position;
        public AsNode node;

        public PositionMarker(int pos, AsNode node)
        {
            init(pos, node);
        }

        public PositionMarker(int pos)
        {
            init(pos, null);
        }

        private void init(int pos, AsNode node)
        {
            uid = s_uidGenerator--;
            position = pos;
            this.node = node;
        }

        public String toString()
        {
            return super.toString() + " uid " + uid + " pos " + position + " node " + node;
        }
    }

    /**
     * Typed wrapper over an ArrayList of PositionMarker. Insertion order is kept, and
     * ensureBranchLimit walks the markers by index.
     */
    static final class PositionMarkerList
    {
        List markers = new ArrayList();

        public int size()
        {
            return markers.size();
        }

        public boolean add(PositionMarker o)
        {
            return markers.add(o);
        }

        public PositionMarker remove(int index)
        {
            return (PositionMarker) markers.remove(index);
        }

        public PositionMarker get(int index)
        {
            return (PositionMarker) markers.get(index);
        }

        public void clear()
        {
            markers.clear();
        }

        /**
         * Removes the first entry equal to o. PositionMarker does not override equals, so this
         * matches the very same instance, which is what fixUpMarkerToHere passes.
         */
        public boolean remove(PositionMarker o)
        {
            for (int i = 0; i < markers.size(); i++)
            {
                Object currentObj = markers.get(i);
                if (o == null && currentObj == null || o.equals(currentObj))
                {
                    markers.remove(i);
                    return true;
                }
            }
            return false;
        }

        /**
         * Creates and registers a marker in one step so that ensureBranchLimit can see the pending
         * branch until fixUpMarkerToHere removes it again.
         */
        public PositionMarker createMarker(int pos, AsNode node)
        {
            PositionMarker mark = new PositionMarker(pos, node);
            add(mark);
            return mark;
        }

        public boolean removeMarker(PositionMarker mark)
        {
            return remove(mark);
        }
    }

    /**
     * Minimal constructor for subclasses: only the action list type and version are assigned,
     * while recorder, constant pool, parent and loop stack keep their default null.
     */
    protected AsCodeGen(int actionListType, int version)
    {
        m_actionListType = actionListType;
        m_version = version;
    }

    /**
     * Full constructor. It binds the generator to the recorder pair in ar, to the debug recorder
     * dr and to parent, which answers scene and frame lookups and receives warnings and errors.
     * Generation starts in emitting mode with the top-level loop stack.
     */
    public AsCodeGen(ActionScriptCompiler parent,
                     int actionListType,
                     int version,
                     ActionRecorder ar,
                     AscDebugRecorder dr,
                     AsActionsContainerInfo acInfo,
                     int flags,
                     int actionScriptVersion)
    {
        super(dr, acInfo, ar.recorder.uniqueID);

        m_parent = parent;

        m_version = version;
        m_actionScriptVersion = actionScriptVersion;
        m_pConstantPool = new AsConstantPool(this);
        m_actionListType = actionListType;

        m_actionRecorder = ar;
        m_recorder = ar.recorder;
        m_debugRecorder = dr;
        // m_approximateMath is a field initializer declared further down; Java runs field
        // initializers before the constructor body, so the object already exists here.
        m_approximateMath.setAsCodeGen(this);
        m_emitFlag = true;
        m_hasTarget = false;
        m_clipEventFlags = 0;
        m_flags = flags;
        m_loopStack = m_mainLoopStack;

        m_functionName = "";
    }
    
    private ArrayList getLoopStack()
    {
        return m_loopStack;
    }
    
    public void setClassName(String name)
    {
        m_className = name;
    }

    public String getClassName()
    {
        return m_className;
    }
    
    public void setFunctionName(String name)
    {
        m_functionName = name;
    }

    public String getFunctionName()
    {
        return m_functionName;
    }
    
    /**
     * Node types treated as statements that leave no value of their own. generateNode pushes a
     * placeholder after them when their value is used, and stmtExprNeedPop never pops after them.
     */
    private static boolean isBuiltInFunction(AsNode node)
    {
        switch (node.getType())
        {
        case NodeTypes.kSetVariable:
        case NodeTypes.kGoto:
        case NodeTypes.kSetProperty:
        case NodeTypes.kToggleQuality:
        case NodeTypes.kStopSounds:
        case NodeTypes.kPlay:
        case NodeTypes.kStop:
        case NodeTypes.kStartDrag:
        case NodeTypes.kStopDrag:
        case NodeTypes.kCloneSprite:
        case NodeTypes.kRemoveSprite:
        case NodeTypes.kTrace:
        case NodeTypes.kFSCommand:
        case NodeTypes.kGetURL:
        case NodeTypes.kLoadMovie:
        case NodeTypes.kUnloadMovie:
        case NodeTypes.kPrint:
        case NodeTypes.kCall:
            {
                return true;
            }
        default:
            {
                return false;
            }
        }
    }

    /**
     * Decides whether a value left by a statement must be popped with action 23. Nodes with usage
     * kUsageNormal keep their value for the caller. Built-ins leave nothing, and declarations,
     * set-variable nodes and assignment or increment operators pass their usage to generateStore,
     * which discards the value itself, so a second pop would remove an unrelated stack entry.
     */
    private static boolean stmtExprNeedPop(AsNode node)
    {
        if (isBuiltInFunction(node))
        {
            return false;
        }

        if (node.getUsage() == NodeTypes.kUsageNormal)
        {
            return false;
        }

        if (node.getType() == NodeTypes.kDeclareVars)
        {
            return false;
        }

        if (node.getType() == NodeTypes.kSetVariable)
        {
            return false;
        }

        if (node instanceof AsOper)
        {
            AsOper oper = (AsOper) node;
            switch (oper.getOperator())
            {
            case AsOper.kAssignOp:
            case AsOper.kAssignAddOp:
            case AsOper.kAssignSubtractOp:
            case AsOper.kAssignMultiplyOp:
            case AsOper.kAssignDivideOp:
            case AsOper.kAssignModuloOp:
            case AsOper.kAssignBitAndOp:
            case AsOper.kAssignBitOrOp:
            case AsOper.kAssignBitXorOp:
            case AsOper.kPreIncrementOp:
            case AsOper.kPreDecrementOp:
            case AsOper.kPostIncrementOp:
            case AsOper.kPostDecrementOp:
            case AsOper.kAssignBitLShiftOp:
            case AsOper.kAssignBitRShiftOp:
            case AsOper.kAssignBitURShiftOp:
                {
                    return false;
                }
            default:
                {
                    break;
                }
            }
        }
        return true;
    }

    ActionScriptCompiler getParent()
    {
        return m_parent;
    }

    /**
     * Central recursion point for every node: records a debug offset, emits the node through
     * asGenBaseGenerateNode, then adjusts the stack for the node's usage. A null node passes the
     * debug check and emits nothing.
     */
    private void generateNode(AsNode node) throws CodeGenException
    {
        generateDebugOffset(node);
        asGenBaseGenerateNode(node);
        if (node != null)
        {
            // A built-in used as an expression must still leave a value: version 5 and up push
            // undefined, version 4 pushes an empty string, and older versions push nothing.
            if (isBuiltInFunction(node) && node.getUsage() == NodeTypes.kUsageNormal)
            {
                if (m_version >= 5)
                {
                    generatePushUndefined();
                }
                else if (m_version >= 4)
                {
                    AsString blank = new AsString("");
                    generateNode(blank);
                }
            }
            // Statement expressions such as a bare call or a lone variable leave their result on
            // the stack; it is popped here so statements do not accumulate values.
            if (stmtExprNeedPop(node))
            {
                beginAction(23);
            }
        }
    }

    boolean shouldEmitDebug()
    {
        return m_debugRecorder != null
            && m_emitFlag;
    }

    /**
     * Records where a statement's code starts for the debug recorder. Comments, doc comments,
     * function nodes and non-statement nodes are skipped, and nothing is recorded during the
     * collecting pass or without a debug recorder.
     */
    private void generateDebugOffset(AsNode node)
    {
        if (node != null
            && m_debugRecorder != null
            && m_emitFlag
            && node.getType() != NodeTypes.kComment
            && node.getType() != NodeTypes.kAsDocComment
            && node.getType() != NodeTypes.kFunction
            && node.getStatement())
        {
            int pos = getPos();
            if (m_actionRecorder.doConditions()
                && !m_actionRecorder.conditionInited)
            {
                pos += 4;
            }

            addDebugOffset(node, pos);
        }
    }

    /**
     * Runs AsOptimizer over a node built in this class, such as a negated loop condition or a
     * string concatenation, so synthetic trees get the same optimizer pass that generateAll
     * applies to the parsed tree.
     */
    private void generateOptimized(AsNode node) throws CodeGenException
    {
        AsOptimizer optimizer = new AsOptimizer();
        node = optimizer.optimize(node, m_version);
        generateNode(node);
    }

    /**
     * Action 135 followed by the register number. Callers pop with action 23 afterwards when they
     * do not want the value, so the stored value stays on the stack; generateStore relies on that
     * to return an assigned value.
     */
    private void generateStoreRegister(int regno)
    {
        beginAction(135);
        putUByte(regno);
    }

    /**
     * Push entry of type 4 carrying a one-byte register number.
     */
    private void generatePushRegister(int regno)
    {
        generatePush(4, 1);
        putUByte(regno);
    }

    private void generatePushBoolean(boolean value)
    {
        generatePush(5, 1);
        putUByte(value ? 1 : 0);
    }

    /**
     * Push entry of type 3 with no payload, the same entry generateConstant uses for undefined.
     */
    private void generatePushUndefined()
    {
        generatePush(3, 0);
    }

    /**
     * Writes the type byte of one push entry, opening a new push action 150 unless the previous
     * action is an open push that can take it. Merging happens only from version 5, without a
     * debug recorder, and while the push stays under 32768 bytes. The caller writes the payload
     * afterwards, and length must match it for the size check to hold.
     */
    private void generatePush(int type, int length)
    {
        if (m_emitFlag)
        {
            boolean continueTag = false;

            if (m_version >= 5
                && m_debugRecorder == null
                && m_actionRecorder.actionCode == 150)
            {
                // Bytes already in the open push plus this entry's type byte and payload. Example:
                // lenPos 100 and current position 140 give 140 - 100 - 2 = 38; adding a 4-byte
                // integer entry makes 38 + 4 + 1 = 43, well under the limit, so the entry joins
                // that push.
                int totalLength = m_recorder.getPos() - m_actionRecorder.lenPos - 2;
                totalLength += length + 1;
                if (totalLength < 32768)
                {
                    continueTag = true;
                }
            }

            if (!continueTag)
            {
                beginAction(150);
            }

            putUByte(type);
        }
    }

    /**
     * Versions below 5 have no boolean, null or undefined push, so true and false become the
     * numbers 1 and 0, while null and undefined only produce a warning and push nothing.
     */
    private void generateConstant(AsConstant node) throws CodeGenException
    {
        switch (node.getConstant())
        {
        case AsConstant.kTrue:
            {
                if (m_version < 5)
                {
                    AsNumber number = new AsNumber(1.0);
                    generateNode(number);
                }
                else
                {
                    generatePushBoolean(true);
                }
                break;
            }
        case AsConstant.kFalse:
            {
                if (m_version < 5)
                {
                    AsNumber number = new AsNumber(0.0);
                    generateNode(number);
                }
                else
                {
                    generatePushBoolean(false);
                }
                break;
            }
        case AsConstant.kNewline:
            {
                AsString newline = new AsString("\n");
                generateNode(newline);
                break;
            }
        case AsConstant.kNull:
            {
                if (m_version >= 5)
                {
                    generatePush(2, 0);
                }
                else
                {
                    showWarning(actionExpressionWarn);
                }
                break;
            }
        case AsConstant.kUndefined:
            {
                if (m_version >= 5)
                {
                    generatePushUndefined();
                }
                else
                {
                    showWarning(actionExpressionWarn);
                }
                break;
            }
        default:
            break;
        }
    }

    /**
     * Emits an operator as stack code: operands are generated left to right and then the operator
     * action, with replacement sequences where an older player lacks an action. Plain assignments,
     * compound assignments and increments are all routed to generateStore.
     */
    private void generateOper(AsOper oper) throws CodeGenException
    {
        boolean useLegacy = false;
        if (m_version < 5)
        {
            useLegacy = true;
        }
        int equalsCode;
        int addCode;
        int lessCode;
        // Below version 5 the older add, equals and less actions are used, from version 5 the
        // newer ones; the other operators either share one code across versions or switch on their
        // own.
        if (useLegacy)
        {
            equalsCode = 14;
            addCode = 10;
            lessCode = 15;
        }
        else
        {
            equalsCode = 73;
            addCode = 71;
            lessCode = 72;
        }
        switch (oper.getOperator())
        {
        case AsOper.kAddOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(addCode);
                break;
            }
        case AsOper.kSubtractOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(11);
                break;
            }
        case AsOper.kMultiplyOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(12);
                break;
            }
        case AsOper.kDivideOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(13);
                break;
            }
        case AsOper.kModuloOp:
            {
                if (m_version < 5)
                {
                    // a % b == a - int(a/b) * b
                    generateNode(oper.getExpr1());
                    // Stack trace for 7 % 3: push 7, push 7 and 3, divide to 2.333, int to 2, push
                    // 3, multiply to 6, subtract from the first 7 to give 1. Each operand is
                    // generated twice, so side effects in them run twice.
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr2());
                    beginAction(13);
                    beginAction(24);
                    generateNode(oper.getExpr2());
                    beginAction(12);
                    beginAction(11);
                }
                else
                {
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr2());
                    beginAction(63);
                }
                break;
            }
        // Negation is emitted as 0 minus the operand with the subtract action 11, so -x becomes 0
        // - x.
        case AsOper.kNegateOp:
            {
                AsNumber zero = new AsNumber(0.0);
                generateNode(zero);
                generateNode(oper.getExpr1());
                beginAction(11);
                break;
            }
        case AsOper.kEqualsOp:
        case AsOper.kCEqualsOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(equalsCode);
                break;
            }
        case AsOper.kNotEqualsOp:
        case AsOper.kCNotEqualsOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(equalsCode);
                beginAction(18);
                break;
            }
        case AsOper.kLessOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(lessCode);
                break;
            }
        // Before version 6 there is no greater-than action, so a > b is emitted as b < a with the
        // operands generated in swapped order.
        case AsOper.kGreaterOp:
            {
                if (m_version < 6)
                {
                    generateNode(oper.getExpr2());
                    generateNode(oper.getExpr1());
                    beginAction(lessCode);
                }
                else
                {
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr2());
                    beginAction(103);
                }
                break;
            }
        // a <= b is emitted as not (b < a) before version 6 and as not (a > b) from version 6,
        // using action 18, the same negation that kNotOp emits.
        case AsOper.kLessEqualsOp:
            {
                if (m_version < 6)
                {
                    generateNode(oper.getExpr2());
                    generateNode(oper.getExpr1());
                    beginAction(lessCode);
                    beginAction(18);
                }
                else
                {
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr2());
                    beginAction(103);
                    beginAction(18);
                }
                break;
            }
        // a >= b is always emitted as not (a < b), so no version switch is needed here.
        case AsOper.kGreaterEqualsOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(lessCode);
                beginAction(18);
                break;
            }
        case AsOper.kAndOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(16);
                break;
            }
        // Short-circuit and: the left value is kept twice, by duplicating it with action 76 from
        // version 5 or by generating it again before that. Its negation feeds the branch, so a
        // false left value jumps to the end and stays as the result; otherwise the copy is popped
        // with action 23 and the right value replaces it.
        case AsOper.kCAndOp:
            {
                if (m_version >= 5)
                {
                    generateNode(oper.getExpr1());
                    beginAction(76);
                }
                else
                {
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr1());
                }
                beginAction(18);
                beginAction(157);
                int L1 = insertFixUp();
                beginAction(23);
                generateNode(oper.getExpr2());
                fixUpToHere(L1, oper);
                break;
            }
        case AsOper.kOrOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(17);
                break;
            }
        // Short-circuit or: the same shape as kCAndOp without the negation, so a true left value
        // jumps to the end and remains the result, and only a false one is popped and replaced by
        // the right operand.
        case AsOper.kCOrOp:
            {
                if (m_version >= 5)
                {
                    generateNode(oper.getExpr1());
                    beginAction(76);
                }
                else
                {
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr1());
                }
                beginAction(157);
                int L1 = insertFixUp();
                beginAction(23);
                generateNode(oper.getExpr2());
                fixUpToHere(L1, oper);
                break;
            }
        case AsOper.kNotOp:
        case AsOper.kCNotOp:
            {
                generateNode(oper.getExpr1());
                beginAction(18);
                break;
            }
        case AsOper.kToNumberOp:
            {
                generateNode(oper.getExpr1());
                if (m_version >= 5)
                {
                    beginAction(74);
                }
                break;
            }
        case AsOper.kToStringOp:
            {
                generateNode(oper.getExpr1());
                if (m_version >= 5)
                {
                    beginAction(75);
                }
                break;
            }
        case AsOper.kStringEqualsOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(19);
                break;
            }
        case AsOper.kStringAddOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(33);
                break;
            }
        case AsOper.kStringNotEqualsOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(19);
                beginAction(18);
                break;
            }
        case AsOper.kStringLessOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(41);
                break;
            }
        case AsOper.kStringGreaterOp:
            {
                if (m_version < 6)
                {
                    generateNode(oper.getExpr2());
                    generateNode(oper.getExpr1());
                    beginAction(41);
                }
                else
                {
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr2());
                    beginAction(104);
                }
                break;
            }
        case AsOper.kStringLessEqualsOp:
            {
                if (m_version < 6)
                {
                    generateNode(oper.getExpr2());
                    generateNode(oper.getExpr1());
                    beginAction(41);
                    beginAction(18);
                }
                else
                {
                    generateNode(oper.getExpr1());
                    generateNode(oper.getExpr2());
                    beginAction(104);
                    beginAction(18);
                }
                break;
            }
        case AsOper.kStringGreaterEqualsOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(41);
                beginAction(18);
                break;
            }
        // expr1 is the condition and its branch lands on expr2, so expr2 is the value when the
        // condition holds; expr3 falls through and then jumps past expr2, making it the value
        // otherwise.
        case AsOper.kConditionalOp:
            {
                // conditional expression
                generateNode(oper.getExpr1());
                beginAction(157);
                int L1 = insertFixUp();
                generateNode(oper.getExpr3());
                beginAction(153);
                int L2 = insertFixUp();
                fixUpToHere(L1, oper);
                generateNode(oper.getExpr2());
                fixUpToHere(L2, oper);
                break;
            }
        case AsOper.kGetTimerOp:
            {
                beginAction(52);
                break;
            }
        case AsOper.kRandomOp:
            {
                generateNode(oper.getExpr1());
                beginAction(48);
                break;
            }
        case AsOper.kIntOp:
            {
                generateNode(oper.getExpr1());
                beginAction(24);
                break;
            }
        case AsOper.kGetVersionOp:
            {
                AsString version = new AsString("/:$version");
                generateNode(version);
                beginAction(28);
                break;
            }
        case AsOper.kAssignOp:
            {
                generateStore(oper.getExpr1(), oper.getExpr2(), oper.getUsage());
                break;
            }
        case AsOper.kAssignAddOp:
        case AsOper.kAssignSubtractOp:
        case AsOper.kAssignMultiplyOp:
        case AsOper.kAssignDivideOp:
        case AsOper.kAssignModuloOp:
        case AsOper.kAssignBitAndOp:
        case AsOper.kAssignBitOrOp:
        case AsOper.kAssignBitXorOp:
        case AsOper.kAssignBitLShiftOp:
        case AsOper.kAssignBitRShiftOp:
        // Compound assignments become a plain store of the matching binary operator: a += b is
        // stored as a = a + b, so a is generated once as the fetch inside the new operator and
        // once as the store target.
        case AsOper.kAssignBitURShiftOp:
            {
                int opcode = -1;
                switch (oper.getOperator())
                {
                case AsOper.kAssignAddOp:
                    opcode = AsOper.kAddOp;
                    break;
                case AsOper.kAssignSubtractOp:
                    opcode = AsOper.kSubtractOp;
                    break;
                case AsOper.kAssignMultiplyOp:
                    opcode = AsOper.kMultiplyOp;
                    break;
                case AsOper.kAssignDivideOp:
                    opcode = AsOper.kDivideOp;
                    break;
                case AsOper.kAssignModuloOp:
                    opcode = AsOper.kModuloOp;
                    break;
                case AsOper.kAssignBitAndOp:
                    opcode = AsOper.kBitAndOp;
                    break;
                case AsOper.kAssignBitOrOp:
                    opcode = AsOper.kBitOrOp;
                    break;
                case AsOper.kAssignBitXorOp:
                    opcode = AsOper.kBitXorOp;
                    break;
                case AsOper.kAssignBitLShiftOp:
                    opcode = AsOper.kBitLShiftOp;
                    break;
                case AsOper.kAssignBitRShiftOp:
                    opcode = AsOper.kBitRShiftOp;
                    break;
                case AsOper.kAssignBitURShiftOp:
                    opcode = AsOper.kBitURShiftOp;
                    break;
                default:
                    break;
                }
                AsOper newValue = new AsOper(opcode, oper.getExpr1(), oper.getExpr2());
                generateStore(oper.getExpr1(), newValue, oper.getUsage());
                break;
            }
        case AsOper.kUnaryPlusOp:
            {
                generateNode(oper.getExpr1());
                break;
            }
        case AsOper.kPreIncrementOp:
        case AsOper.kPreDecrementOp:
            {
                // Pre-increment stores the incremented value, and generateStore leaves that new
                // value on the stack when the expression's usage asks for a value.
                AsOper newValue = new AsOper(oper.getOperator() == AsOper.kPreIncrementOp ? AsOper.kIncrementOp : AsOper.kDecrementOp, oper.getExpr1());
                generateStore(oper.getExpr1(), newValue, oper.getUsage());
                break;
            }
        case AsOper.kPostIncrementOp:
        case AsOper.kPostDecrementOp:
            {
                // For a post-increment whose value is used, the old value is fetched first and
                // stays on the stack; the store then runs with usage 1 so its new value is
                // discarded. Example: with i = 4, i++ leaves 4 on the stack and writes 5 to i.
                if (oper.getUsage() == NodeTypes.kUsageNormal)
                {
                    generateFetch(oper.getExpr1());
                }
                AsOper newValue = new AsOper(oper.getOperator() == AsOper.kPostIncrementOp ? AsOper.kIncrementOp : AsOper.kDecrementOp, oper.getExpr1());
                generateStore(oper.getExpr1(), newValue, 1);
                break;
            }
        case AsOper.kTargetPathOp:
            {
                generateNode(oper.getExpr1());
                beginAction(69);
                break;
            }
        // Elements are pushed last to first, then their count, then action 66. Example: [a, b, c]
        // pushes c, b, a and then 3.
        case AsOper.kInitArrayOp:
            {
                int count = 0;
                if (oper.getExpr1() instanceof AsList)
                {
                    AsList list = (AsList) oper.getExpr1();
                    count = list.getNumChild();
                    for (int i = count; --i >= 0;)
                    {
                        generateNode(list.getElement(i));
                    }
                }
                AsNumber countNode = new AsNumber(count);
                generateNode(countNode);
                beginAction(66);
                break;
            }
        // Each AsLocalVar element pushes its name and then its value, followed by the element
        // count and action 67.
        case AsOper.kInitObjectOp:
            {
                int count = 0;
                if (oper.getExpr1() instanceof AsList)
                {
                    AsList list = (AsList) oper.getExpr1();
                    count = list.getNumChild();
                    for (int i = 0; i < count; i++)
                    {
                        if (list.getElement(i) instanceof AsLocalVar)
                        {
                            AsLocalVar var = (AsLocalVar) list.getElement(i);
                            generateNode(var.getName());
                            generateNode(var.getValue());
                        }
                    }
                }

                AsNumber countNode = new AsNumber(count);
                generateNode(countNode);
                beginAction(67);
                break;
            }
        case AsOper.kTypeOfOp:
            {
                generateNode(oper.getExpr1());
                beginAction(68);
                break;
            }
        // From version 5 a dedicated increment action exists; before that x + 1 is generated
        // through an ordinary add node built here. Decrement below follows the same rule.
        case AsOper.kIncrementOp:
            {
                if (m_version >= 5)
                {
                    generateNode(oper.getExpr1());
                    beginAction(80);
                }
                else
                {
                    AsOper newValue = new AsOper(AsOper.kAddOp, oper.getExpr1(), new AsNumber(1.0));
                    generateNode(newValue);
                }
                break;
            }
        case AsOper.kDecrementOp:
            {
                if (m_version >= 5)
                {
                    generateNode(oper.getExpr1());
                    beginAction(81);
                }
                else
                {
                    AsOper newValue = new AsOper(AsOper.kSubtractOp, oper.getExpr1(), new AsNumber(1.0));
                    generateNode(newValue);
                }
                break;
            }
        case AsOper.kCommaOp:
            {
                generateNode(oper.getExpr1());
                beginAction(23);
                generateNode(oper.getExpr2());
                break;
            }
        case AsOper.kBitAndOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(96);
                break;
            }
        case AsOper.kBitOrOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(97);
                break;
            }
        case AsOper.kBitXorOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(98);
                break;
            }
        // Bitwise complement is emitted as x XOR -1 with action 98, the xor that kBitXorOp uses;
        // for example 5 becomes -6.
        case AsOper.kBitComplementOp:
            {
                generateNode(oper.getExpr1());
                AsNumber mask = new AsNumber(-1.0);
                generateNode(mask);
                beginAction(98);
                break;
            }
        // void evaluates its operand for side effects, pops it with action 23, and leaves
        // undefined as the result.
        case AsOper.kVoidOp:
            {
                generateNode(oper.getExpr1());
                beginAction(23);
                generatePushUndefined();
                break;
            }
        case AsOper.kBitLShiftOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(99);
                break;
            }
        case AsOper.kBitRShiftOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(100);
                break;
            }
        case AsOper.kBitURShiftOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(101);
                break;
            }
        // Strict equality is encoded per version: version 4 picks the string or plain equality
        // action depending on whether either side is a string literal, version 5 compares types
        // and then values, and version 6 and up use action 102. Strict inequality appends the
        // negation 18 in all three cases; below version 4 nothing is emitted.
        case AsOper.kStrictEqualsOp:
        case AsOper.kStrictNotEqualsOp:
            {
                if (m_version >= 4)
                {
                    if (m_version == 4)
                    {
                        boolean bUseStringEquals = isString(oper.getExpr1()) || isString(oper.getExpr2());
                        generateNode(oper.getExpr1());
                        generateNode(oper.getExpr2());
                        beginAction(bUseStringEquals ? 19 : 14);
                    }
                    else if (m_version == 5)
                    {
                        // Version 5 sequence: each operand is saved in registers 1 and 2 and
                        // replaced by its typeof result; when the two type strings are equal the
                        // branch reaches a comparison of the saved values with action 73,
                        // otherwise false is pushed and the comparison skipped. Example: 1 === "1"
                        // compares "number" with "string", so the result is false. Registers 1 and
                        // 2 are overwritten.
                        generateNode(oper.getExpr1());
                        generateStoreRegister(1);
                        beginAction(68);
                        generateNode(oper.getExpr2());
                        generateStoreRegister(2);
                        beginAction(68);
                        beginAction(73);
                        beginAction(157);
                        int iBranchFixup = insertFixUp();
                        generatePushBoolean(false);
                        beginAction(153);
                        int iEndFixup = insertFixUp();
                        fixUpToHere(iBranchFixup, oper);
                        generatePushRegister(1);
                        generatePushRegister(2);
                        beginAction(73);
                        fixUpToHere(iEndFixup, oper);
                    }
                    else if (m_version >= 6)
                    {
                        generateNode(oper.getExpr1());
                        generateNode(oper.getExpr2());
                        beginAction(102);
                    }

                    if (oper.getOperator() == AsOper.kStrictNotEqualsOp)
                    {
                        beginAction(18);
                    }
                }
                break;
            }
        case AsOper.kInstanceOfOp:
            {
                generateNode(oper.getExpr1());
                generateNode(oper.getExpr2());
                beginAction(84);
                break;
            }
        // A cast only generates its operand here; no conversion is emitted for it.
        case AsOper.kCastOp:
            {
                generateNode(oper.getExpr1());
                break;
            }
        default:
            {
                Assert.testAssertion(false);
                break;
            }
        }
    }

    /**
     * From version 5 numbers are pushed in binary: NaN, infinity, a value equal to -0.0, or a
     * value that an int cast would change goes as an 8-byte double (type 6), anything else as a
     * 4-byte integer (type 7). Examples: 3.0 is pushed as the integer 3, while 2.5 and 3e10 go as
     * doubles because (int) changes them. Older versions push the number as text.
     */
    private void generateNumber(AsNumber number)
    {
        if (m_version >= 5)
        {
            double value = number.getNumber();
            if (FlashMathUtil.flashIsNaN(value)
                || FlashMathUtil.flashIsInf(value)
                || value == -0.0
                || value != (int)value)
            {
                generatePush(6, 8);
                // The double's 64 bits are written as two 32-bit words, high word first.
                long bits = Double.doubleToLongBits(value);
                int hx = (int)(bits >> 32);
                int lx = (int)(bits & 0xffffffff);
                putDWord(hx);
                putDWord(lx);
            }
            else
            {
                generatePush(7, 4);
                putDWord((int)value);
            }
        }
        else
        {
            // Below version 5 the number is formatted by GFormat.format15g and pushed as a type 0
            // string entry.
            String buf = GFormat.format15g(number.getNumber());
            generatePush(0, calcNumOutputBytes(buf) + 1);
            putString(buf);
        }
    }

    /**
     * Two-pass behaviour: in the collecting pass the string is only added to the constant pool. In
     * the emitting pass a pooled string from version 5 is pushed by index; a string without a pool
     * index, or any string before version 5, is written inline as a type 0 entry.
     */
    private void generateString(AsString str)
    {
        if (!m_emitFlag)
        {
            // Gathering constants for the constant pool.
            m_pConstantPool.add(str);
            return;
        }

        Integer id = m_pConstantPool.lookup(str);
        if (m_version >= 5 && id != null)
        {
            // Example: pool index 200 without kCompileWideFormats uses the one-byte type 8; index
            // 300, or any index when wide formats are on, uses the two-byte type 9.
            if ((m_flags & kCompileWideFormats) == 0
                && id.intValue() < 256)
            {
                generatePush(8, 1);
                putUByte(id);
            }
            else
            {
                generatePush(9, 2);
                putUWord(id);
            }
        }
        else
        {
            // The length passed is the string's encoded size for this version plus one;
            // generatePush uses it only for its open-push size check.
            int len = calcNumOutputBytes(str.getString());
            generatePush(0, len + 1);
            putString(str.getString());
        }
    }

    /**
     * Property read: the target, then the property number as a numeric push, then action 34, the
     * same get-property action generateFetch uses for property-based names.
     */
    private void generateProperty(AsProperty property) throws CodeGenException
    {
        generateNode(property.getTarget());
        AsNumber number = new AsNumber(property.getProperty());
        generateNode(number);
        beginAction(34);
    }

    private void generateTargetParameter(AsNode node) throws CodeGenException
    {
        generateNode(node);
    }

    /**
     * Pushes the name part of a reference for the older get and set actions. property is in and
     * out: a nonzero entry means the caller accepts a numeric property, and it comes back -1
     * unless the reference became a target plus property number, in which case only the target is
     * pushed and the number is left for the caller. A null property allows no property form.
     */
    private void generateVariableName(AsNode node, boolean isMovieClip, int[] property) throws CodeGenException
    {
        if (property == null)
        {
            property = new int[1];
        }

        if (property[0] != 0)
        {
            property[0] = -1;
        }

        switch (node.getType())
        {
        // A property without a target uses an empty string as the target.
        case NodeTypes.kProperty:
            {
                if (property[0] != 0)
                {
                    AsNode target = ((AsProperty) node).getTarget();
                    if (target != null)
                    {
                        generateNode(target);
                    }
                    else
                    {
                        AsString blank = new AsString("");
                        generateNode(blank);
                    }
                    property[0] = ((AsProperty) node).getProperty();
                }
                break;
            }
        case NodeTypes.kVariable:
            {
                AsVariable variable = (AsVariable) node;
                AsString str = variable.getVariable() instanceof AsString ? (AsString) variable.getVariable() : null;
                // Scoped names become concatenated string names: class scope prefixes
                // "this.constructor.", instance scope "this.", base class scope the variable's
                // base path. Example: an instance-scoped x is pushed as "this." joined to "x".
                switch (variable.getScope())
                {
                case AsVariable.kDefaultScope:
                    {
                        generateNode(((AsVariable) node).getVariable());
                        break;
                    }
                case AsVariable.kClassScope:
                    {
                        // super.x -> this.constructor.x
                        generateOptimized(new AsOper(AsOper.kStringAddOp,
                                                     new AsString("this.constructor."),
                                                     str));
                        break;
                    }
                case AsVariable.kInstanceScope:
                    {
                        // this.x -> this.x
                        generateOptimized(new AsOper(AsOper.kStringAddOp,
                                                     new AsString("this."),
                                                     str));
                        break;
                    }
                case AsVariable.kBaseClassScope:
                    {
                        // x -> basepath.x
                        generateOptimized(new AsOper(AsOper.kStringAddOp,
                                                     new AsString(variable.getBasePath()),
                                                     str));
                        break;
                    }
                default:
                    {
                        break;
                    }
                }
                break;
            }
        // Array references become a path string built by convertArrayReference: versions 5 and up
        // join with '.', older ones with '/' for movie clips and ':' otherwise. Every call in this
        // class passes isMovieClip as false.
        case NodeTypes.kArrayReference:
            {
                String separator = isMovieClip ? "/" : ":";
                if (m_version >= 5)
                {
                    separator = ".";
                }
                AsNode root = convertArrayReference(((AsArrayReference) node), separator, property);
                if (root != null)
                {
                    AsOptimizer optimizer = new AsOptimizer();
                    root = optimizer.optimize(root, m_version);
                    generateNode(root);
                }
                break;
            }
        default:
            {
                generateNode(node);
                break;
            }
        }
    }

    // Detects a store to 'a.b.__get__x' and converts it
    // into a call of 'a.b.__set__x(rvalue)'.
    private boolean generateSetterStore(AsNode lvalue, AsNode rvalue, int usage) throws CodeGenException
    {
        // A setter store applies only to a call whose name is a member reference with a constant
        // name starting with "__get__"; anything else returns false so generateStore continues
        // normally.
        AsCallFunction callFunc = lvalue instanceof AsCallFunction ? ((AsCallFunction)lvalue) : null;
        if (callFunc == null)
            return false;

        AsArrayReference arrayRef = callFunc.getName() instanceof AsArrayReference ? ((AsArrayReference)callFunc.getName()) : null;
        if (arrayRef == null)
            return false;

        // member function properties on ArrayReference
        AsString strNode = arrayRef.getIndex() instanceof AsString ? ((AsString) arrayRef.getIndex()) : null;
        if (strNode == null)
            return false;

        // Example: a.b.__get__width = 5 becomes a.b.__set__width(5); substring(7) drops the seven
        // characters of "__get__".
        String str = strNode.getString();
        if (!str.startsWith("__get__"))
            return false;
        
        // Generates 'a.b.__set__x( rvalue );'
        String setterName = "__set__" + str.substring(7);
        AsList setterParams = new AsList();
        setterParams.append(rvalue);
        generateOptimized(new AsCallFunction(new AsArrayReference(arrayRef.getVariable(),
                                                                  new AsString(setterName),
                                                                  arrayRef.getOperator()),
                                             setterParams, false));

        // A nonzero usage means the expression's value is not needed, so the setter call's result
        // is popped.
        if( usage != 0){
            beginAction(23);
        }

        return true;
    }
    
    /**
     * Emits an assignment. usage 0 leaves the assigned value on the stack as the expression's
     * result; any other value discards it. The target is tried as a setter call, then as an active
     * register, then as a member store from version 5, and finally through the older set-variable
     * and set-property actions.
     */
    private void generateStore(AsNode lvalue, AsNode rvalue, int usage) throws CodeGenException
    {
        // Parentheses around the target are stripped, so (a) = 1 stores to a.
        while ((lvalue != null) && (lvalue.getType() == NodeTypes.kGroup))
        {
            lvalue = ((AsGroup) lvalue).getExpr();
        }
        boolean discardValue = (usage != 0);
        boolean usedSetMember = false;
        
        if( generateSetterStore( lvalue, rvalue, usage ) )
            return;

        int regno;
        // A register variable skips name lookup entirely, but only once its register is active; a
        // name whose register has not been filled yet falls through to the named forms.
        if ((regno = lookupRegisterVariable(lvalue)) != -1
            && isRegisterActive(regno))
        {
            generateNode(rvalue);
            generateStoreRegister(regno);
            if (discardValue)
            {
                beginAction(23);
            }
            return;
        }

        // Member stores push object, name and value for action 79, which leaves no result here, so
        // the value is first copied to register 0 when it is needed and pushed back at the end.
        // isLiteralArrayReference returns false in this class, so every member reference from
        // version 5 takes this path.
        boolean trySetMember = m_version >= 5 && !isLiteralArrayReference(lvalue);
        if (trySetMember && lvalue instanceof AsArrayReference)
        {
            AsArrayReference lvalueARef = (AsArrayReference)lvalue;
            generateRegisterFetch(lvalueARef);
            generateNode(rvalue);
            if (m_version >= 5
                && !discardValue)
            {
                generateStoreRegister(0);
            }
            beginAction(79);
            usedSetMember = true;
        }
        if (!usedSetMember)
        {
            int[] property = new int[]{
                -1
            };

            // The property form pushes target, property number, value and action 35; the plain
            // form pushes name and value for action 29.
            generateVariableName(lvalue, false, property);
            if (property[0] != -1)
            {
                AsNumber number = new AsNumber(property[0]);
                generateNode(number);
                generateNode(rvalue);
                if (m_version >= 5
                    && !discardValue)
                {
                    generateStoreRegister(0);
                }
                beginAction(35);
            }
            else
            {
                generateNode(rvalue);
                if (m_version >= 5
                    && !discardValue)
                {
                    generateStoreRegister(0);
                }
                beginAction(29);
            }
        }
        // Before version 5 there is no scratch register, so the result is produced by reading the
        // target again.
        if (!discardValue)
        {
            if (m_version >= 5)
            {
                generatePushRegister(0);
            }
            else
            {
                generateNode(lvalue);
            }
        }
    }

    /**
     * Pushes the object and member name of a member reference for a following get, set, delete or
     * call. With kCompileBytecodeOp, the allocate opcode and a static member, the class object may
     * come from a register instead of a lookup by name, in the way selected by the frame's
     * ClassRefSpeedUp flag; otherwise the object is fetched normally.
     */
    private void generateRegisterFetch(AsArrayReference nameARef) throws CodeGenException
    {
        AsStackFrame stackFrame = getCurrentStackFrame();
        if ((m_flags & kCompileBytecodeOp) != 0
            && stackFrame != null
            && useAllocateOpcode()
            && reportStaticProperty(nameARef))
        {
            AsNode refVar = nameARef.getVariable();
            String className = AsParse.getFunctionName(refVar);
            int regno = stackFrame.lookupRegisterVariable(className);
            if (regno != -1)
            {
                // ClassRefSpeedUp1: generateFunction2 fills the class register at function entry,
                // so the register is pushed directly.
                if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp1) != 0)
                {
                    generatePushRegister(regno);
                }
                else if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp2) != 0)
                {
                    // ClassRefSpeedUp2 fills the register lazily: it is pushed and duplicated; if
                    // the copy tests true the branch keeps it, otherwise the copy is popped, the
                    // class fetched by name and stored, leaving it on the stack. Later uses in the
                    // same call find the register filled.
                    generatePushRegister(regno);
                    beginAction(76);
                    beginAction(157);
                    PositionMarker ifPatch = insertFixUpMarker(refVar);
                    beginAction(23);
                    generateFetch(refVar);
                    generateStoreRegister(regno);
                    fixUpMarkerToHere(ifPatch);
                }
                else if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp3) != 0)
                {
                    // ClassRefSpeedUp3 does the same as an if-else: a true register value jumps to
                    // a second push of the register, otherwise the class is fetched, stored and
                    // the else part skipped.
                    generatePushRegister(regno);
                    beginAction(157);
                    PositionMarker ifPatch = insertFixUpMarker(nameARef);
                    generateFetch(refVar);
                    generateStoreRegister(regno);
                    beginAction(153);
                    PositionMarker elsePatch = insertFixUpMarker(nameARef);
                    fixUpMarkerToHere(ifPatch);
                    generatePushRegister(regno);
                    fixUpMarkerToHere(elsePatch);
                }
                else if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp4) != 0)
                {
                    // ClassRefSpeedUp4 reads the class from the _global register under its name
                    // with dots replaced by underscores, the name generateClass stores it under
                    // when kCompileBytecodeOp is set. System packages and frames without a _global
                    // register fall back to a normal fetch.
                    int global = stackFrame.lookupRegisterVariable("_global");
                    AsPackage asPackage = getPackageManager().lookupPackage(className);
                    boolean isSystemPackage = asPackage == null ? false :
                        ((asPackage.getFlags() & AsPackage.kFlagSystemPackage) != 0);
                    if (global != -1
                        && !isSystemPackage)
                    {
                        generatePushRegister(global);
                        generateNode(new AsString(className.replace('.', '_')));
                        beginAction(78);
                    }
                    else
                    {
                        generateFetch(refVar);
                    }
                }
                else
                {
                    generateFetch(refVar);
                }
            }
            else
            {
                generateFetch(refVar);
            }
            generateNode(nameARef.getIndex());
        }
        else
        {
            generateFetch(nameARef.getVariable());
            generateNode(nameARef.getIndex());
        }
    }

    /**
     * Pushes the value of an expression. Non-references are generated directly; references use an
     * active register, a member get with action 78 from version 5, or the older name-based
     * get-variable and get-property actions.
     */
    private void generateFetch(AsNode node) throws CodeGenException
    {
        if (node.getType() != NodeTypes.kVariable
            && node.getType() != NodeTypes.kProperty
            && node.getType() != NodeTypes.kArrayReference)
        {
            generateNode(node);
        }
        else
        {
            int regno;
            if ((regno = lookupRegisterVariable(node)) != -1
                && isRegisterActive(regno))
            {
                generatePushRegister(regno);
                return;
            }

            boolean tryGetMember = m_version >= 5 && !isLiteralArrayReference(node);
            if (tryGetMember && node instanceof AsArrayReference)
            {
                AsArrayReference nodeARef = (AsArrayReference)node;
                generateRegisterFetch(nodeARef);
                beginAction(78);
                return;
            }

            int[] property = new int[]{
                -1
            };

            generateVariableName(node, false, property);
            if (property[0] != -1)
            {
                AsNumber number = new AsNumber(property[0]);
                generateNode(number);
                beginAction(34);
            }
            else
            {
                beginAction(28);
            }
        }
    }

    private void generateVariable(AsVariable variable) throws CodeGenException
    {
        generateFetch(variable);
    }

    /**
     * Returns false here, so no reference counts as literal: member gets and sets are used from
     * version 5 and scoreLocalVariables skips no array reference.
     */
    boolean isLiteralArrayReference(AsNode node)
    {
        return false;
    }

    /**
     * Builds a string expression naming an array reference for the older name-based actions: left
     * part, separator, index. Below version 5, _root becomes "/", _parent "..", and a constant
     * index naming a known property starting with '_' returns the left part alone with property[0]
     * set to its id. Nested references are converted first, joined with '/' or, from version 5,
     * '.'.
     */
    protected AsNode convertArrayReference(AsArrayReference node, String separator, int[] property)
    {
        if (m_version >= 5)
        {
            property = null;   // to indicate that we never build a property reference
        }
        AsNode left = node.getVariable();
        AsNode leftConverted = null;
        switch (left.getType())
        {
        case NodeTypes.kVariable:
            {
                leftConverted = ((AsVariable) left).getVariable();
                if (m_version >= 5)
                {
                    break;
                }
                String str = constString(leftConverted);
                // Example: _root.clip with separator '/' becomes "/" + "" + "clip", giving
                // "/clip", because the separator after the root is dropped unless it is ':'.
                if (str.equalsIgnoreCase("_root"))
                {
                    leftConverted = new AsString("/");
                    if (!(separator.equals(":")))
                    {
                        separator = "";
                    }
                }
                if (str.equalsIgnoreCase("_parent"))
                {
                    leftConverted = new AsString("..");
                }
                if (str.equalsIgnoreCase("_level"))
                {
                    separator = "";
                }
                break;
            }
        case NodeTypes.kArrayReference:
            {
                String separator2 = "/";
                if (m_version >= 5)
                {
                    separator2 = ".";
                }
                leftConverted = convertArrayReference(((AsArrayReference) left), separator2, property);
                break;
            }
        default:
            {
                break;
            }
        }

        if (node.getIndex() instanceof AsString)
        {
            AsString index = (AsString) node.getIndex();
            String indexStr = index.getString();
            if (property != null)
            {
                if (indexStr.charAt(0) == '_')
                {
                    int id = AsProperties.getInstance().lookupProperty(indexStr);
                    if (id != -1)
                    {
                        property[0] = id;
                        return leftConverted;
                    }
                }
                // if we get here, we don't have a property, so indicate that
                property[0] = -1;
            }
            // Version 4 joins scroll and maxscroll with '.' whatever separator was requested.
            if ((indexStr.equalsIgnoreCase("scroll")
                 || indexStr.equalsIgnoreCase("maxscroll"))
                && m_version == 4)
            {
                separator = ".";
            }
        }

        // Example: a.b with separator ':' below version 5 yields ("a" + ":") + "b", which the
        // caller optimizes and pushes as the name a:b.
        return new AsOper(AsOper.kStringAddOp,
                          new AsOper(AsOper.kStringAddOp, leftConverted, new AsString(separator)),
                          node.getIndex());
    }

    /**
     * Reads an array reference's value. When it names a constructor and registers are used with
     * the allocate opcode under kCompileBytecodeOp, the class comes from a register through the
     * same ClassRefSpeedUp variants as generateRegisterFetch; otherwise it is a plain
     * generateFetch.
     */
    private void generateArrayReference(AsArrayReference node) throws CodeGenException
    {
        AsStackFrame stackFrame = getCurrentStackFrame();
        boolean isConstructor = reportConstructor(node);
        if ((m_flags & kCompileBytecodeOp) != 0
            && stackFrame != null
            && useAllocateOpcode()
            && isConstructor)
        {
            String className = AsParse.getFunctionName(node);
            int regno = stackFrame.lookupRegisterVariable(className);
            if (regno != -1)
            {
                if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp1) != 0)
                {
                    generatePushRegister(regno);
                }
                else if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp2) != 0)
                {
                    generatePushRegister(regno);
                    beginAction(76);
                    beginAction(157);
                    PositionMarker ifPatch = insertFixUpMarker(node);
                    beginAction(23);
                    generateFetch(node);
                    generateStoreRegister(regno);
                    fixUpMarkerToHere(ifPatch);
                }
                else if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp3) != 0)
                {
                    generatePushRegister(regno);
                    beginAction(157);
                    PositionMarker ifPatch = insertFixUpMarker(node);
                    generateFetch(node);
                    generateStoreRegister(regno);
                    beginAction(153);
                    PositionMarker elsePatch = insertFixUpMarker(node);
                    fixUpMarkerToHere(ifPatch);
                    generatePushRegister(regno);
                    fixUpMarkerToHere(elsePatch);
                }
                else if ((stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp4) != 0)
                {
                    int global = stackFrame.lookupRegisterVariable("_global");
                    AsPackage asPackage = getPackageManager().lookupPackage(className);
                    boolean isSystemPackage = asPackage == null ? false :
                        ((asPackage.getFlags() & AsPackage.kFlagSystemPackage) != 0);
                    if (global != -1
                        && !isSystemPackage)
                    {
                        generatePushRegister(global);
                        generateNode(new AsString(className.replace('.', '_')));
                        beginAction(78);
                    }
                    else
                    {
                        generateFetch(node);
                    }
                }
            }
            else
            {
                generateFetch(node);
            }
        }
        else
        {
            generateFetch(node);
        }
    }

    static int useRegister = 0;
    static int useGlobal = 0;

    /**
     * Pushes string, start index and count, using -1 as the count when none is given, then the
     * multibyte or single-byte substring action chosen by the node.
     */
    private void generateSubstring(AsSubstring node) throws CodeGenException
    {
        generateNode(node.getString());
        generateNode(node.getIndex());
        if (node.getCount() == null)
        {
            AsNumber negOne = new AsNumber(-1.0);
            generateNode(negOne);
        }
        else
        {
            generateNode(node.getCount());
        }
        beginAction(node.getMultibyte() ? 53 : 21);
    }

    private void generateStringLength(AsStringLength node) throws CodeGenException
    {
        generateNode(node.getExpr());
        beginAction(node.getMultibyte() ? 49 : 20);
    }

    private void generateCharToAscii(AsCharToAscii node) throws CodeGenException
    {
        generateNode(node.getExpr());
        beginAction(node.getMultibyte() ? 54 : 50);
    }

    private void generateAsciiToChar(AsAsciiToChar node) throws CodeGenException
    {
        generateNode(node.getExpr());
        beginAction(node.getMultibyte() ? 55 : 51);
    }

    private void generateList(AsList theList) throws CodeGenException
    {
        final int count = theList.getNumChild();
        for (int i = 0; i < count; i++)
        {
            generateNode(theList.getElement(i));
        }
    }

    private void generateGroup(AsGroup node) throws CodeGenException
    {
        generateNode(node.getExpr());
    }

    /**
     * A dynamic set pushes the computed name and value for action 29, leaving no value; otherwise
     * generateStore runs with usage 1, which also discards the value. Version 3 and below only
     * warn.
     */
    private void generateSetVariable(AsSetVariable node) throws CodeGenException
    {
        if (m_version > 3)
        {
            if (node.getDynamic())
            {
                generateNode(node.getLeftValue());
                generateNode(node.getRightValue());
                beginAction(29);
            }
            else
            {
                generateStore(node.getLeftValue(), node.getRightValue(), 1);
            }
        }
        else
        {
            showWarning(actionSetVariableWarn);
        }
    }

    /**
     * Returns an absolute zero-based frame index for a goto or ifFrameLoaded: the scene's frame
     * total from the parent plus the 1-based frame made 0-based. A label is resolved by the
     * parent, a non-constant frame counts as frame 1, and frames below 1 become 0. Example: frame
     * 5 in a scene whose total is 100 gives 4 + 100 = 104.
     */
    private int resolveFrameNum(AsNode action)
    {
        AsNode frame = null;
        AsNode scene = null;

        if (action instanceof AsGoto)
        {
            AsGoto gotoAction = (AsGoto)action;
            frame = gotoAction.getFrame();
            scene = gotoAction.getScene();
        }

        if (action instanceof AsIfFrameLoaded)
        {
            AsIfFrameLoaded ifFrameLoadedAction = (AsIfFrameLoaded)action;
            frame = ifFrameLoadedAction.getFrame();
            scene = ifFrameLoadedAction.getScene();
        }

        int sceneFrameTotal, frameNum = 0;

        if( scene != null )        
            sceneFrameTotal = resolveScene(constString(scene));
        else
            sceneFrameTotal = resolveScene(null);
            
        if (frame != null)
        {
            if (!isString(frame))
            {
                if (!isConst(frame))
                {
                    frameNum = 1;
                }
                else
                {
                    frameNum = (int) constNumber(frame);
                }
            }
            else
            {
                frameNum = resolveFrame(constString(frame));
            }
        }

        if (frameNum < 1)
        {
            frameNum = 0;
        }
        else
        {
            --frameNum;  // convert from 1-based to 0-based counting
        }

        return frameNum + sceneFrameTotal;
    }

    /**
     * Chooses the cheapest goto form: a label string with action 140, a constant frame number with
     * action 129, or from version 4 a computed frame with action 159. Play variants append action
     * 6 for the fixed forms and set kGotoPlayFlag for the computed one.
     */
    private void generateGoto(AsGoto node) throws CodeGenException
    {
        switch (node.getAction())
        {
        case AsGoto.eGotoPlay:
        case AsGoto.eGotoStop:
            {
                boolean hasColon = false;
                AsString pString = null;
                if (node.getFrame() instanceof AsString)
                {
                    pString = ((AsString) node.getFrame());
                    hasColon = pString.getString().indexOf(':') >= 0;
                }

                // A string without ':' is a frame label. It is treated so from version 3 or inside
                // tellTarget; at version 2 outside tellTarget it falls to the numeric path below,
                // where resolveFrame looks the label up.
                if (pString != null
                    && !hasColon
                    && (m_hasTarget
                        || m_version > 2))
                {
                    // a frame string without ':' is used as a frame label
                    beginAction(140);
                    putString(constString(node.getFrame()));
                    if (node.getAction() == AsGoto.eGotoPlay)
                    {
                        beginAction(6);
                    }
                    break;
                }
                if (!hasColon && isConst(node.getFrame()))
                {
                    beginAction(129);
                    // Inside tellTarget the frame belongs to another clip, so it is only made
                    // 0-based and not offset by this timeline's scenes. Example: gotoAndStop(3)
                    // there writes 2.
                    if (m_hasTarget)
                    {
                        putUWord(((int) constNumber(node.getFrame())) - 1);
                    }
                    else
                    {
                        putUWord(resolveFrameNum(node));
                    }

                    if (node.getAction() == AsGoto.eGotoPlay)
                    {
                        beginAction(6);
                    }
                    break;
                }
                // Computed frames push the frame expression; the scene bias from resolveFrameNum
                // is written after the flag byte only when it is nonzero and the version is 5 or
                // more.
                if (m_version > 3)
                {
                    // we may have a scene frame number here if the frame is not yet resolved
                    int bias = 0;
                    if( !m_hasTarget )
                         bias = resolveFrameNum(node);
                         
                    generateNode(node.getFrame());
                    beginAction(159);
                    int flags
                        = ((node.getAction() == AsGoto.eGotoPlay) ? kGotoPlayFlag : kGotoStopFlag);
                    if( bias != 0 && m_version >= 5 )
                    {
                        flags |= kSceneBiasFlag;
                        putUByte(flags);
                        putUWord(bias);
                    }
                    else
                        putUByte(flags);
                    break;
                }
                else
                {
                    showWarning(actionExpressionWarn);
                }
                break;
            }
        case AsGoto.ePrevFrame:
            {
                beginAction(5);
                break;
            }
        case AsGoto.eNextFrame:
            {
                beginAction(4);
                break;
            }
        case AsGoto.ePrevScene:
            {
                int sceneFrameNum = resolvePrevScene();
                beginAction(129);
                putUWord(sceneFrameNum);
                break;
            }
        case AsGoto.eNextScene:
            {
                int sceneFrameNum = resolveNextScene();
                beginAction(129);
                putUWord(sceneFrameNum);
                break;
            }
        default:
            break;
        }
        // From version 5, a goto used as a value also gets undefined pushed by
        // generateDummyReturn.
        generateDummyReturn(node);
    }

    /**
     * Reserves a 2-byte branch offset at the current position and returns that position for
     * fixUpToHere or fixUpToThere. In the collecting pass nothing is written and the returned
     * position is 0.
     */
    private int insertFixUp()
    {
        int fixupPos = m_recorder.getPos();
        putUWord(0);
        return fixupPos;
    }

    /**
     * Like insertFixUp but also registers a PositionMarker so ensureBranchLimit can see and move
     * the pending branch. No marker exists in the collecting pass or at position 0, and
     * fixUpMarkerToHere accepts the resulting null.
     */
    private PositionMarker insertFixUpMarker(AsNode node)
    {
        int fixupPos = insertFixUp();
        PositionMarker mark = (m_emitFlag && (fixupPos != 0)) ? m_markerList.createMarker(fixupPos,
                                                                                          node) : null;
        return mark;
    }

    private void fixUpMarkerToHere(PositionMarker mark) throws CodeGenException
    {
        if (mark == null)
        {
            return;
        }
        m_markerList.removeMarker(mark);
        fixUpToHere(mark.position, mark.node);
    }

    /**
     * Patches a placeholder to jump to the current position. actionCode is cleared first because
     * this position is now a branch target: otherwise a following push could extend a push action
     * that starts before the target, and the jump would land inside it.
     */
    private void fixUpToHere(int fixupPos, AsNode node) throws CodeGenException
    {
        if (m_emitFlag)
        {
            m_actionRecorder.actionCode = -1;
            fixUpToThere(fixupPos, m_recorder.getPos(), node);
        }
    }

    /**
     * Writes the offset of a branch whose placeholder sits at fixupPos. Offsets count from the
     * byte after the 2-byte placeholder, so a placeholder at 100 aimed at 150 stores 48, and one
     * aimed back at 60 stores -42. A span outside the signed 16-bit range raises CodeGenException
     * with a line hint.
     */
    private void fixUpToThere(int fixupPos, int targetPos, AsNode node) throws CodeGenException
    {
        int savePos = m_recorder.getPos();
        // -2 = take into account the jump offset
        m_recorder.setPos(fixupPos);
        int jumpOffset = targetPos - fixupPos - 2;
        if (jumpOffset > IF_JUMP_MAX
            || jumpOffset < IF_JUMP_MIN)
        {
            int lineNum = lineAroundOffset(fixupPos);
            throw createCodeGenException("Branch between " + fixupPos
                                         + " and " + targetPos
                                         + " around line "
                                         + lineNum
                                         + " exceeds 32K span.", node);
        }
        putWord(jumpOffset);
        m_recorder.setPos(savePos);
    }

    /**
     * Opens a loop or case scope whose startPos is the current position; breaks and continues
     * inside it add to its fix-up lists.
     */
    private void pushLoopStack(int type)
    {
        LoopStackItem loopStackItem = new LoopStackItem();
        loopStackItem.type = type;
        loopStackItem.startPos = m_recorder.getPos();
        getLoopStack().add(loopStackItem);
    }

    /**
     * Points every recorded continue of the innermost item at the current position; for and
     * do-while call it just before their post expression or condition.
     */
    private void fixUpContinues(AsNode node) throws CodeGenException
    {
        ArrayList loopStack = getLoopStack();
        if (!loopStack.isEmpty())
        {
            LoopStackItem loopStackItem = (LoopStackItem) loopStack.get(loopStack.size() - 1);
            for (int i = 0; i < loopStackItem.continueFixups.size(); i++)
            {
                fixUpToHere(((Integer) loopStackItem.continueFixups.get(i)).intValue(), node);
            }
        }
    }

    /**
     * Resolves the innermost item's breaks to the current position and pops it. Switch items must
     * be closed with popLoopStackForCase instead, which this asserts.
     */
    private void popLoopStack(AsNode node) throws CodeGenException
    {
        ArrayList loopStack = getLoopStack();
        if (!loopStack.isEmpty())
        {
            LoopStackItem loopStackItem = (LoopStackItem) loopStack.get(loopStack.size() - 1);
            if (kSwitchCase != loopStackItem.type)
            {
                for (int i = 0; i < loopStackItem.breakFixups.size(); i++)
                {
                    fixUpToHere(((Integer) loopStackItem.breakFixups.get(i)).intValue(), node);
                }
                getLoopStack().remove(loopStack.size() - 1);
            }
            else
            {
                Assert.testAssertion(false);
            }
        }
    }

    // for switch/case, the 'break' fixups are moved to the 'end_fixups' list
    // instead of being fixed up here
    private void popLoopStackForCase(ArrayList end_fixups)
    {
        ArrayList loopStack = getLoopStack();
        if (!loopStack.isEmpty())
        {
            LoopStackItem loopStackItem = (LoopStackItem) loopStack.get(loopStack.size() - 1);
            if (kSwitchCase == loopStackItem.type)
            {
                for (int i = 0; i < loopStackItem.breakFixups.size(); i++)
                {
                    end_fixups.add(loopStackItem.breakFixups.get(i));
                }
                loopStack.remove(loopStack.size() - 1);
            }
            else
            {
                Assert.testAssertion(false);
            }
        }
    }

    /**
     * Layout: at startPos the negated condition branches to the end; then the body and a jump back
     * to startPos; then the end. Breaks resolve to the end when the item is popped, and continues
     * jump straight back to startPos.
     */
    private void generateWhile(AsWhile node) throws CodeGenException
    {
        if (m_version > 3)
        {
            pushLoopStack(kWhileLoop);
            int startPos = m_recorder.getPos();
            
            generateOptimized(new AsOper(AsOper.kNotOp, node.getCondition(), null));
            beginAction(157);
            int patchPos = insertFixUp();

            generateNode(node.getBody());

            beginAction(153);
            // The backward jump is written and patched at once since its target is already known.
            fixUpToThere(insertFixUp(), startPos, node);
            fixUpToHere(patchPos, node);

            popLoopStack(node);
        }
        else
        {
            showWarning(actionWhileWarn);
        }
    }

    /**
     * Layout: body at startPos, then the continue target, the condition, and a branch back to
     * startPos taken while the condition holds. Breaks resolve to the position after that branch.
     */
    private void generateDoWhile(AsDoWhile node) throws CodeGenException
    {
        if (m_version > 3)
        {
            pushLoopStack(kDoWhileLoop);
            int startPos = m_recorder.getPos();
            generateNode(node.getBody());

            fixUpContinues(node);

            generateNode(node.getCondition());
            beginAction(157);

            int patchPos = insertFixUp();

            fixUpToThere(patchPos, startPos, node);
            popLoopStack(node);
        }
        else
        {
            showWarning(actionDoWhileWarn);
        }
    }

    /**
     * for-in pushes the names to iterate, ending with null. Each pass stores the top name in
     * register 0, compares it with null, consuming it, and leaves the loop at null; otherwise the
     * name is assigned to the iterator and the body runs. Register 0 is overwritten on every pass.
     */
    private void generateForIn(AsForIn node) throws CodeGenException
    {
        if (m_version > 3)
        {
            // From version 6 the enumerated object is any fetched value; earlier versions push the
            // object's name instead.
            if (m_version >= 6)
            {
                generateFetch(node.getVariable());
                beginAction(85);
            }
            else
            {
                generateVariableName(node.getVariable(), false, null);
                beginAction(70);
            }

            pushLoopStack(kForInLoop);

            int loopStart = m_recorder.getPos();

            generateStoreRegister(0);
            generatePush(2, 0);
            beginAction(73);
            beginAction(157);
            int fixUpToEnd = insertFixUp();

            boolean iteratorInRegister = false;
            int regno;
            // An iterator kept in a register is copied from register 0, the copy popped, and the
            // register marked active and defined so later reads use it. Otherwise the name is
            // assigned by name, with action 60 for a var iterator and 29 for an existing variable.
            if ((regno = lookupRegisterVariable(node.getIterator())) != -1)
            {
                generatePushRegister(0);
                generateStoreRegister(regno);
                beginAction(23);
                AsStackFrame stackFrame = getCurrentStackFrame();
                if (stackFrame != null)
                {
                    stackFrame.addDefinedLocal(node.getIterator());
                    stackFrame.setRegisterActive(regno, true);
                }
                iteratorInRegister = true;
            }

            if (!iteratorInRegister)
            {
                generateVariableName(node.getIterator(), false, null);

                generatePushRegister(0);
                if (node.getLocalIterator())
                {
                    beginAction(60);
                }
                else
                {
                    beginAction(29);
                }
            }
            if (node.getBody() != null)
            {
                generateNode(node.getBody());
            }
            beginAction(153);

            fixUpToThere(insertFixUp(), loopStart, node);

            ArrayList loopStack = getLoopStack();
            LoopStackItem loopStackItem = (LoopStackItem) loopStack.get(loopStack.size() - 1);
            // A break leaves the remaining names on the stack, so when any break exists an unwind
            // loop is placed at the break target.
            boolean noBreaks = loopStackItem.breakFixups.isEmpty();

            popLoopStack(node);
            // Each unwind pass compares the top name with null, consuming it, and branches back
            // while it was not null, so the null end marker is consumed last. The normal exit
            // jumps past this loop, because its own null test has already removed the marker.
            if (!noBreaks)
            {
                // unwind the remaining enumeration values left on the stack
                int breakUnwindLoop = m_recorder.getPos();
                generatePush(2, 0);
                beginAction(73);
                beginAction(18);
                beginAction(157);
                fixUpToThere(insertFixUp(), breakUnwindLoop, node);
            }

            fixUpToHere(fixUpToEnd, node);
        }
        else
        {
            showWarning(actionForInWarn);
        }
    }

    /**
     * Layout: the init runs once; at startPos the negated condition branches to the end, then come
     * body, continue target, post expression and a jump to startPos. Without a condition the loop
     * only ends by break. The item's startPos is taken before the init, which is why continues
     * here use fix-ups.
     */
    private void generateFor(AsFor node) throws CodeGenException
    {
        if (m_version > 3)
        {
            pushLoopStack(kForLoop);

            if (node.getInitExpr() != null)
            {
                generateNode(node.getInitExpr());
            }
            int startPos = m_recorder.getPos();
            int patchPos = -1;

            if (node.getCondition() != null)
            {
                generateOptimized(new AsOper(AsOper.kNotOp, node.getCondition(), null));
                beginAction(157);
                patchPos = insertFixUp();
            }

            if (node.getBody() != null)
            {
                generateNode(node.getBody());
            }

            fixUpContinues(node);

            if (node.getPostExpr() != null)
            {
                generateNode(node.getPostExpr());
            }
            beginAction(153);

            fixUpToThere(insertFixUp(), startPos, node);

            if (patchPos != -1)
            {
                fixUpToHere(patchPos, node);
            }
            popLoopStack(node);
        }
        else
        {
            showWarning(actionForWarn);
        }
    }

    /**
     * The property number is pushed as a 4-byte float (push type 1) between the target and the
     * value for action 35.
     */
    private void generateSetProperty(AsSetProperty node) throws CodeGenException
    {
        if (m_version > 3)
        {
            generateNode(node.getTarget());
            generatePush(1, 4);
            int property = Float.floatToIntBits(node.getProperty());
            putDWord(property);
            generateNode(node.getValue());
            beginAction(35);
            generateDummyReturn(node);
        }
        else
        {
            showWarning(actionSetPropertyWarn);
        }
    }

    /**
     * From version 5, a built-in used as an expression yields undefined so the caller has a value
     * to consume.
     */
    private void generateDummyReturn(AsNode node)
    {
        if ((node != null) && (m_version >= 5) && (node.getUsage() == NodeTypes.kUsageNormal))
        {
            generatePushUndefined();
        }
    }

    private void generateStopSounds(AsStopSounds node)
    {
        beginAction(9);
        generateDummyReturn(node);
    }

    /**
     * Continue targets the innermost loop, skipping switch items. While and for-in loops jump
     * straight back to startPos, where their test is; for and do-while loops record a fix-up
     * resolved by fixUpContinues. With no loop open nothing is emitted.
     */
    private void generateContinue()
    {
        if (m_version > 3)
        {
            ArrayList loopStack = getLoopStack();
            if (!loopStack.isEmpty())
            {
                LoopStackItem loopStackItem = null;
                int pos = loopStack.size() - 1;
                do
                {
                    loopStackItem = (LoopStackItem) loopStack.get(pos);
                    pos -= 1;
                }
                while ((loopStackItem.type == kSwitchCase) && (pos >= 0));

                if (loopStackItem.type != kForLoop
                    && loopStackItem.type != kDoWhileLoop)
                {
                    beginAction(153);
                    // The offset counts from after the 2-byte field, the same rule fixUpToThere
                    // applies.
                    int jumpOffset = loopStackItem.startPos - m_recorder.getPos() - 2;
                    putWord(jumpOffset);
                }
                else
                {
                    beginAction(153);
                    loopStackItem.continueFixups.add(new Integer(insertFixUp()));
                }
            }
        }
        else
        {
            showWarning(actionContinueWarn);
        }
    }

    /**
     * Action 148 carries the byte length of the body in a 2-byte field patched after the body; a
     * size outside 0 to 65535 raises CodeGenException. Below version 5 only a warning is given.
     */
    private void generateWith(AsWith node) throws CodeGenException
    {
        if (m_version >= 5)
        {
            generateNode(node.getTarget());
            beginAction(148);
            int fixupPos = m_recorder.getPos();
            putUWord(0); // fix-up: length of 'with' body
            generateNode(node.getBody());
            int savePos = m_recorder.getPos();
            int size = savePos - fixupPos - 2;
            m_recorder.setPos(fixupPos);
            if (m_emitFlag)
            {
                if (size < 0 || size > 65535)
                {
                    throw createCodeGenException("A 'with' statement in the code exceeds the 64K byte limit (actual size = '" + size + "').", node);
                }
                putUWord(size);
            }
            m_recorder.setPos(savePos);
        }
        else
        {
            showWarning(actionWithWarn);
        }
    }

    /**
     * A break jumps to the end of the innermost item, which may be a switch case; its placeholder
     * is patched when that item is popped. Outside any loop or switch nothing is emitted.
     */
    private void generateBreak()
    {
        if (m_version > 3)
        {
            ArrayList loopStack = getLoopStack();
            if (!loopStack.isEmpty())
            {
                LoopStackItem loopStackItem = (LoopStackItem) loopStack.get(loopStack.size() - 1);
                beginAction(153);
                loopStackItem.breakFixups.add(new Integer(insertFixUp()));
            }
        }
        else
        {
            showWarning(actionBreakWarn);
        }
    }

    private void generateToggleQuality(AsToggleQuality node)
    {
        beginAction(8);
        generateDummyReturn(node);
    }

    private void generatePlay(AsPlay node)
    {
        beginAction(6);
        generateDummyReturn(node);
    }

    private void generateStop(AsStop node)
    {
        beginAction(7);
        generateDummyReturn(node);
    }

    /**
     * Layout: negated condition, a branch to the else part or end, the body, and with an else a
     * jump over it. Markers are used instead of bare positions so ensureBranchLimit can relocate
     * branches that grow past the 16-bit range.
     */
    private void generateIf(AsIf node) throws CodeGenException
    {
        if (m_version > 3)
        {
            generateOptimized(new AsOper(AsOper.kNotOp, node.getCondition(), null));
            beginAction(157);
            PositionMarker ifPatch = insertFixUpMarker(node);
            generateNode(node.getBody());

            if (node.getElseBody() != null)
            {
                beginAction(153);
                PositionMarker elsePatch = insertFixUpMarker(node);
                fixUpMarkerToHere(ifPatch);
                generateNode(node.getElseBody());
                fixUpMarkerToHere(elsePatch);
            }
            else
            {
                fixUpMarkerToHere(ifPatch);
            }
        }
        else
        {
            showWarning(actionIfWarn);
        }
    }

    /**
     * Operands are pushed in this order: bounds left, top, right, bottom followed by a 1 when
     * constrained, or a single 0 otherwise; then the lock-center flag as 1 or 0, and the target
     * last.
     */
    private void generateStartDrag(AsStartDrag node) throws CodeGenException
    {
        if (m_version > 3)
        {
            AsNumber zero = new AsNumber(0.0);
            AsNumber one = new AsNumber(1.0);
            if (node.getConstrain())
            {
                generateNode(node.getLeft());
                generateNode(node.getTop());
                generateNode(node.getRight());
                generateNode(node.getBottom());
                generateNode(one);
            }
            else
            {
                generateNode(zero);
            }
            generateNode(node.getLockCenter() ? one : zero);
            generateNode(node.getTarget());
            beginAction(39);

            generateDummyReturn(node);
        }
        else
        {
            showWarning(actionDragWarn);
        }
    }

    private void generateStopDrag(AsStopDrag node)
    {
        if (m_version > 3)
        {
            beginAction(40);
            generateDummyReturn(node);
        }
        else
        {
            showWarning(actionDragWarn);
        }
    }

    /**
     * The depth expression is offset by 0x4000 before action 36, so depth 5 is sent as 16389.
     */
    private void generateCloneSprite(AsCloneSprite node) throws CodeGenException
    {
        if (m_version > 3)
        {
            generateTargetParameter(node.getTarget());
            generateNode(node.getNewName());
            generateOptimized(new AsOper(AsOper.kAddOp,
                                         new AsNumber((double) 0x4000),
                                         node.getDepth()));

            beginAction(36);
            generateDummyReturn(node);
        }
        else
        {
            showWarning(actionDuplicateWarn);
        }
    }

    private void generateRemoveSprite(AsRemoveSprite node) throws CodeGenException
    {
        if (m_version > 3)
        {
            generateTargetParameter(node.getTarget());
            beginAction(37);
            if (node.getUsage() == NodeTypes.kUsageNormal)
            {
                generatePushUndefined();
            }
        }
        else
        {
            showWarning(actionDuplicateWarn);
        }
    }

    /**
     * A register variable is not deleted; delete on it just pushes false. Member references push
     * object and name for action 58, plain names push the name for action 59.
     */
    private void generateDelete(AsDelete node) throws CodeGenException
    {
        if (m_version >= 5)
        {
            if (lookupRegisterVariable(node.getTarget()) != -1)
            {
                generatePushBoolean(false);
                return;
            }

            if (node.getTarget() instanceof AsArrayReference)
            {
                AsArrayReference aref = (AsArrayReference)node.getTarget();
                generateRegisterFetch(aref);
                beginAction(58);
            }
            else
            {
                generateVariableName(node.getTarget(), false, null);
                beginAction(59);
            }
        }
        else
        {
            showWarning(actionDeleteWarn);
        }
    }

    /**
     * With kCompileOmitTrace set, trace emits nothing, not even its argument, so side effects in
     * the argument are dropped.
     */
    private void generateTrace(AsTrace node) throws CodeGenException
    {
        if ((m_flags & kCompileOmitTrace) == 0)
        {
            if (m_version > 3)
            {
                generateNode(node.getExpr());
                beginAction(38);
                generateDummyReturn(node);
            }
            else
            {
                showWarning(actionTraceWarn);
            }
        }
    }

    /**
     * A constant frame uses action 138 with the resolved frame number; any other frame pushes the
     * expression plus the scene bias for action 141. In both cases the body is wrapped in
     * beginSkip and endSkip.
     */
    private void generateIfFrameLoaded(AsIfFrameLoaded node) throws CodeGenException
    {
        if (!isConst(node.getFrame()))
        {
            if (m_version > 3)
            {
                int bias = resolveFrameNum(node);
                generateOptimized(new AsOper(AsOper.kAddOp, node.getFrame(), new AsNumber(bias)));
                beginAction(141);
                beginSkip();
            }
            else
            {
                showWarning(actionExpressionWarn);
            }
        }
        else
        {
            beginAction(138);
            int num = resolveFrameNum(node);
            putUWord(num);
            beginSkip();
        }
        generateNode(node.getBody());
        endSkip();
    }

    /**
     * Sets the current target for the body and resets it afterwards. Nested inside another
     * tellTarget, the outer target is first read as property 11 of the empty target and left on
     * the stack; after the body resets to the own timeline with an empty action 139, action 32
     * consumes that value to select the outer target again.
     */
    private void generateTellTarget(AsTellTarget node) throws CodeGenException
    {
        if (m_version >= 4)
        {
            if (m_hasTarget)
            {
                AsString blank = new AsString("");
                generateNode(blank);
                AsNumber prop = new AsNumber(11.0);
                generateNode(prop);
                beginAction(34);
            }
            if (node.getTarget() instanceof AsString)
            {
                AsString pString = (AsString) node.getTarget();
                beginAction(139);
                putString(constString(pString));
            }
            else
            {
                generateTargetParameter(node.getTarget());
                beginAction(32);
            }
            boolean oldHasTarget = m_hasTarget;
            m_hasTarget = true;
            generateNode(node.getBody());
            m_hasTarget = oldHasTarget;
            beginAction(139);
            putString("");
            if (m_hasTarget)
            {
                beginAction(32);
            }
        }
        else
        {
            // Below version 4 only a constant target string can be set; an expression target only
            // warns before the body is generated.
            if (node.getTarget() instanceof AsString)
            {
                AsString pString = (AsString) node.getTarget();
                beginAction(139);
                putString(constString(pString));
            }
            else
            {
                showWarning(actionExpressionWarn);
            }
            m_hasTarget = true;
            generateNode(node.getBody());
            m_hasTarget = false;
            beginAction(139);
            putString("");
        }
    }

    ///////////////////////////////////////////////////////
    // Helper routines
    ///
    /**
     * Check type of a node.
     * @param node the node to check the type of.
     * @return <code>true</code> if the <code>node</code> is a string.
     */
    private static boolean isString(AsNode node)
    {
        return (node != null) && (node.getType() == NodeTypes.kString);
    }

    /**
     * Check type of a node.
     * @param node the node to check the type of.
     * @return <code>true</code> if the <code>node</code> is a number.
     */
    private static boolean isNumber(AsNode node)
    {
        return (node != null) && (node.getType() == NodeTypes.kNumber);
    }

    /**
     * Check type of a node.
     * @param node the node to check the type of.
     * @return <code>true</code> if the <code>node</code> is either a
     * string or a number.
     */
    private static boolean isConst(AsNode node)
    {
        return (node != null)
            && (isNumber(node) || isString(node));
    }

    /**
     * A constant command and constant arguments use action 131 with "FSCommand:" prefixed to the
     * command; otherwise the prefixed command and the arguments are computed and sent with action
     * 154 and method byte 0. Below version 4 only the constant form is possible.
     */
    private void generateFSCommand(AsFSCommand node) throws CodeGenException
    {
        if (isString(node.getCommand())
            && isString(node.getArgs()))
        {
            beginAction(131);
            putString("FSCommand:" + constString(node.getCommand()));
            putString(constString(node.getArgs()));
            generateDummyReturn(node);
        }
        else if (m_version > 3)
        {
            generateOptimized(new AsOper(AsOper.kStringAddOp, new AsString("FSCommand:"), node.getCommand()));
            generateNode(node.getArgs());
            beginAction(154);
            putUByte(0); // method flags
            generateDummyReturn(node);
        }
        else
        {
            showWarning(actionExpressionWarn);
        }
    }
    /**
     * Supplies the approximation trees and scratch variable names that convertMathFunction uses
     * for Math calls below version 5.
     */
    private final AsApproximateMath m_approximateMath = new AsApproximateMath();

    /**
     * Below version 5, replaces a call Math.f(a[, b]) with inline code: the arguments are assigned
     * to scratch variables named by AsApproximateMath, and then the approximation node for f is
     * generated. Returns false, having emitted nothing, when the call does not name a known Math
     * function or lacks a required second argument.
     */
    private boolean convertMathFunction(AsCallFunction node) throws CodeGenException
    {
        if (node.getName() == null)
        {
            return false;
        }
        if (!(node.getName() instanceof AsArrayReference))
        {
            return false;
        }
        AsArrayReference arrayRef = (AsArrayReference) node.getName();
        if (!(arrayRef.getVariable() instanceof AsVariable))
        {
            return false;
        }
        AsVariable var = (AsVariable) arrayRef.getVariable();
        if (!(var.getVariable() instanceof AsString))
        {
            return false;
        }
        AsString str = (AsString) var.getVariable();
        if (!str.getString().equalsIgnoreCase("Math"))
        {
            return false;
        }
        if (!(arrayRef.getIndex() instanceof AsString))
        {
            return false;
        }
        str = (AsString) arrayRef.getIndex();
        MathFunc func = m_approximateMath.lookupMathFunc(str.getString());
        if (func == null)
        {
            return false;
        }
        int oper = func.oper;
        if (!(node.getParameters() instanceof AsList))
        {
            return false;
        }
        AsList params = node.getParameters();
        AsNode expr1 = null;
        AsNode expr2 = null;
        if (params.getNumChild() >= 1)
        {
            expr1 = params.getChild(0);
        }
        if (params.getNumChild() >= 2)
        {
            expr2 = params.getChild(1);
        }
        if (func.argCount >= 2)
        {
            if (expr2 == null)
            {
                return false;
            }
        }

        AsString x = new AsString(AsApproximateMath.getX());
        AsString x1 = new AsString(AsApproximateMath.getX1());
        AsString x2 = new AsString(AsApproximateMath.getX2());

        switch (oper)
        {
        case 3:
            {
                // x = expr1;
                generateNode(x);
                generateNode(expr1);
                beginAction(29);
                break;
            }
        case 4:
        case 5:
            {
                // x1 = expr1;
                generateNode(x1);
                generateNode(expr1);
                beginAction(29);
                break;
            }
        case 6:
            {
                // x = expr1/expr2;
                generateNode(x);
                generateNode(expr1);
                generateNode(expr2);
                beginAction(13);
                beginAction(29);
                break;
            }
        case 7:
            {
                // x1 = expr1;
                generateNode(x1);
                generateNode(expr1);
                beginAction(29);
                break;
            }
        case 9:
        case 15:
        case 16:
            {
                // x = expr1;
                generateNode(x);
                generateNode(expr1);
                beginAction(29);
                break;
            }
        case 10:
            {
                // x = expr1;
                generateNode(x);
                generateNode(expr1);
                beginAction(29);
                break;
            }
        case 11:
        case 12:
            {
                // x1 = expr1;
                generateNode(x1);
                generateNode(expr1);
                beginAction(29);
                // x2 = expr2;
                generateNode(x2);
                generateNode(expr2);
                beginAction(29);
                break;
            }
        // This case needs no scratch variables: it pushes int(expr1 + 0.5) directly and returns
        // without the shared approximation node.
        case 13:
            {
                generateNode(expr1);
                AsNumber half = new AsNumber(0.5);
                generateNode(half);
                beginAction(10);
                beginAction(24);
                return true;
            }
        case 14:
            {
                // x = expr1;
                generateNode(x);
                generateNode(expr1);
                beginAction(29);
                // x2 = expr2;
                generateNode(x2);
                generateNode(expr2);
                beginAction(29);
                break;
            }
        case 17:
            {
                break;
            }
        // Any other function stores its first argument in x, and also x * x in x2 when requireX2
        // says the approximation uses it.
        default:
            {
                // x = expr1;
                generateNode(x);
                generateNode(expr1);
                beginAction(29);
                if (AsApproximateMath.requireX2(oper))
                {
                    // x2 = x*x;
                    generateNode(x2);
                    generateNode(x);
                    beginAction(28);
                    generateNode(x);
                    beginAction(28);
                    beginAction(12);
                    beginAction(29);
                }
                break;
            }
        }

        generateNode(m_approximateMath.getNode(oper));
        return true;
    }

    /**
     * Value of one hexadecimal digit in either case, or -1 for any other character.
     */
    private static int hexChar(char ch)
    {
        if (ch >= '0' && ch <= '9')
        {
            return ch - '0' ;
        }
        if (ch >= 'A' && ch <= 'F')
        {
            return ch - 'A' + 10 ;
        }
        if (ch >= 'a' && ch <= 'f')
        {
            return ch - 'a' + 10 ;
        }
        else
            return -1;
    }

    /**
     * Handles the __bytecode__("...") pseudo call by copying raw bytes into the output instead of
     * emitting a call. Only a plain, non-new call of that exact name with one string literal
     * argument qualifies; anything else returns false and is compiled as a normal call.
     */
    private boolean generateFLASM(AsCallFunction node)
    {
        if (node.getNewFlag()) return false;
        if (node.getName().getType() != NodeTypes.kVariable) return false;
        
        AsVariable pVariable = (AsVariable) node.getName();
        if (!(pVariable.getVariable() instanceof AsString)) return false;
        
        AsString pString = (AsString) pVariable.getVariable();
        String functionName = pString.getString();
        if (functionName == null) return false;

        if (functionName.startsWith("_"))
        {
            if (functionName.equals("__bytecode__"))
            {
                if (!(node.getParameters() instanceof AsList)) return false;
                AsList args = node.getParameters();
                if (args.getNumChild() != 1 ) return false;
                if (!(args.getElement(0) instanceof AsString)) return false;
                pString = (AsString)args.getElement(0);
                String hexstr = pString.getString();
                if (hexstr == null) return false;

                beginAction(0);  // boundary for code blocks
                setPos(getPos() - 1);  // reset position to overwrite generic action code

                int index = 0;
                // Digits are read in pairs, high nibble first: "9602" yields the bytes 0x96 and
                // 0x02. Reading stops at the first pair containing a non-hex character, and a
                // trailing odd digit is ignored.
                while (index + 1 < hexstr.length())  // need two hex digits
                {
                    int c1 = hexChar( hexstr.charAt(index++) );
                    int c2 = hexChar( hexstr.charAt(index++) );
                    if (c1 == -1 || c2 == -1)
                        break;
                    int b = (byte)(c1 << 4) | (byte)c2;
                    putUByte(b);
                }

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Emits a call or new. Arguments are pushed last to first, then their count. A callee that is
     * itself a call or a register variable pushes its value and undefined in the member-name slot
     * for action 82 or 83; a member reference pushes object and name for the same actions; a plain
     * name uses action 61 or 64. Below version 5 only Math calls can be approximated.
     */
    private void generateCallFunction(AsCallFunction node) throws CodeGenException
    {
        if (generateFLASM(node))
            return;
        
        if (m_version < 5)
        {
            if (!convertMathFunction(node))
            {
                showWarning(actionFunctionWarn);
                AsString blank = new AsString("");
                generateNode(blank);
            }
        }
        else
        {
            // A cast from version 7 pushes the type and the first argument for action 43; versions
            // 5 and 6 only generate the argument. A cast with no argument emits nothing.
            if (node.getCastFlag())
            {
                if (m_version > 6)
                {
                    if (node.getParameters() instanceof AsList)
                    {
                        AsList parameters = node.getParameters();
                        if (parameters.getCount() != 0)
                        {
                            generateNode(node.getName());
                            generateNode(parameters.getElement(0));
                            beginAction(43);
                        }
                    }
                }
                else
                {
                    AsList parameters = node.getParameters();
                    if (parameters != null && parameters.getCount() != 0)
                        generateNode(parameters.getElement(0));
                }
                return;
            }

            AsList parameters = node.getParameters();
            int count = 0;
            if (parameters!= null)
            {
                count = parameters.getCount();
                for (int i = count; --i >= 0;)
                {
                    generateNode(parameters.getElement(i));
                }
            }
            AsNumber countNode = new AsNumber(count);
            generateNode(countNode);
            if (node.getName().getType() == NodeTypes.kCallFunction)
            {
                generateNode(node.getName());
                generatePushUndefined();
                if (node.getNewFlag())
                {
                    beginAction(83);
                }
                else
                {
                    beginAction(82);
                }
            }
            else if (node.getName() instanceof AsArrayReference)
            {
                AsArrayReference nameARef = (AsArrayReference)node.getName();
                generateRegisterFetch(nameARef);
                
                if (node.getNewFlag())
                {
                    beginAction(83);
                }
                else
                {
                    beginAction(82);
                }
            }
            else
            {
                int regno;
                if ((regno = lookupRegisterVariable(node.getName())) != -1)
                {
                    generatePushRegister(regno);
                    generatePushUndefined();
                    if (node.getNewFlag())
                    {
                        beginAction(83);
                    }
                    else
                    {
                        beginAction(82);
                    }
                    return;
                }

                generateVariableName(node.getName(), false, null);
                if (node.getNewFlag())
                {
                    beginAction(64);
                }
                else
                {
                    beginAction(61);
                }
            }
        }
    }

    /**
     * True when the member's resolved definition is a static variable or static function, the case
     * in which generateRegisterFetch may serve the class from a register.
     */
    private boolean reportStaticProperty(AsArrayReference nameARef)
    {
        boolean result = false;
        AsNode definition = nameARef.getDefinition();
        if (definition instanceof AsLocalVar)
        {
            AsAttributes attrs = ((AsLocalVar)definition).getAttributes();
            if (attrs != null
                && attrs.hasStatic())
            {
                result = true;
            }
        }
        else if (definition instanceof AsFunction)
        {
            AsAttributes attrs = ((AsFunction)definition).getAttributes();
            if (attrs != null
                && attrs.hasStatic())
            {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * True when the reference resolves to a function marked as a constructor.
     */
    private boolean reportConstructor(AsArrayReference nameARef)
    {
        boolean result = false;
        AsNode definition = nameARef.getDefinition();
        if (definition instanceof AsFunction
            && ((AsFunction)definition).isConstructor())
        {
            result = true;
        }
        return result;
    }

    // Generates a switch/case as a chain of conditional branches in two steps:
    // step 1 evaluates all case expressions and inserts the branches,
    // step 2 generates the bodies of all cases one after another.
    // The switch value is generated only once.
    private void generateSwitch(AsSwitch pAsSwitch) throws CodeGenException
    {
        if (!pAsSwitch.casesExist())   // a switch with no case generates no code
            return;

        AsNode pSwitchVal = pAsSwitch.getSwitchVal();
        if (pSwitchVal != null)
        {
            ArrayList fixups = new ArrayList();
            ArrayList end_fixups = new ArrayList();   // contains all fixups related to 'break' statements.
            boolean switchValGenerated = false;       // we want only one switch/val generation
            AsCase pCurCase;

            pAsSwitch.resetCases();
            pCurCase = pAsSwitch.getNextCase();
            while (pCurCase != null)
            {
                // generate a branch on the case value for all cases but the 'default' case
                if (pCurCase.isDefaultCase())
                {
                    fixups.add(ZERO);   // the default case is marked with 0 and fixed up in the next step
                }
                else
                {
                    AsNode pCaseVal = pCurCase.getCaseVal();
                    if (pCaseVal != null)
                    {
                        if (m_version >= 5)
                        {
                            // V5: Generate switch condition value if needed only
                            if (!switchValGenerated)
                            {
                                // Generate switch condition value code
                                generateNode(pSwitchVal);
                                // Stores the switch cond value in register 0 only if we have more than one case with a condition expression
                                int caseCount = pAsSwitch.getCaseCount();
                                // Example: cases 1, 2 and default give caseCount 3 - 1 = 2, so the
                                // value is kept in register 0 and each later case pushes it back.
                                // With a single non-default case the value is consumed by its only
                                // comparison and no register is used.
                                if (pAsSwitch.getDefaultCase() != null)
                                    caseCount--;
                                if (caseCount >= 2)
                                    generateStoreRegister(0);
                                switchValGenerated = true;
                            }
                            else
                                generatePushRegister(0);

                            generateNode(pCaseVal);
                            beginAction(102);
                        }
                        else
                        {
                            // Before version 5 the switch value is generated again for every case
                            // inside a strict-equality node, so its side effects repeat once per
                            // case.
                            AsOper newValue = new AsOper(AsOper.kStrictEqualsOp, pSwitchVal, pCaseVal);
                            generateNode(newValue);
                        }

                        beginAction(157);
                        fixups.add(new Integer(insertFixUp()));   // contains all 'if' cond fixups
                    }
                }
                pCurCase = pAsSwitch.getNextCase();
            }

            // When every test fails, control jumps to the default body if one exists, otherwise
            // past the switch. The default's jump becomes the last entry of fixups.
            pCurCase = pAsSwitch.getDefaultCase();            // default case generates a simple jump
            if (pCurCase != null)
            {
                beginAction(153);
                fixups.add(new Integer(insertFixUp()));
            }
            else
            {
                beginAction(153);
                end_fixups.add(new Integer(insertFixUp()));   // without default, jump to the end
            }

            int iCaseIdx = 0;
            pAsSwitch.resetCases();
            pCurCase = pAsSwitch.getNextCase();
            while (pCurCase != null)
            {
                // Bodies are laid out in source order and fall through into each other. Example:
                // cases A, default, B give fixups [fA, 0, fB, fJump]; A's body receives fA, the
                // default's receives fJump, and B's receives fB.
                int iThisFixup = ((Integer) fixups.get(iCaseIdx++)).intValue();
                if (iThisFixup != 0)
                {
                    fixUpToHere(iThisFixup, pCurCase);       // all but 'default'
                }
                else
                {
                    fixUpToHere(((Integer) fixups.get(fixups.size() - 1)).intValue(), pCurCase);   // only 'default'
                }
                // A kSwitchCase item per body catches its breaks, which popLoopStackForCase hands
                // to end_fixups for patching after the last body.
                pushLoopStack(kSwitchCase);
                AsNode pStatement;

                pCurCase.resetStatements();
                pStatement = pCurCase.getNextStatement();
                while (pStatement != null)
                {
                    generateNode(pStatement);
                    pStatement = pCurCase.getNextStatement();
                }
                popLoopStackForCase(end_fixups);
                pCurCase = pAsSwitch.getNextCase();
            }

            for (int idx = 0; idx < end_fixups.size(); idx++)
            {
                fixUpToHere(((Integer) end_fixups.get(idx)).intValue(), pAsSwitch);   // fixup all break's
            }
        }
    }
 
    
    // collect the names of all variables used in a function
    // that are not its locals or parameters
    private void getNonLocals( AsNode node, Map localsMap, Map nonLocalsMap )
    {
        if ( node == null ) return;
        
        // A nested function starts a fresh locals map seeded with the preload names and its string
        // parameters, so any outer local it reads is recorded as non-local. allocateRegisters uses
        // that to keep variables read by nested functions out of registers.
        if ( node instanceof AsFunction )
        {
            AsFunction function = (AsFunction)node;
            Map subLocalsMap = new TreeMap(new VariableComparator(m_version >= 7));
            for (int i=0; i<kNumPreloadItems; i++)
            {
                subLocalsMap.put(s_PreloadItems[i].name, Boolean.TRUE);
            }
            if (function.getParameters() instanceof AsList)
            {
                AsList parameters = function.getParameters();
                for (int i=0; i<parameters.getNumChild(); i++)
                {
                    if (parameters.getElement(i) instanceof AsString)
                    {
                        AsString parameter = (AsString)parameters.getElement(i);
                        subLocalsMap.put(parameter.getString(), Boolean.TRUE);
                    }
                }
            }
            getNonLocals(function.getBody(), subLocalsMap, nonLocalsMap);
            return;
        }
        
        int length = node.getNumChild();
        for(int i = 0 ; i < length ; i++)
        {
            AsNode child = node.getChild(i);
            if ( child != null )
            {
                // Declarations are added as the walk meets them, from var declarations and from
                // var iterators of for-in.
                if (localsMap != null)
                {
                    if (child instanceof AsLocalVar)
                    {
                        AsLocalVar localVar = (AsLocalVar)child;
                        if (localVar.getName() instanceof AsString)
                        {
                            AsString nameNode = (AsString) localVar.getName();
                            localsMap.put(nameNode.getString(), Boolean.TRUE);
                        }
                    }
                    AsForIn forInNode = child instanceof AsForIn ? (AsForIn)child : null;
                    if (forInNode != null && forInNode.getLocalIterator())
                    {
                        if (forInNode.getIterator() instanceof AsVariable)
                        {
                            AsVariable variable = (AsVariable)forInNode.getIterator();
                            if (variable.getVariable() instanceof AsString)
                            {
                                AsString nameNode = (AsString) variable.getVariable();
                                localsMap.put(nameNode.getString(), Boolean.TRUE);
                            }
                        }
                    }
                }
                getNonLocals(child, localsMap, nonLocalsMap);
            }
        }

        // After its children, a variable reference is recorded as non-local unless it is already
        // declared in the current function; with no locals map every name counts.
        if (node instanceof AsVariable)
        {
            AsVariable variable = (AsVariable)node;
            if (variable.getVariable() instanceof AsString)
            {
                AsString nameNode = (AsString) variable.getVariable();
                String name = nameNode.getString();
                if (localsMap == null || localsMap.get(name) == null)
                {
                    nonLocalsMap.put(name, Boolean.TRUE);
                }
            }
        }
        return;
    }

    boolean allowRegisters()
    {
        boolean allow = (m_flags & kCompileDisableRegisters) == 0;
        isFlagSet(kCompileDisableRegisters);
        return allow;
    }
    
    /**
     * The allocate form of the function header, action 142, is used from version 7 or with
     * kCompileFireFox, and only while registers are allowed.
     */
    private boolean useAllocateOpcode()
    {
        return (m_version >= 7 || (m_flags & kCompileFireFox) != 0)
            && allowRegisters();
    }
    
    /**
     * Register allocation is all or nothing for a body: it needs version 6, allowed registers, and
     * no with statement and no eval or get keyword variable anywhere in the subtree, nested
     * functions included. A null node allows allocation.
     */
    private boolean canAllocateRegisters(AsNode node)
    {
        if (m_version < 6
            || !allowRegisters())
           return false;
        
        if (node == null)
            return true;
        
        // loop over children
        int length = node.getNumChild();
        for(int i = 0 ; i < length ; i++)
        {
            AsNode child = node.getChild(i);
            if (child != null)
            {
                if (!canAllocateRegisters(child))
                    return false;
            }
        }
        
        // Don't allocate registers inside 'with' or for some special keywords
        if( node.getType() == NodeTypes.kWith ){
            return false;
        }else if( node.getType() == NodeTypes.kVariable ){
            AsVariable variable = (AsVariable)node;
            if (variable.getKeyword() == Functions.kEVAL
                || variable.getKeyword() == Functions.kGET )
            {
                return false;
            }
        }
        
        return true;
    }

    // collect the class names of static property references paired with scores
    // the score will be used to select the class names
    // based on how often they appear in the function.
    private void collectStaticProperties( AsNode node, Map classNames, boolean isLoop )
    {
        if (m_version < 6
            || node == null)
            return;
        
        int length = node.getNumChild();
        for(int i = 0 ; i < length ; i++)
        {
            AsNode child = node.getChild(i);
            if ( child != null )
            {
                // Nested functions are skipped; generateFunction2 scores them with their own
                // frame.
                if (child instanceof AsFunction)
                {
                    continue;
                }
                
                if (child instanceof AsFor ||
                    child instanceof AsForIn ||
                    child instanceof AsWhile)
                {
                    isLoop = true;
                }
                collectStaticProperties(child, classNames, isLoop);
            }
        }

        // Each static member reference adds 5 to its class's score inside a loop and 1 outside;
        // for example three uses of Foo.bar, one of them in a loop, score 1 + 1 + 5 = 7. Classes
        // scoring 2 or more get a register in allocateRegisters.
        if (node instanceof AsArrayReference)
        {
            if (reportStaticProperty((AsArrayReference)node) == true) {
                String className = AsParse.getFunctionName(((AsArrayReference)node).getVariable());
                Integer occurrence = (Integer)classNames.get(className);
                int score = (isLoop ? 5 : 1);
                occurrence = (occurrence == null) ? new Integer(score) : new Integer(occurrence.intValue() + score);
                classNames.put(className, occurrence);
            }
        }
    }
    
    // collect all constructor names paired with scores
    // the score will be used to select the constructor names
    // based on how often they appear in the function.
    private void collectConstructors( AsNode node, Map classNames, boolean isLoop )
    {
        if (m_version < 6
            || node == null)
            return;
        
        int length = node.getNumChild();
        for(int i = 0 ; i < length ; i++)
        {
            AsNode child = node.getChild(i);
            if ( child != null )
            {
                if (child instanceof AsFunction)
                {
                    continue;
                }
                
                if (child instanceof AsFor ||
                    child instanceof AsForIn ||
                    child instanceof AsWhile)
                {
                    isLoop = true;
                }
                collectConstructors(child, classNames, isLoop);
            }
        }

        // Same scoring for constructor references, keyed by the full function name of the
        // reference itself.
        if (node instanceof AsArrayReference)
        {
            if (reportConstructor((AsArrayReference)node) == true) {
                String className = AsParse.getFunctionName(node);
                Integer occurrence = (Integer)classNames.get(className);
                int score = (isLoop ? 5 : 1);
                occurrence = (occurrence == null) ? new Integer(score) : new Integer(occurrence.intValue() + score);
                classNames.put(className, occurrence);
            }
        }
    }
    
    // collect all local variable names paired with scores
    // the score will be used to select the registered names
    // based on how often they appear in the function.
    private void scoreLocalVariables( AsNode node, Map localsMap, int loopDepth )
    {
        // Scoring example: var n = 0 at depth 0 scores 2, one for the declaration and one for the
        // initializer; each later use at loop depth 1 adds 1 * 1 * 6 = 6, at depth 2 it adds 12.
        // Only names already in localsMap, such as parameters, preload names and declarations
        // already visited, are counted on use.
        int kLoopMultiplier = 6;
        
        if ( node == null ) return;
        
        // Don't score literal array references
        if (node.getType() == NodeTypes.kArrayReference && isLiteralArrayReference(node))
        {
            return;
        }
        
        // loopDepth grows for the loop node itself, so the loop's own condition and body are
        // scored at the deeper level.
        if ( node.getType() == NodeTypes.kFor ||
             node.getType() == NodeTypes.kForIn ||
             node.getType() == NodeTypes.kWhile ||
             node.getType() == NodeTypes.kDoWhile )
        {
            loopDepth += 1;
        }
        
        int length = node.getNumChild();
        for(int i = 0 ; i < length ; i++)
        {
            AsNode child = node.getChild(i);
            if ( child != null )
            {
                scoreLocalVariables(child, localsMap, loopDepth);
            }
        }

        // A var iterator of for-in is scored as a declaration at the loop's depth, replacing any
        // score it had.
        if ( node.getType() == NodeTypes.kForIn )
        {
            AsForIn forInNode = (AsForIn)node;
            if (forInNode.getLocalIterator())
            {
                AsVariable variable = forInNode.getIterator() instanceof AsVariable ? (AsVariable)forInNode.getIterator() : null;
                if (variable != null)
                {
                    AsString nameNode = variable.getVariable() instanceof AsString ? (AsString)variable.getVariable() : null;
                    if (nameNode != null)
                    {
                        int score = 1;
                        if (loopDepth != 0)
                        {
                            score *= (loopDepth * kLoopMultiplier);
                        }
                        localsMap.put(nameNode.getString(), new Integer(score));
                    }
                }
            }
        }
        
        if (node.getType() == NodeTypes.kLocalVar)
        {
            AsLocalVar localVar = (AsLocalVar)node;
            AsString nameNode = localVar.getName() instanceof AsString ? (AsString)localVar.getName() : null;
            if (nameNode != null)
            {
                int score = 1;
                if (localVar.getValue() != null)
                {
                    score += 1;
                }
                if (loopDepth != 0)
                {
                    score *= (loopDepth * kLoopMultiplier);
                }
                localsMap.put(nameNode.getString(), new Integer(score));
            }
        }
        
        if (node.getType() == NodeTypes.kVariable)
        {
            AsVariable variable = (AsVariable)node;
            AsString nameNode = variable.getVariable() instanceof AsString ? (AsString)variable.getVariable() : null;
            if (nameNode != null && localsMap.containsKey(nameNode.getString()))
            {
                Integer score = (Integer)localsMap.get(nameNode.getString());
                int delta = 1;
                if (loopDepth != 0)
                {
                    delta *= (loopDepth * kLoopMultiplier);
                }
                localsMap.put(nameNode.getString(), new Integer(score.intValue() + delta));
            }
        }
        
        return;
    }
    
    private AsStackFrame getCurrentStackFrame()
    {
        return m_stackFrames.size() != 0 ? (AsStackFrame) m_stackFrames.peek() : null;
    }
    
    /**
     * Returns -1 outside functions or when the current frame assigned no register to the node.
     */
    private int lookupRegisterVariable(AsNode node)
    {
        AsStackFrame frame = getCurrentStackFrame();
        if (frame == null)
           return -1;
        
        return frame.lookupRegisterVariable(node);
    }
    
    boolean isRegisterActive(int regno)
    {
        AsStackFrame frame = getCurrentStackFrame();
        if (frame == null)
           return false;
        
        return frame.isRegisterActive(regno);
    }
    
    // preload information
    static final class PreloadItem
    {
        final String name;
        /**
         * Whether the function header may mark this item as not needed when it gets no register;
         * see the flag layout built at the end of allocateRegisters.
         */
        final boolean canSuppress;

        public PreloadItem(String name, boolean canSuppress)
        {
            this.name = name;
            this.canSuppress = canSuppress;
        }
    }

    /**
     * Names that can be placed in registers at function entry. The order fixes the header flag
     * bits and, with the allocate opcode, the fixed scores MAX_VALUE - index that put these names
     * first in register order.
     */
    private static final PreloadItem[] s_PreloadItems =
        {
            new PreloadItem("this", true),
            new PreloadItem("arguments", true),
            new PreloadItem("super", true),
            new PreloadItem("_root", false),
            new PreloadItem("_parent", false),
            new PreloadItem("_global", false)
    };
    private static final int kNumPreloadItems = s_PreloadItems.length;
    static final class LocalsMap extends HashMap { }
    /**
     * Filled once, on first use, with the fixed preload scores, and shared by every function this
     * generator compiles.
     */
    private final LocalsMap m_PreloadMap = new LocalsMap();

    /**
     * Chooses which names of a function live in registers and records them in stackFrame. Names
     * are scored by use, filtered by threshold and by use in nested functions, then given
     * registers from getMinRegister upwards in falling score order; class references scoring 2 or
     * more take any registers left. flags[0] receives the header's preload bits and classNames the
     * class scores.
     */
    private void allocateRegisters(AsStackFrame stackFrame, AsFunction function, int[] flags, Map classNames)
    {
        AsNode body = function.getBody();
        if (!canAllocateRegisters(body))
            return;
        
        // With kCompileBytecodeOp, class references are scored, and the frame is marked
        // ClassRefSpeedUp1 for a static function, whose class registers are filled at entry, and
        // ClassRefSpeedUp2 otherwise, which fills them on first use.
        if ((m_flags & kCompileBytecodeOp) != 0)
        {
            collectStaticProperties(function.getBody(), classNames, false);
            collectConstructors(function.getBody(), classNames, false);
        
            AsAttributes attrs = function.getAttributes();
            if (attrs != null && attrs.hasStatic())
            {
                stackFrame.addBytecodeOpFlag(AsStackFrame.ClassRefSpeedUp1);
            }
            else
            {
                stackFrame.addBytecodeOpFlag(AsStackFrame.ClassRefSpeedUp2);
            }
        }
        
        // Use a map to store all the local variables and the number of references
        // to each local variable.
        Map parametersMap = new TreeMap(new VariableComparator(m_version >= 7));
        Map localsMap = new TreeMap(new VariableComparator(m_version >= 7));
        if (function.getParameters() instanceof AsList)
        {
            AsList parameters = function.getParameters();
            int numChild = parameters.getNumChild();
            for (int i=0; i<numChild; i++)
            {
                if (parameters.getElement(i) instanceof AsString)
                {
                    AsString parameter = (AsString)parameters.getElement(i);
                    localsMap.put(parameter.getString(), ZERO);
                    parametersMap.put(parameter.getString(), Boolean.TRUE);
                }
            }
        }
        if( m_PreloadMap.size() == 0 )
        {
            for (int i=0; i<kNumPreloadItems; i++)
            {
                m_PreloadMap.put(s_PreloadItems[i].name, new Integer(Integer.MAX_VALUE-i));
            }
        }
        // Preload names start at score 0 like parameters and only qualify through uses that
        // scoreLocalVariables finds.
        for (int i=0; i<kNumPreloadItems; i++)
        {
            localsMap.put(s_PreloadItems[i].name, ZERO);
            parametersMap.put(s_PreloadItems[i].name, Boolean.TRUE);
        }
        scoreLocalVariables(body, localsMap, 0);

        // determine non-locals used in this function
        Map nonLocalsMap = new TreeMap(new VariableComparator(m_version >= 7));
        getNonLocals(function, null, nonLocalsMap);
        // With the allocate opcode a name used once qualifies. Without it, generateFunction2 must
        // save and restore each register around the body, and a name needs a score of 3.
        int kScoreThreshold = useAllocateOpcode() ? 1 : 3;

        // Put a threshold on the score
        TreeSet sortedSet = new TreeSet(new Comparator() {
                public int compare(Object o1, Object o2) 
                {
                    Map.Entry e1 = (Map.Entry)o1;
                    Map.Entry e2 = (Map.Entry)o2;
        
                    int val = ((Integer)e1.getValue()).intValue() - ((Integer)e2.getValue()).intValue();
                    // The comparators never return 0, because a TreeSet drops an element that
                    // compares equal to one it already holds; names with equal scores are
                    // therefore all kept. reverseSet orders from the highest score down and drives
                    // the assignment below.
                    return (val == 0) ? 1 : val;
                }
            });

        TreeSet reverseSet = new TreeSet(new Comparator() {
                public int compare(Object o1, Object o2) 
                {
                    Map.Entry e1 = (Map.Entry)o1;
                    Map.Entry e2 = (Map.Entry)o2;
        
                    int val = ((Integer)e2.getValue()).intValue() - ((Integer)e1.getValue()).intValue();
                    return (val == 0) ? -1 : val;
                }
            });
        
        for (Iterator it = localsMap.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String)entry.getKey();
            int score = ((Integer)entry.getValue()).intValue();
            // The _global exception lets a frame marked ClassRefSpeedUp4 keep _global in a
            // register whatever its score or use in nested functions, since class references are
            // then read through it.
            if( score >= kScoreThreshold
                || ((m_flags & kCompileBytecodeOp) != 0
                    && (stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp4) != 0
                    && classNames.size() != 0
                    && name.equals("_global")) )
            {
                // preload items get fixed high scores when the allocate opcode is used
                if( useAllocateOpcode() )
                {
                    Integer preload = (Integer)m_PreloadMap.get(name);
                    if( preload != null )
                        entry.setValue(preload);
                }
                // only register names that are not used as non-locals
                if( nonLocalsMap.get(name) == null
                    || ((m_flags & kCompileBytecodeOp) != 0
                        && (stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp4) != 0
                        && classNames.size() != 0
                        && name.equals("_global")) )
                {
                    sortedSet.add(entry);
                    reverseSet.add(entry);
                }
            }
        }
        // Example with getMinRegister 1, getMaxRegister 3 and scores this 4, i 20, s 2 at
        // threshold 3: i gets register 1 and this register 2, and s stays by name. With the
        // allocate opcode the threshold is 1 and this takes a preload score, giving this 1, i 2, s
        // 3.
        int regno = stackFrame.getMinRegister();
        if (sortedSet.size() > 0)
        {
            // move local and non-local variables to registers
            Iterator reverse = reverseSet.iterator();
            while(regno <= stackFrame.getMaxRegister() && reverse.hasNext())
            {
                Map.Entry entry = (Map.Entry)reverse.next();
                String name = (String)entry.getKey();
                // Parameters and preload names hold values at entry, so their registers are marked
                // preload and active at once; other locals become active only when first assigned.
                boolean preload = parametersMap.get(name) != null
                    || ((m_flags & kCompileBytecodeOp) != 0
                        && (stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp4) != 0
                        && name.equals("_global"));
                stackFrame.setRegister(regno++, name, preload);
                if( preload )
                    stackFrame.setRegisterActive(regno - 1, true);
            }
        }
        if ((m_flags & kCompileBytecodeOp) != 0)
        {
            Iterator clsIt = classNames.keySet().iterator();
            while(regno <= stackFrame.getMaxRegister() && clsIt.hasNext())
            {
                String className = (String)clsIt.next();
                int occurrence = ((Integer)classNames.get(className)).intValue();
                if (occurrence >= 2)
                {
                    stackFrame.setRegister(regno++, className, false);
                }
            }
        }
        // Header bit layout: two bits for each suppressible item, preload then suppress, and one
        // preload bit for the others. Example: this in a register while arguments and super are
        // unused gives bits 0, 3 and 5, value 41; _root, _parent and _global then use bits 6, 7
        // and 8.
        flags[0] = 0;
        if( useAllocateOpcode() )
        {
            int bitIndex = 0;
            for( int i=0; i<kNumPreloadItems; i++ )
            {
                if (stackFrame.lookupRegisterVariable(s_PreloadItems[i].name) != -1)
                    flags[0] |= (1 << bitIndex);
                else if( s_PreloadItems[i].canSuppress )
                    flags[0] |= (1 << (bitIndex+1));
                if( s_PreloadItems[i].canSuppress )
                    bitIndex += 2;
                else
                    bitIndex += 1;
            }
        }
    }

    /**
     * Named functions are skipped because generateFunctions emits them ahead of the surrounding
     * code; only anonymous function expressions are generated in place.
     */
    private void generateFunction(AsFunction node) throws CodeGenException
    {
        if (node.getName() != null)
        {
            // named functions are generated by generateFunctions
            return;
        }
        generateFunction2(node);
    }

    /**
     * Calls addProperty(name, getter, setter) on the class object in register 0 or the prototype
     * in register 1. Missing accessors become empty functions. Arguments are pushed last to first;
     * an accessor given as a __get__ or __set__ name string is replaced by reading that member
     * from the same register, while the property name at index 0 stays a string.
     */
    private void generateAddProperty(AsNode propname, AsNode get, AsNode set, boolean isStatic) throws CodeGenException
    {
        AsList args = new AsList();
        args.append(propname);

        // a missing getter or setter is replaced by an empty function
        if (get != null)
            args.append(get);
        else
            args.append(new AsFunction(null, new AsList(), new AsList()));
        if (set != null)
            args.append(set);
        else
            args.append(new AsFunction(null, new AsList(), new AsList()));

        AsList parameters = args;
        int count = 0;
        if (parameters != null)
        {
            count = parameters.getCount();
            for (int i = count; --i >= 0;)
            {
                if (parameters.getElement(i).getType() == NodeTypes.kString
                    && i > 0)
                {
                    generatePushRegister(isStatic ? 0 : 1);
                    generateNode(parameters.getElement(i));
                    beginAction(78);
                }
                else
                {
                    generateNode(parameters.getElement(i));
                }
            }
        }
        
        AsNumber countNode = new AsNumber(count);
        generateNode(countNode);
        
        generatePushRegister(isStatic ? 0 : 1);
        
        AsString addPropertyNode = new AsString("addProperty");
        generateNode(addPropertyNode);
        
        beginAction(82);
    }

    /**
     * Stores a static member on the class object that generateClassConstructor left in register 0.
     * A member without a value, such as a bare var, emits nothing.
     */
    private void generateStaticClassMember(AsNode memberName, AsNode memberValue) throws CodeGenException
    {
        if (memberValue == null)
            return;
        // Static members are defined on the class object
        // instead of on the prototype.
        generatePushRegister(0);
        generateNode(memberName);
        generateNode(memberValue);
        beginAction(79);
    }

    /**
     * Like generateStaticClassMember, but on the prototype that generateClassInheritance left in
     * register 1.
     */
    private void generateInstanceClassMember(AsNode memberName, AsNode memberValue) throws CodeGenException
    {
        if (memberValue == null)
            return;

        generatePushRegister(1);
        generateNode(memberName);
        generateNode(memberValue);
        beginAction(79);
    }

    /**
     * Merges the getter and setter of one property into a single GetSetData, so
     * generateClassMembers calls addProperty once per property name.
     */
    private static void addToGetSetMap(Map getsetMap, String functionName, AsNode functionNameNode, AsNode getFunction, AsNode setFunction, AsNode child, boolean isStatic)
    {
        GetSetData getSetData = (GetSetData)getsetMap.get(functionName);
        if (getSetData != null)
        {
            if (getFunction != null)
                getSetData.setGet(getFunction);
            if (setFunction != null)
                getSetData.setSet(setFunction);
        }
        else
        {
            getsetMap.put(functionName, new GetSetData(functionNameNode, getFunction, setFunction, child, isStatic));
        }
    }
    
    /**
     * Emits one member function other than the constructor as an anonymous copy that keeps its
     * debug lines, since generateFunction skips named functions. Static functions go to the class
     * object, others to the prototype, and accessors are stored as __get__name or __set__name and
     * remembered for addProperty.
     */
    private void generateClassMemberFunction(String className, AsNode child, Map getsetMap) throws CodeGenException
    {
        if (child instanceof AsFunction)
        {
            AsFunction function = (AsFunction)child;
            if (function.getName() != null)
            {
                AsString functionNameNode = function.getName();
                String functionName = functionNameNode.getString();
                AsAttributes attributes = null;
                boolean hasAttributes = false;
                if (function.getAttributes() != null)
                {
                    attributes = function.getAttributes();
                    if (attributes.hasStatic() || attributes.hasGet() || attributes.hasSet())
                    {
                        hasAttributes = true;
                    }
                }
                String classLeafName = className;
                int index = classLeafName.lastIndexOf('.');
                if (index != -1)
                {
                    classLeafName = classLeafName.substring(index + 1);
                }
                // A function named like the last segment of the class name is the constructor
                // unless it is static or an accessor; generateClassConstructor emits that one
                // instead.
                if (!functionName.equals(classLeafName) || hasAttributes)
                {
                    AsFunction tempFunction = new AsFunction(null, function.getParameters(), function.getBody(), function.getAttributes());
                    tempFunction.setDebugInfo(function.getStream(), function.getLineNumber());
                    tempFunction.setEndLineno(function.getEndLineno());
                    if (attributes != null)
                    {
                        if (attributes.hasStatic() && !attributes.hasGet() && !attributes.hasSet())
                        {
                            generateDebugOffset(child);
                            generateStaticClassMember(functionNameNode, tempFunction);
                        }
                        else if (!attributes.hasSet() && !attributes.hasGet())
                        {
                            generateDebugOffset(child);
                            generateInstanceClassMember(functionNameNode, tempFunction);
                        }
                        else
                        {
                            // Example: a getter named width is stored as __get__width, and the map
                            // pairs it with a setter __set__width under the plain name width.
                            String getSetFuncName = attributes.hasGet() ? "__get__" : "__set__";
                            getSetFuncName = getSetFuncName + functionName;
                            AsString getSetFuncNode = new AsString(getSetFuncName);
                            
                            generateDebugOffset(child);
                            if (attributes.hasStatic())
                                generateStaticClassMember(getSetFuncNode, tempFunction);
                            else
                                generateInstanceClassMember(getSetFuncNode, tempFunction);
                            AsNode getSetRef = getSetFuncNode;
                            addToGetSetMap(getsetMap, functionName, functionNameNode, attributes.hasGet() ? getSetRef : null, attributes.hasSet() ? getSetRef : null, child, attributes.hasStatic());
                        }
                    }
                    else
                    {
                        generateDebugOffset(child);
                        generateInstanceClassMember(functionNameNode, tempFunction);
                    }
                }
            }
            else
               Assert.testAssertion(false, "Missing name on member function");
        }
    }

    /**
     * Emits initializers of member variables, static ones on the class object and the rest on the
     * prototype. Returns true for any var declaration and false for other members.
     */
    private boolean generateClassMemberVariable(AsNode child) throws CodeGenException
    {
        if (child instanceof AsDeclareVars)
        {
            AsDeclareVars vars = (AsDeclareVars)child;
            if (vars.getVars() instanceof AsList)
            {
                AsList varslist = vars.getVars();
                for (int j = 0; j < varslist.getNumChild(); j++)
                {
                    if (varslist.getChild(j) instanceof AsLocalVar)
                    {
                        AsLocalVar var = (AsLocalVar)varslist.getChild(j);
                        if (var.getAttributes() instanceof AsAttributes)
                        {
                            AsAttributes attributes = var.getAttributes();
                            if (attributes.hasStatic())
                            {
                                generateDebugOffset(child);
                                generateStaticClassMember(var.getName(), var.getValue());
                            }
                            else
                            {
                                generateDebugOffset(child);
                                generateInstanceClassMember(var.getName(), var.getValue());
                            }
                        }
                        else
                        {
                            generateInstanceClassMember(var.getName(), var.getValue());
                        }
                    }
                    else
                    {
                        Assert.testAssertion(false);
                    }
                }
                return true;
            }
            else
            {
                Assert.testAssertion(false);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Closes the current action without leaving a byte behind: the position is moved back over
     * what beginAction(0) wrote, so the next write overwrites it.
     */
    void endAction() throws CodeGenException
    {
        beginAction(0);

        // reset position to overwrite generic action code
        setPos(getPos() - 1);
    }
    
    /**
     * Keeps pending marked branches within the signed 16-bit range after a class member starting
     * at backupTo was written. When a marker spans too far, the member's bytes are copied, a
     * detour is written at backupTo and the bytes are written again after it, with debug offsets
     * shifted by the detour size. Returns the number of detours. A member over 32767 bytes raises
     * CodeGenException.
     */
    private int ensureBranchLimit(int backupTo, AsNode node) throws CodeGenException
    {
        int adjCount = 0;
        
        if (m_emitFlag)
        {
            // If a pending branch would span more than 32K, the code generated for
            // this member is moved behind a pair of jumps that bridge the distance.
            for(int i = 0; i < m_markerList.size(); i++)
            {
                int currentPos = m_recorder.getPos();
                PositionMarker mark = m_markerList.get(i);
                
                int jmpFrom = mark.position;
                int offset = currentPos - jmpFrom - 2;
    
                if (offset > IF_JUMP_MAX
                    || offset < IF_JUMP_MIN)
                {
                    endAction();

                    byte[] rawChild = m_recorder.getBytesAt(backupTo);
                    if (rawChild.length > 32767)
                    {
                        int lineNum = node.getLineNumber();
                        if (node instanceof AsFunction)
                        {
                            AsFunction function = (AsFunction)node;
                            if (function.getName() != null)
                            {
                                String name = function.getName().getString();
                                throw createCodeGenException("Member function "
                                                             + name
                                                             + " is larger than 32K.", function);
                            }
                            else
                            {
                                throw createCodeGenException("Anonymous function around line "
                                                             + lineNum
                                                             + " exceeds 32K span.", function);
                            }
                        }
                        else
                        {
                            throw createCodeGenException("Code around line "
                                                         + lineNum
                                                         + " exceeds 32K span.", node);
                        }
                    }

                    m_recorder.setPos(backupTo);
    
                    int addedStart = m_recorder.getPos();
                    // Detour layout: a jump over the detour, then a second jump. The old far
                    // branch is patched to land on that second jump, which is close, and the
                    // second jump's placeholder becomes the marker's new position, patched when
                    // the branch's real target is reached. Normal flow takes the first jump and
                    // skips the second.
                    beginAction(153);
                    int goAround = insertFixUp();
                    fixUpToHere(mark.position, node);
                    beginAction(153);
                    mark.position = insertFixUp();
                    fixUpToHere(goAround, node);
                    int addedEnd = m_recorder.getPos();
                    
                    int adjustment = addedEnd - addedStart;
                    adjustDebugOffsets(backupTo, currentPos, adjustment);
        
                    // A further detour for another marker goes after this one, still in front of
                    // the member bytes.
                    backupTo = addedEnd;
                    
                    endAction();

                    m_recorder.putBytes(rawChild);
                    
                    adjCount++;
                }
            }
        }
        
        return adjCount;
    }
    
    /**
     * Emits a class body in three passes: member functions, member variable initializers, then one
     * addProperty per accessor pair, and finally ASSetPropFlags on the prototype. Each member
     * function is followed by ensureBranchLimit because a long member can push enclosing branches
     * past the 16-bit range.
     */
    private void generateClassMembers(String className, AsNode bodyNode, AsNode prototypeObject) throws CodeGenException
    {
        Map getSetMap = new TreeMap(new VariableComparator(m_version >= 7));

        // 1) Generate functions
        for (int i = 0; i < bodyNode.getNumChild(); i++)
        {
            AsNode child = bodyNode.getChild(i);
            int childStartAt = m_recorder.getPos();
            if (child != null)
            {
                generateClassMemberFunction(className, child, getSetMap);
            }
            // childStartAt is read before the member is generated, so a detour inserted by
            // ensureBranchLimit lands right in front of this member's code.
            ensureBranchLimit(childStartAt, child);
        }
        
        // 2) Generate member variables
        for (int i = 0; i < bodyNode.getNumChild(); i++)
        {
            AsNode child = bodyNode.getChild(i);
            if (child != null)
            {
                generateClassMemberVariable(child);
            }
        }
        
        // 3) Generate get/set declarations
        Iterator iterator = getSetMap.values().iterator();
        while (iterator.hasNext())
        {
            GetSetData getSetData = (GetSetData)iterator.next();
            generateDebugOffset(getSetData.getOriginal());
            if (getSetData.isStatic())
                generateAddProperty(getSetData.getName(), getSetData.getGet(), getSetData.getSet(), true);
            else
                generateAddProperty(getSetData.getName(), getSetData.getGet(), getSetData.getSet(), false);
        }

        // generate "ASSetPropFlags( C.prototype, null, 1 );"
        AsNode callFuncName = new AsVariable(new AsString("ASSetPropFlags"));
        AsList callFuncParams = new AsList();
        callFuncParams.append(prototypeObject);
        callFuncParams.append(new AsConstant(AsConstant.kNull));
        callFuncParams.append(new AsNumber(1.0));

        AsCallFunction callFuncNode = new AsCallFunction(callFuncName, callFuncParams, false);
        callFuncNode.setStatement();
        callFuncNode.setUsage(NodeTypes.kUsageStmtExpr);
        generateCallFunction(callFuncNode);
    }
    
    /**
     * Turns a dotted name into nested references: "a.b.c" becomes
     * ArrayReference(ArrayReference(Variable a, "b"), "c"), and a name without dots a plain
     * variable. A trailing dot adds no empty segment.
     */
    public final static AsNode buildArrayReference(String fullName) 
    {
        String className = fullName;
        int index = className.indexOf('.');
        String str = index > -1 ? className.substring(0, index) : className;
        AsNode expr = new AsVariable(new AsString(str));
        
        if (index > -1)
        {
            className = className.substring(index + 1);
            index = className.indexOf('.');
            while(index > -1)
            {
                String str2 = className.substring(0,index);
                className = className.substring(index + 1);
                index = className.indexOf('.');
                expr = new AsArrayReference(expr, new AsString(str2), '.');
            }
            if (className.length() != 0)
                expr = new AsArrayReference(expr, new AsString(className), '.');
            return expr;
        }
        else
        {
            return expr;
        }
    }

    
    /**
     * Returns a body that starts with a super() statement followed by the old body's statements
     * when needSuper is set, and null otherwise, in which case callers keep the original body.
     * Statements are copied only from an AsList body.
     */
    static AsList getAutoConstructor(boolean needSuper, AsNode body)
    {
        AsList newBody = null;
        AsList oldBody = body instanceof AsList ? (AsList)body : null;
        if (needSuper)
        {
            newBody = new AsList();
            AsCallFunction superCall = new AsCallFunction(new AsVariable(new AsString("super")), null, false);
            superCall.setUsage(NodeTypes.kUsageStmtExpr);
            newBody.addChild(superCall);
        }
        if (oldBody != null && newBody != null)
        {
            for (int i = 0; i < oldBody.getNumChild(); i++)
            {
                newBody.addChild(oldBody.getChild(i));
            }
            return newBody;
        }
        else
        {
            return newBody;
        }
    }
    
    /**
     * True when any variable named super appears outside nested functions, so a constructor that
     * mentions super at all gets no automatic super() call.
     */
    protected static boolean callsSuper(AsNode node)
    {
        if (node == null)
            return false;
        
        // don't look in function bodies
        if (node.getType() == NodeTypes.kFunction)
            return false;
        
        // Look for call to super
        if (node.getType() == NodeTypes.kVariable)
        {
            AsVariable variable = (AsVariable)node;
            if (variable.getVariable() instanceof AsString)
            {
                AsString nameString = (AsString)variable.getVariable();
                if ("super".equals(nameString.getString()))
                {
                    return true;
                }
            }
        }
        
        for(int i = 0; i < node.getNumChild(); i++)
        {
            AsNode child = node.getChild(i);
            if (callsSuper(child))
                return true;
        }
        return false;
    }
    
    /**
     * Emits the constructor as an assignment of a function to the class's name, storing the
     * function in register 0 on the way so later steps can reach the class object. The first
     * function named like the last segment of the class name and not static or an accessor is
     * used; without one an empty constructor is made.
     */
    private void generateClassConstructor(AsClass node, String className, AsNode bodyNode) throws CodeGenException
    {
        // 1) Find class constructor
        boolean createdContructor = false;
        String classLeafName = className;
        int index = classLeafName.lastIndexOf('.');
        if (index != -1)
        {
            classLeafName = classLeafName.substring(index + 1);
        }
        for (int i = 0; i < bodyNode.getNumChild(); i++)
        {
            AsNode child = bodyNode.getChild(i);
            if (child != null && child instanceof AsFunction)
            {
                AsFunction function = (AsFunction)child;
                if (function.getName() != null)
                {
                    String functionName = function.getName().getString();
                    if (functionName.equals(classLeafName))
                    {
                        if (function.getAttributes() != null)
                        {
                            AsAttributes attributes = function.getAttributes();
                            if (attributes.hasStatic() || attributes.hasGet() || attributes.hasSet())
                                continue;
                        }
                        createdContructor = true;
                        
                        // Example: a constructor of class B extends A whose body never names super
                        // gets super() prepended; a body that calls super(x) is left as written.
                        boolean needSuper = (node.getExtends() != null) && !callsSuper(function.getBody());
                        AsList newBody = getAutoConstructor(needSuper, function.getBody());
                        AsFunction tempFunction = new AsFunction(null, function.getParameters(), newBody != null ? newBody : function.getBody(), function.getAttributes());
                        tempFunction.setDebugInfo(function.getStream(), function.getLineNumber());
                        tempFunction.setEndLineno(function.getEndLineno());
                            
                        generateDebugOffset(function);
                        AsArrayReference nameNode = node.getName() instanceof AsArrayReference ? (AsArrayReference)node.getName() : null;
                        Assert.testAssertion(nameNode != null);
                        if (nameNode != null)
                        {
                            // Object path, member name and function are pushed for the member set
                            // 79; the register store keeps a copy of the function in register 0
                            // before the set consumes it.
                            generateFetch(nameNode.getVariable());
                            generateNode(nameNode.getIndex());
                            generateNode(tempFunction);
                            generateStoreRegister(0);
                            beginAction(79);
                        }
                        break;
                    }
                }
            }
        }
        // Without an explicit constructor an empty one is made, holding only super() when the
        // class extends another.
        if (!createdContructor)
        {
            boolean needSuper = node.getExtends() != null;
            AsList newBody = getAutoConstructor(needSuper, null);
            AsFunction tempFunction = new AsFunction(null, new AsList(), newBody != null ? newBody : new AsList());
            AsArrayReference nameNode = node.getName() instanceof AsArrayReference ? (AsArrayReference)node.getName() : null;
            Assert.testAssertion(nameNode != null);
            if (nameNode != null)
            {
                generateFetch(nameNode.getVariable());
                generateNode(nameNode.getIndex());
                generateNode(tempFunction);
                generateStoreRegister(0);
                beginAction(79);
            }
        }

    }

    /**
     * Leaves the prototype in register 1 for the member passes. Version 7 and up link the classes
     * with action 105 and then read prototype from the class object; older versions assign
     * prototype = new Superclass(), keeping the new object in register 1. Version 7 also declares
     * implemented interfaces with action 44: interface names, their count, then the class name.
     */
    private void generateClassInheritance(AsClass node, AsNode prototypeObject) throws CodeGenException
    {
        // 2) Generate inheritance portion of the class
        boolean needProtoInReg = true;

        if (node.getExtends() != null)
        {
            if (m_version > 6)
            {
                generateFetch(node.getName());
                generateFetch(node.getExtends());
                beginAction(105);
            }
            else
            {
                // The prototype object is created by calling the superclass with new and no
                // arguments, so that constructor runs once while the class is defined.
                AsCallFunction newCall = new AsCallFunction(node.getExtends(), new AsList(), true);
                AsArrayReference protoNode = prototypeObject instanceof AsArrayReference ? (AsArrayReference)prototypeObject : null;
                if (protoNode != null)
                {
                    generateFetch(protoNode.getVariable());
                    generateNode(protoNode.getIndex());
                    generateNode(newCall);
                    generateStoreRegister(1);
                    beginAction(79);
                }
                needProtoInReg = false;
            }
        }

        if (needProtoInReg)
        {
            // Put the class object (register 0) on the stack
            generatePushRegister(0);
            // Put "prototype" on the stack
            AsString protoNode = new AsString("prototype");
            generateNode(protoNode);
            // Get the property.
            beginAction(78);
            // Store the prototype in register 1
            generateStoreRegister(1);
            // Pop the prototype off the stack
            beginAction(23);
        }

        if (m_version > 6)
        {
            AsList impl = node.getImplements() instanceof AsList ? node.getImplements() : null;
            if (impl != null)
            {
                int count = impl.getNumChild();
                // An empty implements list emits no action 44.
                if (count == 0)
                    return;
                for (int i = 0; i < impl.getNumChild(); i++)
                {
                    generateClassName(impl.getChild(i));
                }
                
                AsNumber countNode = new AsNumber(count);
                generateNode(countNode);
                
                generateClassName(node.getName());
                beginAction(44);
            }
        }
    }
    
    /**
     * Generates a class in fixed order: constructor into register 0, an optional _global alias,
     * inheritance into register 1, then members, which rely on both registers. A class without a
     * body emits nothing.
     */
    private void generateClass(AsClass node) throws CodeGenException
    {     
        AsNode bodyNode = node.getBody();
        if (bodyNode == null) 
            return;

        String className = node.getClassName();
        setClassName(className);
        AsArrayReference prototypeObject = new AsArrayReference(node.getName(), new AsString("prototype"), '.');
                            
        // 1) Generate class constructor portion of the class
        setFunctionName(className);
        generateClassConstructor(node, className, bodyNode);
        // With kCompileBytecodeOp the class is also stored on _global under its name with dots
        // replaced by underscores, a.b.C as a_b_C, which ClassRefSpeedUp4 reads back.
        if ((m_flags & kCompileBytecodeOp) != 0)
        {
            generateNode(new AsString("_global"));
            beginAction(28);
            generateNode(new AsString(className.replace('.', '_')));
            generateFetch(node.getName());
            beginAction(79);
        }

        // 2) Generate inheritance portion of the class
        setFunctionName("__proto__");
        generateClassInheritance(node, prototypeObject);
        
        // 3) Generate class members portion of the class
        generateClassMembers(className, bodyNode, prototypeObject);
        
        setClassName(null);
    }

    private void generateClassName( AsNode node ) throws CodeGenException {
        AsNode className = makeClassName( node );
        generateNode(className);
    }
    
    /**
     * Builds the _global-qualified reference for a class name: "mx.Foo" becomes _global.mx.Foo as
     * nested references, and a name already starting with "_global." is kept as is.
     */
    private static AsNode makeClassName(AsNode node)
    {
        String className = "_global.";
        String nodeName = AsParse.getFunctionName(node);
        if (nodeName.startsWith(className))
        {
            className = nodeName;
        }
        else
        {
            className += nodeName;
        }
        
        int index = className.indexOf('.');
        String exprStr = index > -1 ? className.substring(0, index) : className;
        AsNode expr = new AsVariable(new AsString(exprStr));
        if (index > -1)
        {
            className = className.substring(index + 1);
            index = className.indexOf('.');
            while(index > -1)
            {
                String str = className.substring(0, index);
                className = className.substring(index + 1);
                index = className.indexOf('.');
                expr = new AsArrayReference(expr, new AsString(str), '.');
            }
            if (className.length() > 0)
                expr = new AsArrayReference(expr, new AsString(className), '.');

            return expr;
        }
        else
        {
            return expr;
        }
    }
    
    /**
     * From version 7 an interface is defined as an empty function stored at its _global path with
     * the value discarded; an extended interface is then declared with action 44 and a count of 1.
     */
    private void generateInterface(AsInterface node) throws CodeGenException
    {
        if (m_version > 6)
        {
            AsFunction tempFunction = new AsFunction(null, new AsList(), new AsList());
            AsNode className = makeClassName(node.getName());
            
            generateStore(className, tempFunction, 3);

            if (node.getExtends() != null)
            {
                generateClassName(node.getExtends());
                AsNumber countNode = new AsNumber(1.0);
                generateNode(countNode);

                generateClassName(node.getName());
                
                beginAction(44);
            }
        }
    }
    
    /**
     * Inserts Object.registerClass(linkageID, classname) as the first statement of list, with its
     * value discarded; nothing happens when list is not an AsList.
     */
    void addRegisterClass(AsNode list, String classname, String linkageID)
    {
        AsString objStr = new AsString("Object");
        AsVariable objVar = new AsVariable(objStr);
        AsString regStr = new AsString("registerClass");
        AsArrayReference objRegArray = new AsArrayReference(objVar, regStr, '.');
        AsString linkID = new AsString(linkageID);
        AsString classRef = new AsString(classname);
        AsVariable classRefVar = new AsVariable(classRef);
        AsList argList = new AsList();
        argList.addChild(linkID);
        argList.addChild(classRefVar);
        AsCallFunction regClassCall = new AsCallFunction(objRegArray, argList, false);
        regClassCall.setStatement();
        regClassCall.setUsage(NodeTypes.kUsageStmtExpr);
        AsList listNode = list instanceof AsList ? (AsList)list : null;
        if (listNode != null )
            listNode.insertChild(0,regClassCall);
    }

    /**
     * Version 5 and up only. A register variable is initialized in its register, with undefined
     * when there is no initializer, and marked active; other variables use action 60 with a value
     * or 65 without.
     */
    private void generateDeclareVars(AsDeclareVars node) throws CodeGenException
    {
        if (m_version < 5)
        {
            showWarning(actionVarWarn);
        }
        else 
        {
            AsList vars = node.getVars();
            if (vars != null)
            {
                AsStackFrame stackFrame = getCurrentStackFrame();
                int count = vars.getNumChild();
                for (int i = 0; i < count; i++)
                {
                    AsLocalVar var = (AsLocalVar)vars.getElement(i);

                    int regno;
                    if ((regno = lookupRegisterVariable(var)) != -1)
                    {
                        if (var.getValue() != null)
                        {
                            generateNode(var.getValue());
                        }
                        else
                        {
                            // A repeated var x without initializer for a register local already
                            // defined emits nothing, so its value is not reset to undefined.
                            if (stackFrame != null
                                && stackFrame.isLocalDefined(var))
                            {
                                continue;
                            }

                            generatePushUndefined();
                        }

                        generateStoreRegister(regno);
                        beginAction(23);
                        if (stackFrame != null)
                        {
                            stackFrame.addDefinedLocal(var);
                            stackFrame.setRegisterActive(regno, true);
                        }

                    }
                    else
                    {
                        generateNode(var.getName());
                        if (var.getValue() != null)
                        {
                            generateNode(var.getValue());
                            beginAction(60);
                        }
                        else
                        {
                            beginAction(65);
                        }
                    }
                }
            }
        }
    }

    /**
     * Emits a function definition: allocates registers, writes the header, hoists nested named
     * functions, generates the body and patches the 2-byte body length. Without the allocate
     * opcode, assigned registers are saved on the stack at entry and restored at every exit.
     */
    private void generateFunction2(AsFunction node) throws CodeGenException
    {
        if (m_version < 5)
        {
            showWarning(actionFunctionWarn);
        }
        else
        {
            AsStackFrame stackFrame = new AsStackFrame(m_version, useAllocateOpcode());
            m_stackFrames.push(stackFrame);

            int[] flags = new int[]{
                0
            };
            Map classNames = new HashMap();
            allocateRegisters(stackFrame, node, flags, classNames);
            
            // The allocate header 142 is used only when some register was allocated; with none the
            // plain header 155 is written even when the allocate opcode is available.
            if (stackFrame.getUsedCount() != 0
                && useAllocateOpcode())
                beginAction(142);
            else
                beginAction(155);
            // An anonymous function writes a single 0 byte in place of the name.
            if (node.getName() != null)
            {
                putString(node.getName().getString());
                setFunctionName(node.getName().getString());
            }
            else
            {
                putUByte(0);
                setFunctionName("");
            }

            if (node.getParameters() instanceof AsList)
            {
                AsList parameters = node.getParameters();
                // Parameter count, then, for the allocate header, the register count and the
                // preload flags computed by allocateRegisters, then per parameter its register
                // number (0 when it has none) and its name.
                putUWord(parameters.getNumChild());
                if (stackFrame.getUsedCount() != 0 && useAllocateOpcode()) {
                    putUByte(stackFrame.getUsedCount());
                    putUWord(flags[0]);
                }

                for (int i = 0; i < parameters.getNumChild(); i++)
                {
                    AsString parameter = (AsString)parameters.getElement(i);
                    if (stackFrame.getUsedCount() != 0 && useAllocateOpcode()) {
                        int regno = stackFrame.lookupRegisterVariable(parameter.getString());
                        if (regno != -1) {
                            putUByte(regno);
                        }
                        else {
                            putUByte(0);
                        }
                        stackFrame.setRegisterActive(regno, true);
                    }

                    stackFrame.addDefinedLocal(parameter.getString());
                    putString(parameter.getString());
                }
            }
            else
            {
                putUWord(0);
                if (stackFrame.getUsedCount() != 0 && useAllocateOpcode()) {
                    putUByte(stackFrame.getUsedCount());
                    putUWord(flags[0]);
                }
            }

            // fixup location for length
            int lengthPos = getPos();
            putUWord(0);

            // For ClassRefSpeedUp1 frames, each class reference scored 2 or more is loaded into
            // its register here, so generateRegisterFetch can push it directly.
            if ((m_flags & kCompileBytecodeOp) != 0
                && (stackFrame.getBytecodeOpFlag() & AsStackFrame.ClassRefSpeedUp1) != 0
                && useAllocateOpcode()) {
                
                Iterator i = classNames.keySet().iterator();
                while(i.hasNext()) {
                    String className = (String)i.next();
                    int occurrence = ((Integer)classNames.get(className)).intValue();
                    if (occurrence >= 2) {
                        generateFetch(buildArrayReference(className));
                        generateStoreRegister(stackFrame.lookupRegisterVariable(className));
                        beginAction(23);
                    }
                }
            }
            // Without the allocate opcode, each assigned register's old value is pushed for
            // restoring at exit, and each preload name is read by name and stored in its register.
            if (stackFrame.getUsedCount() != 0 && !(useAllocateOpcode()))
            {
                for (int regno = 0; regno < stackFrame.getUsedCount(); regno++)
                {
                    if (stackFrame.isRegisterAssigned(regno))
                    {
                        generatePushRegister(regno);
                    }
                }

                for (int regno = 0; regno < stackFrame.getUsedCount(); regno++)
                {
                    if (stackFrame.isRegisterPreload(regno))
                    {
                        String name = stackFrame.getRegister(regno);
                        AsString nameNode = new AsString(name);
                        generateNode(nameNode);
                        beginAction(28);
                        generateStoreRegister(regno);
                        beginAction(23);
                        stackFrame.setRegisterActive(regno, true);
                    }
                }
            }
            if (shouldEmitDebug()
                && allowRegisters()) {
                addRegisterRecord(getPos(), stackFrame, node, flags);
            }
            
            // Nested named functions are written before the body's own statements.
            generateFunctions(node.getBody());

            // A fresh loop stack per function keeps breaks and continues from reaching loops of
            // the enclosing code.
            ArrayList loopStack = new ArrayList();
            ArrayList saveLoopStack = getLoopStack();
            m_loopStack = loopStack;

            if (node.hasBody()
                && shouldEmitDebug())
            {
                addDebugOffset(node, getPos());
                beginAction(119);
            }
            int preBodyPos = getPos();
            generateNode(node.getBody());
            if (preBodyPos != getPos()
                && shouldEmitDebug())
            {
                addDebugOffset(node, node.getEndLineno(), getPos());
                beginAction(119);
            }

            // Exit code restoring saved registers in reverse order of the saves. Returns became
            // jumps to here (see generateReturn): empty returns land where undefined is pushed,
            // value returns just after it; the result is parked in register 0 while registers are
            // restored, then pushed and returned. Without value returns the function restores and
            // ends without a return action.
            if (stackFrame.registersAllocated() && !useAllocateOpcode())
            {
                List emptyReturnFixUps = stackFrame.getEmptyReturnFixUps();
                List returnFixUps = stackFrame.getReturnFixUps();
                int emptyReturns = emptyReturnFixUps.size();
                int valueReturns = returnFixUps.size();
                if (emptyReturns == 0
                    && valueReturns == 0)
                {
                    for (int regno = stackFrame.getMaxRegister(); regno >= stackFrame.getMinRegister(); regno--)
                    {
                        if (stackFrame.isRegisterAssigned(regno))
                        {
                            generateStoreRegister(regno);
                            beginAction(23);
                        }
                    }
                }
                else if (emptyReturns > 0
                         && valueReturns == 0)
                {
                    for (int i = 0; i < emptyReturns; i++)
                    {
                        fixUpToHere(((Integer)emptyReturnFixUps.get(i)).intValue(), node);
                    }
                    for (int regno = stackFrame.getMaxRegister(); regno >= stackFrame.getMinRegister(); regno--)
                    {
                        if (stackFrame.isRegisterAssigned(regno))
                        {
                            generateStoreRegister(regno);
                            beginAction(23);
                        }
                    }
                }
                else
                {
                    int i;
                    for (i = 0; i < emptyReturns; i++)
                    {
                        fixUpToHere(((Integer)emptyReturnFixUps.get(i)).intValue(), node);
                    }
                    generatePushUndefined();
                    for (i = 0; i < valueReturns; i++)
                    {
                        fixUpToHere(((Integer)returnFixUps.get(i)).intValue(), node);
                    }
                    generateStoreRegister(0);
                    beginAction(23);

                    for (int regno = stackFrame.getMaxRegister(); regno >= stackFrame.getMinRegister(); regno--)
                    {
                        if (stackFrame.isRegisterAssigned(regno))
                        {
                            generateStoreRegister(regno);
                            beginAction(23);
                        }
                    }
                    generatePushRegister(0);
                    beginAction(62);
                }
            }

            m_stackFrames.pop();
            m_loopStack = saveLoopStack;
            // Closes the last push so a later push outside the function cannot be merged into the
            // body.
            m_actionRecorder.actionCode = -1;
            int endPos = getPos();
            int length = endPos - lengthPos - 2;
            setPos(lengthPos); // fix-up: length of function body
            if (m_emitFlag)
            {
                if (length < 0 || length > 65535)
                {
                    throw createCodeGenException("A function in the code exceeds the 64K byte limit (actual size = '" + length + "').", node);
                }
                putUWord(length);
            }
            setPos(endPos);
        }
    }
        
    /**
     * From version 5, each enclosing for-in loop first pops its remaining names, innermost first.
     * Then the value, or undefined, is returned with action 62, or, when registers must be
     * restored at exit, the value is left on the stack and a jump to the function's exit code is
     * recorded.
     */
    private void generateReturn(AsReturn node) throws CodeGenException
    {
        if (m_version >= 5)
        {
            ArrayList loopStack = getLoopStack();
            for (int i = loopStack.size(); --i >= 0;)
            {
                LoopStackItem loopStackItem = (LoopStackItem)loopStack.get(i);
                if (loopStackItem.type == kForInLoop)
                {
                    // unwind the remaining enumeration values left on the stack
                    int breakUnwindLoop = m_recorder.getPos();
                    generatePush(2, 0);
                    beginAction(73);
                    beginAction(18);
                    beginAction(157);
                    fixUpToThere(insertFixUp(), breakUnwindLoop, node);
                }
            }
            
            boolean registersAllocated = false;
            if (m_stackFrames.size() != 0 && !useAllocateOpcode())
            {
                AsStackFrame stackFrame = (AsStackFrame)m_stackFrames.peek();
                if (stackFrame.registersAllocated())
                {
                    if (node.getExpr() != null)
                    {
                        generateNode(node.getExpr());
                        beginAction(153);
                        stackFrame.addReturnFixUp(insertFixUp());
                    }
                    else
                    {
                        beginAction(153);
                        stackFrame.addEmptyReturnFixUp(insertFixUp());
                    }
                    registersAllocated = true;
                }
            }
            if (!registersAllocated)
            {
                if (node.getExpr() != null)
                {
                    generateNode(node.getExpr());
                }
                else
                {
                    generatePushUndefined();
                }
                beginAction(62);
            }
        }
        else 
        {
            showWarning(actionReturnWarn);
        }
    }

    /**
     * Action 158 with the frame expression on the stack, plus undefined when used as a value.
     */
    private void generateCall(AsCall node) throws CodeGenException
    {
        if (m_version > 3)
        {
            generateNode(node.getExpr());
            beginAction(158);
            generateDummyReturn(node);
        }
        else
        {
            showWarning(actionCallWarn);
        }
    }

    /**
     * Encodes a button event handler. In sprite action lists from version 6 it is written like a
     * clip event: a 4-byte event mask, a 4-byte size patched at the end, a key code byte for key
     * presses, then its own constant pool, hoisted functions and body. Otherwise the events become
     * a condition value passed to setCondition and the body is generated under it.
     */
    private void generateOnMouseEvent(AsOnMouseEvent node) throws CodeGenException
    {
        if (m_actionListType == ActionType.kSpriteActions)
        {
            if (m_version >= 6)
            {
                int type = 0;

                if ((node.getEventFlags() & AsOnMouseEvent.kEventPress) != 0)
                {
                    type |= 0x400;
                }
                if ((node.getEventFlags() & AsOnMouseEvent.kEventRelease) != 0)
                {
                    type |= 0x800;
                }
                if ((node.getEventFlags() & AsOnMouseEvent.kEventReleaseOutside) != 0)
                {
                    type |= 0x1000;
                }
                if ((node.getEventFlags() & AsOnMouseEvent.kEventRollOver) != 0)
                {
                    type |= 0x2000;
                }
                if ((node.getEventFlags() & AsOnMouseEvent.kEventRollOut) != 0)
                {
                    type |= 0x4000;
                }
                if ((node.getEventFlags() & AsOnMouseEvent.kEventDragOver) != 0)
                {
                    type |= 0x8000;
                }
                if ((node.getEventFlags() & AsOnMouseEvent.kEventDragOut) != 0)
                {
                    type |= 0x10000;
                }
                if ((node.getEventFlags() & AsOnMouseEvent.kEventKeyPress) != 0)
                {
                    type |= 0x20000;
                }

                m_clipEventFlags |= type;

                putDWord(type);
                int sEventPos = getPos();
                putDWord(0);   // fix-up size later
                if ((type & 0x20000) != 0)
                {
                    putUByte(node.getKeyCode());
                }
                generateConstantPool(node.getBody());
                generateFunctions(node.getBody());

                generateNode(node.getBody());
                beginAction(0);

                // The size counts everything after the size field, the key code byte included.
                int eventSize = getPos() - sEventPos - 4;
                int savPos = getPos();
                setPos(sEventPos);

                putDWord(eventSize);
                setPos(savPos);

                return;
            }
            else
            {
                showWarning(onMouseWarn);
            }
        }

        int condition = 0;

        if ((node.getEventFlags() & AsOnMouseEvent.kEventPress) != 0)
        {
            condition |= 0x04;
        }
        if ((node.getEventFlags() & AsOnMouseEvent.kEventRelease) != 0)
        {
            condition |= 0x08;
        }
        if ((node.getEventFlags() & AsOnMouseEvent.kEventReleaseOutside) != 0)
        {
            condition |= 0x40;
        }
        if ((node.getEventFlags() & AsOnMouseEvent.kEventRollOver) != 0)
        {
            condition |= 0x01;
        }
        if ((node.getEventFlags() & AsOnMouseEvent.kEventRollOut) != 0)
        {
            condition |= 0x02;
        }
        if ((node.getEventFlags() & AsOnMouseEvent.kEventDragOver) != 0)
        {
            condition |= 0xa0;
        }
        if ((node.getEventFlags() & AsOnMouseEvent.kEventDragOut) != 0)
        {
            condition |= 0x110;
        }
        if ((node.getEventFlags() & AsOnMouseEvent.kEventKeyPress) != 0)
        {
            // The key code occupies bits 9 and up of the condition: key code 13 adds 13 << 9 =
            // 6656.
            condition |= ((node.getKeyCode()) << 9);
            if (m_version < 4)
            {
                showWarning(onKeyPressWarn);
            }
        }

        // Below version 3 only the release condition is accepted; any other bit warns but is still
        // written.
        if (m_version < 3
            && (condition & ~0x08) != 0)
        {
            showWarning(onMouseWarn);
        }

        setCondition(condition);
        if (m_version >= 5)
        {
            generateConstantPool(node.getBody());
            generateFunctions(node.getBody());
        }

        generateNode(node.getBody());
        // The condition is set back to 0x08 afterwards, the value kEventRelease maps to above.
        setCondition(0x08);
    }

    /**
     * A constant URL and window with no send method use action 131; anything computed or sending
     * variables needs version 4 and action 154 with method byte 1 for GET, 2 for POST, otherwise
     * 0. Below version 4 the computed case warns and still writes action 131 from constString of
     * the nodes.
     */
    private void generateGetURL(AsGetURL node) throws CodeGenException
    {
        boolean useGetURL2 = false;
        if (!isString(node.getURL())
            || (node.getWindow() != null
                && !isString(node.getWindow()))
            || node.getMethod() != AsNet.kDontSend)
        {
            if (m_version > 3)
            {
                useGetURL2 = true;
            }
            else
            {
                showWarning(actionExpressionWarn);
            }
        }

        if (!useGetURL2)
        {
            beginAction(131);
            putString(constString(node.getURL()));
            putString(constString(node.getWindow()));
            generateDummyReturn(node);
        }
        else
        {
            generateNode(node.getURL());
            if (node.getWindow() != null)
            {
                generateNode(node.getWindow());
            }
            else
            {
                AsString blank = new AsString("");
                generateNode(blank);
            }
            beginAction(154);
            byte methodCode = 0;
            switch (node.getMethod())
            {
            case AsNet.kSendGET:
                {
                    methodCode = 1;
                    break;
                }
            case AsNet.kSendPOST:
                {
                    methodCode = 2;
                    break;
                }
            default:
                break;
            }
            putUByte(methodCode);
            generateDummyReturn(node);
        }
    }

    /**
     * Action 131 is used only for a constant URL loaded into a numbered level without variables or
     * a send method, with the window string "_level" plus the number. Otherwise bit 0x80 is set to
     * load variables and 0x40 when the target is a clip expression rather than a level number,
     * which is sent as "_level" joined to the target.
     */
    private void generateLoadMovie(AsLoadMovie node) throws CodeGenException
    {
        boolean useGetURL2 = false;
        if (!isString(node.getURL())
            || !isNumber(node.getTarget())
            || node.getLoadVariables()
            || node.getMethod() != AsNet.kDontSend)
        {
            useGetURL2 = true;
        }

        if (useGetURL2)
        {
            if (m_version > 3)
            {
                byte methodCode = 0;
                switch (node.getMethod())
                {
                case AsNet.kSendGET:
                    {
                        methodCode = 1;
                        break;
                    }
                case AsNet.kSendPOST:
                    {
                        methodCode = 2;
                        break;
                    }
                default:
                    break;
                }
                if (node.getLoadVariables())
                {
                    methodCode |= 0x80;
                }

                generateNode(node.getURL());
                if (node.isLevelNumber())
                {
                    generateOptimized(
                        new AsOper(AsOper.kStringAddOp,
                                   new AsString("_level"), node.getTarget()));
                }
                else
                {
                    methodCode |= 0x40;
                    generateNode(node.getTarget());
                }
                beginAction(154);
                putUByte(methodCode);
                generateDummyReturn(node);
            }
            else
            {
                showWarning(actionLoadMovieWarn);
            }
        }
        else
        {
            beginAction(131);
            putString(constString(node.getURL()));
            String layer = "_level";
            layer += constString(node.getTarget());
            putString(layer);
            generateDummyReturn(node);
        }
    }

    /**
     * Unloading is a load of an empty URL: a numeric level uses action 131 with "" and "_level"
     * plus the number, and any other target goes through action 154 with the same 0x40 rule as
     * generateLoadMovie.
     */
    private void generateUnloadMovie(AsUnloadMovie node) throws CodeGenException
    {
        boolean useGetURL2 = false;
        if (!isNumber(node.getTarget()))
        {
            useGetURL2 = true;
        }

        if (useGetURL2)
        {
            if (m_version > 3)
            {
                byte methodCode = 0;
                AsString blank = new AsString("");
                generateNode(blank);
                if (node.isLevelNumber())
                {
                    generateOptimized(
                        new AsOper(AsOper.kStringAddOp,
                                   new AsString("_level"), node.getTarget()));
                }
                else
                {
                    methodCode |= 0x40;
                    generateNode(node.getTarget());
                }
                beginAction(154);
                putUByte(methodCode);
                generateDummyReturn(node);
            }
            else
            {
                showWarning(actionLoadMovieWarn);
            }
        }
        else
        {
            beginAction(131);
            putString("");
            String layer = "_level";
            layer += constString(node.getTarget());
            putString(layer);
            generateDummyReturn(node);
        }
    }

    /**
     * Printing is sent as a URL request: "print:" or "printasbitmap:", with "#bframe" or "#bmax"
     * appended for those bounds, then the target and action 154 with method byte 0.
     */
    private void generatePrint(AsPrint node) throws CodeGenException
    {
        if (m_version > 3)
        {
            String url;
            if (node.getPrintType() == AsPrint.kPrintAsVector)
            {
                url = "print:";
            }
            else
            {
                url = "printasbitmap:";
            }
            if (node.getBoundsType() == AsPrint.kBoundsFrame)
            {
                url += "#bframe";
            }
            else if (node.getBoundsType() == AsPrint.kBoundsMax)
            {
                url += "#bmax";
            }
            AsString urlstr = new AsString(url);
            generateNode(urlstr);

            if (node.isLevelNumber())
            {
                generateOptimized(new AsOper(AsOper.kStringAddOp,
                                             new AsString("_level"), node.getTarget()));
            }
            else
            {
                generateNode(node.getTarget());
            }
            beginAction(154);

            putUByte(0);
            generateDummyReturn(node);
        }
        else
        {
            showWarning(actionExpressionWarn);
        }
    }

    /**
     * Event masks are 4 bytes from version 6 and 2 bytes before.
     */
    private void putClipEventType(int eventType)
    {
        if (m_version >= 6)
        {
            putDWord(eventType);
        }
        else
        {
            putUWord(eventType);
        }
    }

    /**
     * Writes one clip event handler: the event mask, a 4-byte size patched after the body, and
     * from version 5 a constant pool and hoisted functions before the body. When several flags are
     * set, only the lowest one is written.
     */
    private void generateOnClipEvent(AsOnClipEvent node) throws CodeGenException
    {
        if (m_version < 4)
        {
            showWarning(onSpriteWarn);
            return;
        }
        int flags = node.getEventFlags();
        if ((flags & 0x01) != 0)
        {
            m_clipEventFlags |= 0x01;
            putClipEventType(0x01);
        }
        else if ((flags & 0x02) != 0)
        {
            m_clipEventFlags |= 0x02;
            putClipEventType(0x02);
        }
        else if ((flags & 0x04) != 0)
        {
            m_clipEventFlags |= 0x04;
            putClipEventType(0x04);
        }
        else if ((flags & 0x08) != 0)
        {
            m_clipEventFlags |= 0x08;
            putClipEventType(0x08);
        }
        else if ((flags & 0x10) != 0)
        {
            m_clipEventFlags |= 0x10;
            putClipEventType(0x10);
        }
        else if ((flags & 0x20) != 0)
        {
            m_clipEventFlags |= 0x20;
            putClipEventType(0x20);
        }
        else if ((flags & 0x40) != 0)
        {
            m_clipEventFlags |= 0x40;
            putClipEventType(0x40);
        }
        else if ((flags & 0x80) != 0)
        {
            m_clipEventFlags |= 0x80;
            putClipEventType(0x80);
        }
        else if ((flags & 0x100) != 0)
        {
            m_clipEventFlags |= 0x100;
            putClipEventType(0x100);
        }
        else if ((flags & 0x200) != 0)
        {
            m_clipEventFlags |= 0x200;
            putClipEventType(0x200);
        }
        else if ((flags & 0x400) != 0)
        {
            // Flag 0x400 is written as the mask 0x40000.
            m_clipEventFlags |= 0x40000;
            putClipEventType(0x40000);
        }
        else
        {
            Assert.testAssertion(false);
        }

        int sEventPos = getPos();
        putDWord(0);   // fix-up size later
        if (m_version >= 5)
        {
            generateConstantPool(node.getBody());
            generateFunctions(node.getBody());
            generateNode(node.getBody());
        }
        else
            generateNode(node.getBody());
        
        // The size measured below includes whatever beginAction(0) writes after the body.
        beginAction(0);

        int eventSize = getPos() - sEventPos - 4;
        int savPos = getPos();
        setPos(sEventPos);

        putDWord(eventSize);
        setPos(savPos);
    }
    
    /**
     * Hoists named functions: each direct child that is a named function is generated in full from
     * version 5, and below version 6 the search continues inside every function child.
     * generateFunction later skips these nodes.
     */
    private void generateFunctions(AsNode node) throws CodeGenException
    {
        if (node == null)
        {
            return;
        }
        for(int i = 0; i < node.getNumChild(); i++)
        {
            AsNode child = node.getChild(i);
            if (child != null)
            {
                if (child instanceof AsFunction)
                {
                    AsFunction function = (AsFunction)child;
                    if (function.getName() != null)
                    {
                        if (m_version < 5)
                        {
                            showWarning(actionFunctionWarn);
                        }
                        else
                        {
                            generateFunction2(function);
                        }
                    }
                    if (m_version < 6)
                    {
                        generateFunctions(child);
                    }
                }
            }
        }
    }
    
    /**
     * Numeric value of a constant node: numbers as they are, strings through Double.parseDouble,
     * which throws NumberFormatException for non-numeric text, true as 1, and 0 for other
     * constants and nodes.
     */
    private static double constNumber(AsNode node)
    {
        switch (node.getType())
        {
        case NodeTypes.kNumber:
            {
                return ((AsNumber) node).getNumber();
            }
        case NodeTypes.kString:
            {
                return Double.parseDouble(((AsString) node).getString());
            }
        case NodeTypes.kConstant:
            {
                switch (((AsConstant) node).getConstant())
                {
                case AsConstant.kTrue:
                    {
                        return 1.0;
                    }
                case AsConstant.kFalse:
                    {
                        return 0.0;
                    }
                default:
                    {
                        return 0.0;
                    }
                }
            }
        default:
            break;
        }
        return 0.0;
    }

    /**
     * Text of a constant node: numbers through GFormat.format15g, strings as they are, true "1",
     * false "0", newline "\r", and "" for null or anything else.
     */
    private static String constString(AsNode node)
    {
        if (node == null)
        {
            return "";
        }
        switch (node.getType())
        {
        case NodeTypes.kNumber:
            {
                return GFormat.format15g(((AsNumber) node).getNumber());
            }
        case NodeTypes.kString:
            {
                return ((AsString) node).getString();
            }
        case NodeTypes.kConstant:
            {
                switch (((AsConstant) node).getConstant())
                {
                case AsConstant.kTrue:
                    {
                        return "1";
                    }
                case AsConstant.kFalse:
                    {
                        return "0";
                    }
                case AsConstant.kNewline:
                    {
                        return "\r";
                    }
                default:
                    {
                        return "";
                    }
                }
            }
        default:
            break;
        }
        return "";
    }

    /**
     * Two-pass constant pool for version 5 and up: the tree, hoisted functions included, is walked
     * once with m_emitFlag false, which only fills the pool; the pool action is then written when
     * getReuse returns true, otherwise the pool is emptied so strings are written inline. The real
     * generation of the tree follows separately.
     */
    private void generateConstantPool(AsNode node) throws CodeGenException
    {
        if (m_version >= 5)
        {
            m_pConstantPool.reset();
            m_emitFlag = false;
            generateFunctions(node);
            generateNode(node);

            m_emitFlag = true;
            if (m_pConstantPool.getReuse())
            {
                m_pConstantPool.generate(m_actionRecorder);
            }
            else
            {
                m_pConstantPool.reset();
            }
        }
    }

    /**
     * Parses source into a package without generating code. A null tree with reported errors
     * returns null; a null tree without errors marks warnings and is still passed to
     * createAsPackage.
     */
    public AsPackage parsePackage(String source, boolean generate, String fileName)
    {
        m_bWarningsGenerated = false;
        int flags = 33;

        flags |= m_flags;
        if (m_debugRecorder != null)
        {
            flags |= kCompileExportDebug;
        }

        AsNode node = parseString(m_actionListType,
                                  source,
                                  flags,
                                  m_version,
                                  m_actionScriptVersion);
        if (node == null)
        {
            if (errorsExist())
            {
                return null;
            }
            m_bWarningsGenerated = true;
        }

        return createAsPackage(node, fileName);
    }
    
    /**
     * Parses source and, when generate is set, generates it at the current position, returning the
     * number of bytes written, or -1 when parsing failed with errors. With
     * kCompileGenerateRegClass a registerClass call is inserted first.
     */
    public int parseScript(String source, boolean generate) throws CodeGenException
    {
        int offset = getPos();
        m_bWarningsGenerated = false;
        int flags = 33;

        flags |= m_flags;
        if (m_debugRecorder != null)
        {
            flags |= kCompileExportDebug;
        }

        AsNode node = parseString(m_actionListType,
                                  source,
                                  flags,
                                  m_version,
                                  m_actionScriptVersion);

        if (node == null)
        {
            if (errorsExist())
            {
                return -1;
            }
            m_bWarningsGenerated = true;
        }

        if ((flags & kCompileGenerateRegClass) != 0)
        {
            String classname = getClassnameForRegister();
            String linkageID = getLinkageIDForRegister();
            addRegisterClass(node, classname, linkageID);
        }
        
        if (generate)
        {
            generateAll(node, true);
        }
        return (getPos() - offset);
    }

    public boolean warnings()
    {
        return m_bWarningsGenerated;
    }

    /*** Helper routines ***/
    private void putUByte(int b)
    {
        // Every write helper below is a no-op while m_emitFlag is false, so the collecting pass
        // can walk the whole generator without producing output.
        if (m_emitFlag)
        {
            m_recorder.putUByte(b);
        }
    }

    private void putWord(int x)
    {
        if (m_emitFlag)
        {
            m_recorder.putWord(x);
        }
    }

    private void putUWord(int x)
    {
        if (m_emitFlag)
        {
            m_recorder.putUWord(x);
        }
    }

    private void putDWord(int x)
    {
        if (m_emitFlag)
        {
            m_recorder.putDWord(x);
        }
    }

    // number of bytes the string takes in the output encoding
    private int calcNumOutputBytes(String utf16str)
    {
        int length = 0;
        try
        {
            // Version 6 and up count UTF-8 bytes, older versions ISO-8859-1 bytes, so "é" counts 2
            // and 1 respectively. An unsupported encoding leaves the length at 0.
            if (m_version >= 6)
            {
                length = utf16str.getBytes("UTF8").length;
            }
            else
            {
                length = utf16str.getBytes("ISO-8859-1").length;
            }
        }
        catch (UnsupportedEncodingException e)
        {}
        return length;
    }

    public void putString(String string)
    {
        if (m_emitFlag)
        {
            m_recorder.putString(string);
        }
    }

    /**
     * In the collecting pass positions read as 0, which is why insertFixUpMarker creates no marker
     * then.
     */
    protected int getPos()
    {
        return m_emitFlag ? m_recorder.getPos() : 0;
    }

    private void setPos(long pos)
    {
        if (m_emitFlag)
        {
            m_recorder.setPos((int) pos);
        }
    }

    private void setCondition(int x)
    {
        if (m_emitFlag)
        {
            m_actionRecorder.setCondition(x);
        }
    }

    private void beginSkip()
    {
        if (m_emitFlag)
        {
            m_actionRecorder.beginSkip();
        }
    }

    private void endSkip()
    {
        if (m_emitFlag)
        {
            m_actionRecorder.endSkip();
        }
    }

    private void beginAction(int x)
    {
        if (m_emitFlag)
        {
            m_actionRecorder.beginAction(x);
        }
    }

    public int getClipEventFlags()
    {
        return m_clipEventFlags;
    }

    /**
     * Dispatch on node type. Nodes that produce no code, such as comments, includes and imports,
     * fall through; an unknown type triggers an assertion.
     */
    private void asGenBaseGenerateNode(AsNode node) throws CodeGenException
    {
        if (node == null)
        {
            return;
        }
        switch (node.getType())
        {
        case NodeTypes.kOper:
            generateOper((AsOper) node);
            break;
        case NodeTypes.kNumber:
            generateNumber((AsNumber) node);
            break;
        case NodeTypes.kGroup:
            generateGroup((AsGroup) node);
            break;
        case NodeTypes.kString:
            generateString((AsString) node);
            break;
        case NodeTypes.kProperty:
            generateProperty((AsProperty) node);
            break;
        case NodeTypes.kVariable:
            generateVariable((AsVariable) node);
            break;
        case NodeTypes.kArrayReference:
            generateArrayReference((AsArrayReference) node);
            break;
        case NodeTypes.kSubstring:
            generateSubstring((AsSubstring) node);
            break;
        case NodeTypes.kStringLength:
            generateStringLength((AsStringLength) node);
            break;
        case NodeTypes.kCharToAscii:
            generateCharToAscii((AsCharToAscii) node);
            break;
        case NodeTypes.kAsciiToChar:
            generateAsciiToChar((AsAsciiToChar) node);
            break;
        case NodeTypes.kList:
            generateList((AsList) node);
            break;
        case NodeTypes.kSetVariable:
            generateSetVariable((AsSetVariable) node);
            break;
        case NodeTypes.kGoto:
            generateGoto((AsGoto) node);
            break;
        case NodeTypes.kSetProperty:
            generateSetProperty((AsSetProperty) node);
            break;
        case NodeTypes.kWhile:
            generateWhile((AsWhile) node);
            break;
        case NodeTypes.kDoWhile:
            generateDoWhile((AsDoWhile) node);
            break;
        case NodeTypes.kFor:
            generateFor((AsFor) node);
            break;
        case NodeTypes.kForIn:
            generateForIn((AsForIn) node);
            break;
        case NodeTypes.kToggleQuality:
            generateToggleQuality((AsToggleQuality) node);
            break;
        case NodeTypes.kStopSounds:
            generateStopSounds((AsStopSounds) node);
            break;
        case NodeTypes.kPlay:
            generatePlay((AsPlay) node);
            break;
        case NodeTypes.kStop:
            generateStop((AsStop) node);
            break;
        case NodeTypes.kIf:
            generateIf((AsIf) node);
            break;
        case NodeTypes.kStartDrag:
            generateStartDrag((AsStartDrag) node);
            break;
        case NodeTypes.kStopDrag:
            generateStopDrag((AsStopDrag) node);
            break;
        case NodeTypes.kCloneSprite:
            generateCloneSprite((AsCloneSprite) node);
            break;
        case NodeTypes.kRemoveSprite:
            generateRemoveSprite((AsRemoveSprite) node);
            break;
        case NodeTypes.kTrace:
            generateTrace((AsTrace) node);
            break;
        case NodeTypes.kIfFrameLoaded:
            generateIfFrameLoaded((AsIfFrameLoaded) node);
            break;
        case NodeTypes.kTellTarget:
            generateTellTarget((AsTellTarget) node);
            break;
        case NodeTypes.kFSCommand:
            generateFSCommand((AsFSCommand) node);
            break;
        case NodeTypes.kOnMouseEvent:
            generateOnMouseEvent((AsOnMouseEvent) node);
            break;
        case NodeTypes.kGetURL:
            generateGetURL((AsGetURL) node);
            break;
        case NodeTypes.kLoadMovie:
            generateLoadMovie((AsLoadMovie) node);
            break;
        case NodeTypes.kUnloadMovie:
            generateUnloadMovie((AsUnloadMovie) node);
            break;
        case NodeTypes.kConstant:
            generateConstant((AsConstant) node);
            break;
        case NodeTypes.kPrint:
            generatePrint((AsPrint) node);
            break;
        case NodeTypes.kOnClipEvent:
            generateOnClipEvent((AsOnClipEvent) node);
            break;
        case NodeTypes.kComment:
        case NodeTypes.kInclude:
        case NodeTypes.kEmpty:
        case NodeTypes.kInitClip:
        case NodeTypes.kEndClip:
        case NodeTypes.kStrict:
        case NodeTypes.kImport:
        case NodeTypes.kAsDocComment:
            // nothing to generate
            break;
        case NodeTypes.kDelete:
            generateDelete((AsDelete) node);
            break;
        case NodeTypes.kFunction:
            generateFunction((AsFunction) node);
            break;
        case NodeTypes.kReturn:
            generateReturn((AsReturn) node);
            break;
        case NodeTypes.kCall:
            generateCall((AsCall) node);
            break;
        case NodeTypes.kDeclareVars:
            generateDeclareVars((AsDeclareVars) node);
            break;
        case NodeTypes.kCallFunction:
            generateCallFunction((AsCallFunction) node);
            break;
        case NodeTypes.kBreak:
            generateBreak();
            break;
        case NodeTypes.kWith:
            generateWith((AsWith) node);
            break;
        case NodeTypes.kContinue:
            generateContinue();
            break;
        case NodeTypes.kSwitch:
            generateSwitch((AsSwitch) node);
            break;
        case NodeTypes.kClass:
            generateClass((AsClass) node);
            break;
        case NodeTypes.kInterface:
            generateInterface((AsInterface) node);
            break;
        case NodeTypes.kTryCatch:
            generateTryCatch((AsTryCatch) node);
            break;
        case NodeTypes.kThrow:
            generateThrow((AsThrow) node);
            break;
        default:
            {
                Assert.testAssertion(false);
                break;
            }
        }
    }

    /**
     * Scene and frame lookups come from the parent compiler; without one every lookup answers 0,
     * so frame numbers stay relative to the first frame.
     */
    private int resolveScene(String nameStr)
    {
        if (m_parent != null)
        {
            return m_parent.resolveScene(nameStr);
        }
        else
        {
            return 0;
        }
    }

    private int resolveFrame(String label)
    {
        if (m_parent != null)
        {
            return m_parent.resolveFrame(label);
        }
        return 0;
    }

    private int resolveNextScene()
    {
        if (m_parent != null)
        {
            return m_parent.resolveNextScene();
        }
        return 0;
    }

    private int resolvePrevScene()
    {
        if (m_parent != null)
        {
            return m_parent.resolvePrevScene();
        }
        return 0;
    }

    /**
     * Warnings, errors and messages are forwarded to the parent and dropped when there is none.
     */
    private void showWarning(int msg)
    {
        if (m_parent != null)
        {
            m_parent.showWarning(msg);
        }
    }

    public void reportError(AsError error)
    {
        if (m_parent != null)
        {
            m_parent.reportError(error);
        }
    }

    public void reportString(String message)
    {
        if (m_parent != null)
        {
            m_parent.reportString(message);
        }
    }
    
    /**
     * From version 7, throw pushes the value for action 42; earlier versions emit nothing, not
     * even the value.
     */
    private void generateThrow(AsThrow node) throws CodeGenException
    {
        if (m_version >= 7)
        {
            generateNode(node.getExpr());
            beginAction(42);
        }
    }
    
    /**
     * Writes a try with at most one untyped catch. Header: action 143, a flags byte, 2-byte try,
     * catch and finally sizes, then the catch target: a register byte with flag 4 when the catch
     * variable has a register, otherwise its name, or a 0 byte. Sizes and flags are patched as
     * each part is written.
     */
    private void generateTryCatch_Simple(AsTryCatch node) throws CodeGenException
    {
        AsNode catchExpr = null;
        AsNode catchBody = null;
        
        AsList catchList = node.getCatchList() instanceof AsList ? (AsList)node.getCatchList() : null;
        if (catchList != null && catchList.getNumChild() != 0)
        {
            AsCatch catchNode = catchList.getChild(0) instanceof AsCatch ? (AsCatch)catchList.getChild(0) : null;
            if (catchNode != null)
            {
                catchExpr = catchNode.getExpr();
                catchBody = catchNode.getBody();
            }
        }
        
        if (m_version >= 7)
        {
            beginAction(143);
            
            int flagsPos = getPos();
            putUByte(0);    // try block flags
            
            int trySizePos = getPos();
            putUWord(0);    // try block size
            
            int catchSizePos = getPos();
            putUWord(0);    // catch block size
            
            int finallySizePos = getPos();
            putUWord(0);    // finally block size
            
            byte flags = 0;
            
            boolean outputCatchName = false;
            if (catchSizePos != 0)
            {
                // Only a catch variable given as a plain variable writes a target; any other catch
                // expression gets the 0 byte below.
                AsVariable var = catchExpr instanceof AsVariable ? (AsVariable)catchExpr : null;
                if (var != null)
                {
                    boolean registerAllocated = false;
                    
                    AsStackFrame stackFrame = getCurrentStackFrame();
                    int regno;
                    if ((regno = lookupRegisterVariable(var)) != -1)
                    {
                        putUByte(regno);
                        flags |= 4;
                        registerAllocated = true;
                        if (stackFrame != null)
                        {
                            stackFrame.setRegisterActive(regno, true);
                        }
                    }
                    if (stackFrame != null)
                    {
                        stackFrame.addDefinedLocal(var);
                    }
                    
                    if (!registerAllocated)
                    {
                        AsString str = var.getVariable() instanceof AsString ? (AsString)var.getVariable() : null;
                        
                        putString(str.getString());
                    }
                    outputCatchName = true;
                }
            }
            if (!outputCatchName)
            {
                putUByte(0);
            }
            
            int tryStartPos = getPos();
            if (node.getTryBody() != null)
            {
                generateNode(node.getTryBody());
            }
            
            // The try part ends with a jump over the catch body, counted in the try size, so
            // finishing normally continues at the finally part.
            int jumpPos = 0;
            if (catchBody != null)
            {
                beginAction(153);
                jumpPos = insertFixUp();
            }
            
            int pos = getPos();
            int trySize = pos - tryStartPos;
            
            setPos(trySizePos);
            if (m_emitFlag)
            {
                if (trySize < 0 || trySize > 65535)
                {
                    throw createCodeGenException("A 'try' clause in the code exceeds the 64K byte limit (actual size = '" + trySize + "').", node.getTryBody());
                }
                putUWord(trySize);
            }
            setPos(pos);
            
            if (catchBody != null)
            {
                flags |= 1;
                
                int catchPos = getPos();
                generateNode(catchBody);
                
                pos = getPos();
                int catchSize = pos - catchPos;
                
                setPos(catchSizePos);
                if (m_emitFlag)
                {
                    if (catchSize < 0 || catchSize > 65535)
                    {
                        throw createCodeGenException("A 'catch' clause in the code exceeds the 64K byte limit (actual size = '" + catchSize + "').", catchBody);
                    }
                    putUWord(catchSize);
                }
                setPos(pos);
            }
            
            if (jumpPos != 0)
            {
                fixUpToHere(jumpPos, node);
            }
            
            if (node.getFinallyBody() != null)
            {
                flags |= 2;
                
                int finallyPos = getPos();
                generateNode(node.getFinallyBody());
                
                pos = getPos();
                int finallySize = pos - finallyPos;
                
                setPos(finallySizePos);
                if (m_emitFlag)
                {
                    if (finallySize < 0 || finallySize > 65535)
                    {
                        throw createCodeGenException("A 'finally' clause in the code exceeds the 64K byte limit (actual size = '" + finallySize + "').", node.getFinallyBody());
                    }
                    putUWord(finallySize);
                }
                setPos(pos);
            }
            
            pos = getPos();
            setPos(flagsPos);
            // Flags: 1 for a catch, 2 for a finally, 4 when the catch target is a register; a
            // catch into a register plus a finally gives 7.
            putUByte(flags);
            setPos(pos);
        }
    }
    
    /**
     * Chooses the layout: more than one catch, or a typed catch, uses the general form below,
     * where the exception lands in register 0 and each clause tests its type in code; anything
     * else uses generateTryCatch_Simple. Version 7 and up only.
     */
    private void generateTryCatch(AsTryCatch node) throws CodeGenException
    {
        if (m_version >= 7)
        {
            boolean useSimple = true;
            
            AsList catchList = node.getCatchList() instanceof AsList ? (AsList)node.getCatchList() : null;
            if (catchList != null)
            {
                if (catchList.getNumChild() > 1)
                {
                    useSimple = false;
                }
                else if (catchList.getNumChild() == 1)
                {
                    AsCatch catchNode = catchList.getChild(0) instanceof AsCatch ? (AsCatch)catchList.getChild(0) : null;
                    if (catchNode != null)
                    {
                        AsNode catchExpr = catchNode.getExpr();
                        if (catchExpr != null && catchExpr.getTypeID() != AsType.kNoType)
                        {
                            useSimple = false;
                        }
                    }
                }
            }

            if (useSimple)
            {
                generateTryCatch_Simple(node);
                return;
            }

            beginAction(143);
            
            int flagsPos = getPos();
            putUByte(0);    // try block flags
            
            int trySizePos = getPos();
            putUWord(0);    // try block size
            
            int catchSizePos = getPos();
            putUWord(0);    // catch block size
            
            int finallySizePos = getPos();
            putUWord(0);    // finally block size
            
            byte flags = 0;

            // the exception is caught in register 0
            putUByte(0);
            flags |= 4;
            
            int tryStartPos = getPos();
            if (node.getTryBody() != null)
            {
                generateNode(node.getTryBody());
            }
            
            int jumpPos = 0;
            if (catchList.getNumChild() != 0)
            {
                beginAction(153);
                jumpPos = insertFixUp();
            }
            
            int pos = getPos();
            int trySize = pos - tryStartPos;
            
            setPos(trySizePos);
            if (m_emitFlag)
            {
                if (trySize < 0 || trySize > 65535)
                {
                    throw createCodeGenException("A 'try' clause in the code exceeds the 64K byte limit (actual size = '" + trySize + "').", node.getTryBody());
                }
                putUWord(trySize);
            }
            setPos(pos);
            
            ArrayList afterCatchList = new ArrayList();
            if (catchList != null)
            {
                flags |= 1;
                
                int catchPos = getPos();
                
                int lastClausePos = 0;
                boolean gotUntypedCatch = false;
                
                for(int catchIndex = 0; catchIndex < catchList.getNumChild(); catchIndex++)
                {
                    AsCatch catchNode = catchList.getChild(catchIndex) instanceof AsCatch ? (AsCatch)catchList.getChild(catchIndex) : null;
                    if (catchNode != null)
                    {
                        if (lastClausePos != 0)
                        {
                            fixUpToHere(lastClausePos, node);
                            
                            beginAction(23);
                        }

                        AsNode catchExpr = catchNode.getExpr() instanceof AsVariable ? (AsVariable)catchNode.getExpr() : null;
                        AsNode catchBody = catchNode.getBody();
                        
                        if (catchExpr == null)
                        {
                            break;
                        }
                        
                        // A typed clause casts the exception with action 43 and duplicates the
                        // result; a null result branches to the next clause, which first pops the
                        // leftover copy. On a match the cast value remains as the caught value.
                        if (catchExpr.getTypeID() != AsType.kNoType)
                        {
                            String typeName = catchExpr.getTypeName();
                            
                            AsVariable typeNameNode = new AsVariable(new AsString(typeName));
                            generateNode(typeNameNode);

                            generatePushRegister(0);
                            beginAction(43);
                            beginAction(76);
                            generatePush(2, 0);
                            beginAction(73);
                            beginAction(157);
                            lastClausePos = insertFixUp();
                        }
                        else
                        {
                            gotUntypedCatch = true;

                            // An untyped clause takes the exception unchanged from register 0.
                            generatePushRegister(0);
                        }

                        AsStackFrame stackFrame = getCurrentStackFrame();

                        int regno;
                        if ((regno = lookupRegisterVariable(catchExpr)) != -1)
                        {
                            generateStoreRegister(regno);
                            beginAction(23);
                        }
                        else
                        {
                            // For a named catch variable the value is already below the name, so
                            // action 77 runs before the local definition 60.
                            generateVariableName(catchExpr, false, null);
                            beginAction(77);
                            beginAction(60);
                        }
                        
                        if (stackFrame != null)
                        {
                            stackFrame.addDefinedLocal(catchExpr);
                        }
                        
                        if (catchBody != null)
                        {
                            generateNode(catchBody);
                        }
                        
                        beginAction(153);
                        // Each clause ends with a jump past all clauses, patched after the catch
                        // size has been written.
                        afterCatchList.add(new Integer(insertFixUp()));
                    }
                }

                // With only typed clauses, an exception matching none arrives here: the leftover
                // null is popped and the exception thrown again from register 0.
                if (!gotUntypedCatch && lastClausePos != 0)
                {
                    // no clause matched: rethrow
                    fixUpToHere(lastClausePos, node);

                    beginAction(23);

                    generatePushRegister(0);
                    beginAction(42);
                }

                int afterCatchPos = getPos();
                int catchSize = afterCatchPos - catchPos;
                
                setPos(catchSizePos);
                if (m_emitFlag)
                {
                    if (catchSize < 0 || catchSize > 65535)
                    {
                        throw createCodeGenException("A 'catch' clause in the code exceeds the 64K byte limit (actual size = '" + catchSize + "').", catchList);
                    }
                    putUWord(catchSize);
                }
                setPos(afterCatchPos);

                for(int i = 0; i < afterCatchList.size(); i++)
                {
                    fixUpToHere(((Integer)afterCatchList.get(i)).intValue(), node);
                }
            }
            
            if (jumpPos != 0)
            {
                fixUpToHere(jumpPos, node);
            }
            
            if (node.getFinallyBody() != null)
            {
                flags |= 2;
                
                int finallyPos = getPos();
                generateNode(node.getFinallyBody());
                
                pos = getPos();
                int finallySize = pos - finallyPos;
                
                setPos(finallySizePos);
                if (m_emitFlag)
                {
                    if (finallySize < 0 || finallySize > 65535)
                    {
                        throw createCodeGenException("A 'finally' clause in the code exceeds the 64K byte limit (actual size = '" + finallySize + "').", node.getFinallyBody());
                    }
                    putUWord(finallySize);
                }
                setPos(pos);
            }
            
            pos = getPos();
            setPos(flagsPos);
            putUByte(flags);
            setPos(pos);
        }
    }
    
    public void setupForArchives(String packageName)
    {
        setupForArchives(packageName, false);
    }
    
    /**
     * Marks the generator for archive output by adding kCompileSerialize and recording the package
     * name and the ASI flag.
     */
    public void setupForArchives(String packageName, boolean isASI)
    {
        m_flags |= kCompileSerialize;
        m_archivePackageName = packageName;
        m_archiveIsASI = isASI;
    }
    
    /**
     * Top-level entry: optimizes the tree, writes the strict-mode action 137 when strict, builds
     * the constant pool and hoists named functions for frame actions, then generates the tree and,
     * if asked, the debug information. Returns the number of bytes written.
     */
    int generateAll(AsNode node, boolean checkDebug) throws CodeGenException
    {
        int offset = getPos();

        AsOptimizer optimizer = new AsOptimizer();
        node = optimizer.optimize(node, m_version);

        if (getStrictMode())
        {
            beginAction(137);
            putUByte(1);
        }

        boolean bFrameActions = m_actionRecorder.isFrameActions();
        if (bFrameActions && m_version >= 5)
        {
            generateConstantPool(node);
        }
        if (bFrameActions)
        {
            generateFunctions(node);
        }
        // Markers left from an earlier tree would refer to old positions, so the list starts
        // empty.
        m_markerList.clear();
        generateNode(node);
        if (checkDebug && m_debugRecorder != null)
        {
            writeDebugInfo();
        }

        return (getPos() - offset);
    }

    void setActionScriptVersion(int asVersion)
    {
        m_actionScriptVersion = asVersion;
    }
    
    private CodeGenException createCodeGenException(String message, AsNode node) {
        String fileName = node.getStream() == null ? "" :
                node.getStream().getModuleName() == null ? "" : node.getStream().getModuleName();
        int lineNum = node.getStream() == null ? 0 : node.getLineNumber();
        return new CodeGenException(message, fileName, lineNum);
    }
}
