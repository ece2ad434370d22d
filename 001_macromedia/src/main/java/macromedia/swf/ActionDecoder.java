/*
 * Reads SWF action records from a SwfDecoder into an ActionList in which byte offsets are replaced
 * by shared Label objects. decodeTo reads records up to an end offset, collecting each record's
 * decoded actions and the labels its targets need, and it recurses for function bodies. After the
 * loop it resolves frame-wait skip counts to labels. It then emits each record's label, line
 * record and register record ahead of its actions. A label left unmatched makes decoding fail, so
 * every target must be the start of a record or the end of the list. The records list and the
 * decoder position are shared across nested calls.
 */
package macromedia.swf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import macromedia.swf.debug.DebugTable;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;
import macromedia.swf.types.ActionList;

/**
 * Decodes action records into an ActionList. Branch offsets become Labels
 * in the list, each Push record becomes one Push per value, function bodies
 * become lists of their own, and the records of a DebugTable become
 * LineRecords and RegisterRecords before the actions at their offsets.
 */
public class ActionDecoder
{
    private SwfDecoder in;
    private DebugTable debug;
    /**
     * When false, actions are appended with offset -1 instead of their byte offset.
     */
    boolean keepOffsets = true;
    /** the offset of every action record read, in order, for skip counts */
    private List records = new ArrayList();

    public ActionDecoder(SwfDecoder in)
    {
        this(in, null);
    }

    public ActionDecoder(SwfDecoder in, DebugTable debug)
    {
        this.in = in;
        this.debug = debug;
    }

    /**
     * Decodes length bytes of actions, up to and including an End action.
     */
    public ActionList decode(int length) throws IOException
    {
        // The end is absolute, so decoding starts at the decoder's current offset.
        return decodeTo(in.getOffset() + length);
    }

    private ActionList decodeTo(int end) throws IOException
    {
        List offsets = new ArrayList();
        List actions = new ArrayList();
        Map labels = new HashMap();
        List waits = new ArrayList();
        // Where the list ends for labels and skip targets: the End action's offset if one is met,
        // otherwise the end given.
        int endOffset = end;
        boolean ended = false;

        while (in.getOffset() < end)
        {
            int pos = in.getOffset();
            int code = in.readUI8();
            if (code == 0)
            {
                // Anything after an End action within the range is skipped, and no record is kept
                // for the End itself.
                endOffset = pos;
                ended = true;
                in.setOffset(end);
                break;
            }
            // Codes of 0x80 and up carry a 16-bit length, and next is the offset just after the
            // record. The offset is taken before the length is read, hence the extra 2: a record
            // at 100 with length 5 gives next 108.
            int next = in.getOffset() + (code >= 0x80 ? in.readUI16() + 2 : 0);
            records.add(new Integer(pos));
            offsets.add(new Integer(pos));
            List values = new ArrayList();
            actions.add(values);

            switch (code)
            {
            case 0x81:
            {
                GotoFrame a = new GotoFrame();
                a.frame = in.readUI16();
                values.add(a);
                break;
            }
            case 0x83:
            {
                GetURL a = new GetURL();
                a.url = in.readString();
                a.target = in.readString();
                values.add(a);
                break;
            }
            case 0x87:
            {
                StoreRegister a = new StoreRegister();
                a.register = in.readUI8();
                values.add(a);
                break;
            }
            case 0x88:
            {
                ConstantPool a = new ConstantPool();
                a.pool = new String[in.readUI16()];
                for (int i = 0; i < a.pool.length; i++)
                    a.pool[i] = in.readString();
                values.add(a);
                break;
            }
            case 0x89:
            {
                StrictMode a = new StrictMode();
                a.mode = in.readUI8();
                values.add(a);
                break;
            }
            case 0x8A:
            case 0x8D:
            {
                WaitForFrame a = new WaitForFrame(code);
                if (code == 0x8A)
                    a.frame = in.readUI16();
                // waits holds pairs: the action, then the index of the record its skip lands on.
                waits.add(a);
                // records.size() already counts this record, so a record at index 4 with a skip
                // count of 2 targets index 7.
                waits.add(new Integer(records.size() + in.readUI8()));
                values.add(a);
                break;
            }
            case 0x8B:
            {
                SetTarget a = new SetTarget();
                a.targetName = in.readString();
                values.add(a);
                break;
            }
            case 0x8C:
            {
                GotoLabel a = new GotoLabel();
                a.label = in.readString();
                values.add(a);
                break;
            }
            case 0x8E:
            case 0x9B:
            {
                DefineFunction a = new DefineFunction(code);
                a.name = in.readString();
                int n = in.readUI16();
                a.params = new String[n];
                if (code == 0x8E)
                {
                    a.paramReg = new int[n];
                    a.regCount = in.readUI8();
                    a.flags = in.readUI16();
                    for (int i = 0; i < n; i++)
                    {
                        a.paramReg[i] = in.readUI8();
                        a.params[i] = in.readString();
                    }
                }
                else
                {
                    for (int i = 0; i < n; i++)
                        a.params[i] = in.readString();
                }
                int codeSize = in.readUI16();
                // The function body follows the record, so it is decoded as a nested list and next
                // is moved past it, letting the outer loop resume after the body.
                in.setOffset(next);
                a.actionList = decodeTo(next + codeSize);
                next = next + codeSize;
                values.add(a);
                break;
            }
            case 0x8F:
            {
                Try a = new Try();
                a.flags = in.readUI8();
                int trySize = in.readUI16();
                int catchSize = in.readUI16();
                int finallySize = in.readUI16();
                // Flag bit 4 means the caught value goes to a register; otherwise it is bound to a
                // name.
                if ((a.flags & 4) != 0)
                    a.catchReg = in.readUI8();
                else
                    a.catchName = in.readString();
                // Block ends are counted from the end of the Try record, each following the one
                // before.
                a.endTry = label(labels, next + trySize);
                a.endCatch = label(labels, next + trySize + catchSize);
                a.endFinally = label(labels, next + trySize + catchSize + finallySize);
                values.add(a);
                break;
            }
            case 0x94:
            {
                With a = new With();
                // The With block size counts from the end of the record.
                a.endWith = label(labels, next + in.readUI16());
                values.add(a);
                break;
            }
            case 0x96:
                // One push record may hold several values, and each becomes its own Push.
                while (in.getOffset() < next)
                    values.add(new Push(readValue()));
                break;
            case 0x99:
            case 0x9D:
            {
                Branch a = new Branch(code);
                // Branch offsets are signed and count from the end of the record, so -10 after a
                // record ending at 60 targets 50.
                a.target = label(labels, next + in.readSI16());
                values.add(a);
                break;
            }
            case 0x9A:
            {
                GetURL2 a = new GetURL2();
                a.method = in.readUI8();
                values.add(a);
                break;
            }
            case 0x9F:
            {
                GotoFrame2 a = new GotoFrame2();
                // Bit 1 of the flags selects play, and bit 2 says a scene bias follows.
                int flags = in.readUI8();
                a.playFlag = flags & 1;
                if ((flags & 2) != 0)
                    a.sceneBias = in.readUI16();
                values.add(a);
                break;
            }
            default:
                // Any other code is kept as a bare Action, and any payload it has is passed over
                // by the seek below.
                values.add(new Action(code));
            }
            // Seeking to next after every record keeps the stream aligned even when a case read
            // less than the declared length.
            in.setOffset(next);
        }

        for (int i = 0; i < waits.size(); i += 2)
        {
            // A skip that runs past the last record read targets the end of the list.
            int n = ((Integer) waits.get(i + 1)).intValue();
            ((WaitForFrame) waits.get(i)).skipTarget = label(labels, n < records.size() ? ((Integer) records.get(n)).intValue() : endOffset);
        }

        ActionList list = new ActionList();
        for (int i = 0; i < offsets.size(); i++)
        {
            int pos = ((Integer) offsets.get(i)).intValue();
            // Pseudo-actions come before the actions at the same offset, so a branch lands on the
            // label and the debug records come ahead of the code.
            addPseudoActions(list, labels, pos, true);
            for (Iterator j = ((List) actions.get(i)).iterator(); j.hasNext();)
                list.append((Action) j.next(), keepOffsets ? pos : -1);
        }
        // A label at the end offset is emitted after all actions. Debug records there are added
        // only when an End action was read.
        addPseudoActions(list, labels, endOffset, ended);
        // Each emitted label was removed from the map, so any label left here points inside a
        // record or outside the range.
        if (!labels.isEmpty())
            throw new IOException("branch target " + labels.keySet().iterator().next() + " is not the start of an action");
        return list;
    }

    private static Label label(Map labels, int offset)
    {
        // Targets at the same offset share one Label, so several branches to it resolve to a
        // single list entry.
        Integer key = new Integer(offset);
        Label l = (Label) labels.get(key);
        if (l == null)
        {
            l = new Label();
            labels.put(key, l);
        }
        return l;
    }

    /**
     * Adds the label, line record and register record of an offset, in that
     * order.
     */
    private void addPseudoActions(ActionList list, Map labels, int pos, boolean withDebug)
    {
        int offset = keepOffsets ? pos : -1;
        // Removing the label marks it as placed, and the check after emission relies on this.
        Label l = (Label) labels.remove(new Integer(pos));
        if (l != null)
            list.append(l, offset);
        if (debug != null && withDebug)
        {
            LineRecord lr = debug.getLine(pos);
            if (lr != null)
                list.append(lr, offset);
            RegisterRecord rr = debug.getRegisters(pos);
            if (rr != null)
                list.append(rr, offset);
        }
    }

    /**
     * Push value types are 0 string, 1 float, 2 null, 3 undefined, 4 register number, 5 boolean, 6
     * double, 7 integer, and 8 and 9 constant-pool indices of one and two bytes. An unknown type
     * ends decoding with an IOException.
     */
    private Object readValue() throws IOException
    {
        int type = in.readUI8();
        switch (type)
        {
        case 0:
            return in.readString();
        case 1:
            return new Float(in.readFloat());
        case 2:
            return null;
        case 3:
            return Push.UNDEFINED;
        case 4:
            return new Byte((byte) in.readUI8());
        case 5:
            return in.readUI8() != 0 ? Boolean.TRUE : Boolean.FALSE;
        case 6:
            return new Double(in.readDouble());
        case 7:
            return new Integer(in.readSI32());
        case 8:
            return new Short((short) in.readUI8());
        case 9:
            return new Short((short) in.readUI16());
        default:
            throw new IOException("unknown push type " + type);
        }
    }
}
