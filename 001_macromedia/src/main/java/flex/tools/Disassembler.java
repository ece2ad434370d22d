/*
 * Turns action lists into readable text. Each ActionHandler callback below passes its action to
 * print, which writes the indent, the offset when enabled, the name from actionNames and an
 * argument string chosen by the action code. Branches, labels, try, with and wait actions share
 * labels, so a jump and its target are printed with the same L-number. A ConstantPool callback
 * replaces cpool, which later Push values use to show pooled strings. Function bodies are printed
 * by a fresh Disassembler that takes out, cpool, showOffset and a deeper indent, but numbers its
 * labels from L1 again.
 */
package flex.tools;

import java.io.PrintWriter;
import java.util.IdentityHashMap;
import java.util.Map;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;
import macromedia.swf.actions.Branch;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.GetURL;
import macromedia.swf.actions.GetURL2;
import macromedia.swf.actions.GotoFrame;
import macromedia.swf.actions.GotoFrame2;
import macromedia.swf.actions.GotoLabel;
import macromedia.swf.actions.Label;
import macromedia.swf.actions.Push;
import macromedia.swf.actions.SetTarget;
import macromedia.swf.actions.StoreRegister;
import macromedia.swf.actions.StrictMode;
import macromedia.swf.actions.Try;
import macromedia.swf.actions.WaitForFrame;
import macromedia.swf.actions.With;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;

/**
 * Prints actions, one line each: the offset when shown, the action name and
 * its arguments. Every line goes through print, which starts it with start;
 * function bodies follow their function, indented.
 */
public class Disassembler extends ActionHandler
{
    /**
     * Action names by code, pseudo-actions included.
     */
    public static final String[] actionNames = new String[259];

    /**
     * Fills the name table once, when the class loads.
     */
    static
    {
        // Every code first gets a hex fallback, so a code without a name prints as "0x16" rather
        // than null; the named assignments below then overwrite their slots.
        for (int i = 0; i < actionNames.length; i++)
            actionNames[i] = "0x" + Integer.toHexString(i);
        actionNames[0x00] = "End";
        actionNames[0x04] = "NextFrame";
        actionNames[0x05] = "PrevFrame";
        actionNames[0x06] = "Play";
        actionNames[0x07] = "Stop";
        actionNames[0x08] = "ToggleQuality";
        actionNames[0x09] = "StopSounds";
        actionNames[0x0A] = "Add";
        actionNames[0x0B] = "Subtract";
        actionNames[0x0C] = "Multiply";
        actionNames[0x0D] = "Divide";
        actionNames[0x0E] = "Equals";
        actionNames[0x0F] = "Less";
        actionNames[0x10] = "And";
        actionNames[0x11] = "Or";
        actionNames[0x12] = "Not";
        actionNames[0x13] = "StringEquals";
        actionNames[0x14] = "StringLength";
        actionNames[0x15] = "StringExtract";
        actionNames[0x17] = "Pop";
        actionNames[0x18] = "ToInteger";
        actionNames[0x1C] = "GetVariable";
        actionNames[0x1D] = "SetVariable";
        actionNames[0x20] = "SetTarget2";
        actionNames[0x21] = "StringAdd";
        actionNames[0x22] = "GetProperty";
        actionNames[0x23] = "SetProperty";
        actionNames[0x24] = "CloneSprite";
        actionNames[0x25] = "RemoveSprite";
        actionNames[0x26] = "Trace";
        actionNames[0x27] = "StartDrag";
        actionNames[0x28] = "EndDrag";
        actionNames[0x29] = "StringLess";
        actionNames[0x2A] = "Throw";
        actionNames[0x2B] = "CastOp";
        actionNames[0x2C] = "ImplementsOp";
        actionNames[0x30] = "RandomNumber";
        actionNames[0x31] = "MBStringLength";
        actionNames[0x32] = "CharToAscii";
        actionNames[0x33] = "AsciiToChar";
        actionNames[0x34] = "GetTime";
        actionNames[0x35] = "MBStringExtract";
        actionNames[0x36] = "MBCharToAscii";
        actionNames[0x37] = "MBAsciiToChar";
        actionNames[0x3A] = "Delete";
        actionNames[0x3B] = "Delete2";
        actionNames[0x3C] = "DefineLocal";
        actionNames[0x3D] = "CallFunction";
        actionNames[0x3E] = "Return";
        actionNames[0x3F] = "Modulo";
        actionNames[0x40] = "NewObject";
        actionNames[0x41] = "DefineLocal2";
        actionNames[0x42] = "InitArray";
        actionNames[0x43] = "InitObject";
        actionNames[0x44] = "TypeOf";
        actionNames[0x45] = "TargetPath";
        actionNames[0x46] = "Enumerate";
        actionNames[0x47] = "Add2";
        actionNames[0x48] = "Less2";
        actionNames[0x49] = "Equals2";
        actionNames[0x4A] = "ToNumber";
        actionNames[0x4B] = "ToString";
        actionNames[0x4C] = "PushDuplicate";
        actionNames[0x4D] = "StackSwap";
        actionNames[0x4E] = "GetMember";
        actionNames[0x4F] = "SetMember";
        actionNames[0x50] = "Increment";
        actionNames[0x51] = "Decrement";
        actionNames[0x52] = "CallMethod";
        actionNames[0x53] = "NewMethod";
        actionNames[0x54] = "InstanceOf";
        actionNames[0x55] = "Enumerate2";
        actionNames[0x60] = "BitAnd";
        actionNames[0x61] = "BitOr";
        actionNames[0x62] = "BitXor";
        actionNames[0x63] = "BitLShift";
        actionNames[0x64] = "BitRShift";
        actionNames[0x65] = "BitURShift";
        actionNames[0x66] = "StrictEquals";
        actionNames[0x67] = "Greater";
        actionNames[0x68] = "StringGreater";
        actionNames[0x69] = "Extends";
        actionNames[0x81] = "GotoFrame";
        actionNames[0x83] = "GetURL";
        actionNames[0x87] = "StoreRegister";
        actionNames[0x88] = "ConstantPool";
        actionNames[0x89] = "StrictMode";
        actionNames[0x8A] = "WaitForFrame";
        actionNames[0x8B] = "SetTarget";
        actionNames[0x8C] = "GotoLabel";
        actionNames[0x8D] = "WaitForFrame2";
        actionNames[0x8E] = "DefineFunction2";
        actionNames[0x8F] = "Try";
        actionNames[0x94] = "With";
        actionNames[0x96] = "Push";
        actionNames[0x99] = "Jump";
        actionNames[0x9A] = "GetURL2";
        actionNames[0x9B] = "DefineFunction";
        actionNames[0x9D] = "If";
        actionNames[0x9E] = "Call";
        actionNames[0x9F] = "GotoFrame2";
        // Codes 256 to 258 are past the one-byte range, so these pseudo-actions cannot collide
        // with any real action code.
        actionNames[256] = "Label";
        actionNames[257] = "LineRecord";
        actionNames[258] = "RegisterRecord";
    }

    protected PrintWriter out;
    protected boolean showOffset;
    /**
     * The prefix for every line this instance writes; nested bodies extend it by four spaces.
     */
    protected String indent;
    /** the offset of the action being printed */
    protected int offset;
    /** the constant pool in effect */
    protected ConstantPool cpool;
    /**
     * Keyed by identity, so two Label objects that compare equal still get separate numbers.
     */
    private Map labels;

    /**
     * @param indent the indent, in steps of two spaces
     */
    public Disassembler(PrintWriter out, boolean showOffset, int indent)
    {
        this.out = out;
        this.showOffset = showOffset;
        // Each indent step adds two spaces, so an indent of 3 gives a six-space prefix.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < indent; i++)
            b.append("  ");
        this.indent = b.toString();
        labels = new IdentityHashMap();
    }

    /**
     * Used for nested bodies and by callers that already hold a constant pool; showOffset keeps
     * its default of false unless the caller sets it afterwards.
     */
    public Disassembler(PrintWriter out, ConstantPool cpool, String indent)
    {
        this.out = out;
        this.cpool = cpool;
        this.indent = indent;
        labels = new IdentityHashMap();
    }

    /**
     * The stored offset is what start prints for the next action, so it must be set before that
     * action's callback runs.
     */
    public void setActionOffset(int offset, Action a)
    {
        this.offset = offset;
    }

    protected void indent()
    {
        out.print(indent);
    }

    /**
     * Starts the line of an action: indent, offset and name.
     */
    public void start(Action action)
    {
        indent();
        if (showOffset)
            out.print(offset + ": ");
        // The action code indexes the name table directly, so it must lie between 0 and 258.
        out.print(actionNames[action.code]);
    }

    /**
     * Prints the whole line of an action.
     */
    public void print(Action action)
    {
        start(action);
        out.println(arguments(action));
    }

    /**
     * Builds the text after the name, starting with a space when there is any; codes not listed
     * here have no arguments and give an empty string.
     */
    private String arguments(Action a)
    {
        switch (a.code)
        {
        case 0x81:
            return " " + ((GotoFrame) a).frame;
        case 0x83:
            return " " + quote(((GetURL) a).url) + " " + quote(((GetURL) a).target);
        case 0x87:
            return " r:" + ((StoreRegister) a).register;
        case 0x88:
        {
            StringBuffer b = new StringBuffer();
            String[] pool = ((ConstantPool) a).pool;
            for (int i = 0; i < pool.length; i++)
                b.append(i == 0 ? " " : ", ").append(quote(pool[i]));
            return b.toString();
        }
        case 0x89:
            return " " + ((StrictMode) a).mode;
        case 0x8A:
        case 0x8D:
            // Both wait codes share the skip label, and only 0x8A prints a frame number first, so
            // 0x8D shows just the label.
            return (a.code == 0x8A ? " " + ((WaitForFrame) a).frame : "") + " " + labelName(((WaitForFrame) a).skipTarget);
        case 0x8B:
            return " " + quote(((SetTarget) a).targetName);
        case 0x8C:
            return " " + quote(((GotoLabel) a).label);
        case 0x8E:
        case 0x9B:
        {
            DefineFunction f = (DefineFunction) a;
            StringBuffer b = new StringBuffer(" " + f.name + "(");
            for (int i = 0; i < f.params.length; i++)
            {
                b.append(i == 0 ? "" : ", ").append(f.params[i]);
                // For 0x8E, a parameter with a register number other than 0 is followed by "r:n";
                // 0x9B prints names alone and omits flags and register count.
                if (a.code == 0x8E && f.paramReg[i] != 0)
                    b.append(" r:").append(f.paramReg[i]);
            }
            b.append(")");
            if (a.code == 0x8E)
                b.append(" flags=0x").append(Integer.toHexString(f.flags)).append(" registers=").append(f.regCount);
            return b.toString();
        }
        case 0x8F:
        {
            Try t = (Try) a;
            // Bit 4 of the flags chooses between the catch register and the catch name; the three
            // labels follow in the order try end, catch end, finally end.
            return " " + ((t.flags & 4) != 0 ? "r:" + t.catchReg : t.catchName) + " flags=" + t.flags
                    + " " + labelName(t.endTry) + " " + labelName(t.endCatch) + " " + labelName(t.endFinally);
        }
        case 0x94:
            return " " + labelName(((With) a).endWith);
        case 0x96:
            return " " + value(((Push) a).value);
        case 0x99:
        case 0x9D:
            return " " + labelName(((Branch) a).target);
        case 0x9A:
            return " " + ((GetURL2) a).method;
        case 0x9F:
        {
            GotoFrame2 g = (GotoFrame2) a;
            // The bias is shown only when it is zero or more, so a negative sceneBias prints just
            // the play flag.
            return " play=" + g.playFlag + (g.sceneBias >= 0 ? " bias=" + g.sceneBias : "");
        }
        case 256:
            return " " + labelName((Label) a) + ":";
        case 257:
        {
            LineRecord lr = (LineRecord) a;
            // A record without a module prints "?" before the line number, as in "?:12".
            return " " + (lr.module != null ? lr.module.name : "?") + ":" + lr.lineno;
        }
        case 258:
        {
            RegisterRecord rr = (RegisterRecord) a;
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < rr.registerNumbers.length; i++)
                b.append(" r:").append(rr.registerNumbers[i]).append("=").append(rr.variableNames[i]);
            return b.toString();
        }
        default:
            return "";
        }
    }

    /**
     * Names a label by the order in which this instance first meets it, whether as a target or as
     * the label itself, so a forward jump fixes the number before the label is printed.
     */
    private String labelName(Label l)
    {
        Integer n = (Integer) labels.get(l);
        if (n == null)
        {
            // The next number is the map size plus one, so numbering runs L1, L2, L3 without gaps.
            n = new Integer(labels.size() + 1);
            labels.put(l, n);
        }
        return "L" + n;
    }

    private String value(Object v)
    {
        // The type code picks the form: 0 a quoted string, 4 a register from a byte, 8 and 9 a
        // constant-pool index from a short; anything else prints through String.valueOf.
        switch (Push.getTypeCode(v))
        {
        case 0:
            return quote((String) v);
        case 4:
            // Masking keeps the register unsigned, so a byte of -1 prints as r:255.
            return "r:" + (((Byte) v).intValue() & 0xff);
        case 8:
        case 9:
        {
            // Masking keeps the index unsigned, so a short of -1 becomes index 65535.
            int i = ((Short) v).intValue() & 0xffff;
            // Without a pool, or with an index past its end, the raw index prints as "cpool[7]"
            // instead of a string.
            return cpool != null && i < cpool.pool.length ? quote(cpool.pool[i]) : "cpool[" + i + "]";
        }
        default:
            return String.valueOf(v);
        }
    }

    private static String quote(String s)
    {
        return s == null ? "null" : "'" + s + "'";
    }

    public void action(Action action)
    {
        print(action);
    }

    public void push(Push action)
    {
        print(action);
    }

    public void gotoFrame(GotoFrame action)
    {
        print(action);
    }

    public void getURL(GetURL action)
    {
        print(action);
    }

    public void storeRegister(StoreRegister action)
    {
        print(action);
    }

    public void constantPool(ConstantPool action)
    {
        // The pool is saved before printing, so every later Push in this list resolves against it
        // until another ConstantPool replaces it.
        cpool = action;
        print(action);
    }

    public void strictMode(StrictMode action)
    {
        print(action);
    }

    public void waitForFrame(WaitForFrame action)
    {
        print(action);
    }

    public void setTarget(SetTarget action)
    {
        print(action);
    }

    public void gotoLabel(GotoLabel action)
    {
        print(action);
    }

    public void waitForFrame2(WaitForFrame action)
    {
        print(action);
    }

    public void defineFunction(DefineFunction action)
    {
        print(action);
        printBody(action);
    }

    public void defineFunction2(DefineFunction action)
    {
        print(action);
        printBody(action);
    }

    private void printBody(DefineFunction action)
    {
        // The body printer starts with this instance's current pool, while a pool defined inside
        // the body updates only the body printer, not this one.
        Disassembler d = new Disassembler(out, cpool, indent + "    ");
        // Copied by hand because the constructor used here leaves showOffset false.
        d.showOffset = showOffset;
        action.actionList.visitAll(d);
    }

    public void tryAction(Try action)
    {
        print(action);
    }

    public void with(With action)
    {
        print(action);
    }

    public void jump(Branch action)
    {
        printBranch(action);
    }

    public void ifAction(Branch action)
    {
        printBranch(action);
    }

    /**
     * Both jump and if pass through here, so a subclass that overrides this one method changes how
     * both are printed.
     */
    protected void printBranch(Branch action)
    {
        print(action);
    }

    public void getURL2(GetURL2 action)
    {
        print(action);
    }

    public void gotoFrame2(GotoFrame2 action)
    {
        print(action);
    }

    public void label(Label label)
    {
        print(label);
    }

    public void lineRecord(LineRecord action)
    {
        print(action);
    }

    public void registerRecord(RegisterRecord action)
    {
        print(action);
    }
}
