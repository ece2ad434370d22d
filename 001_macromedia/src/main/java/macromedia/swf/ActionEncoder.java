/*
 * Turns an ActionList into SWF action bytes through an SwfEncoder, and adds an End byte after a
 * top-level list. An action with a code below 0x80 takes one byte. From 0x80 up, each record gets
 * a UI16 length, which is filled in once its payload is written. Pseudo-actions with codes 256 to
 * 258 write nothing: a label notes a byte position and an action count, and line and register
 * records go to the DebugEncoder. Branch offsets, skip counts and block sizes are queued as fixups
 * and patched after the list ends, while function bodies are encoded by recursion into the same
 * buffer.
 */
package macromedia.swf;

import java.util.ArrayList;
import java.util.HashMap;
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
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;
import macromedia.swf.types.ActionList;

/**
 * Encodes an ActionList, the inverse of ActionDecoder: labels become branch
 * offsets, adjacent Pushes share one record, and line and register records
 * go to the debug encoder, if any, with the offsets of the actions that
 * follow them.
 */
public class ActionEncoder
{
    private SwfEncoder out;
    private DebugEncoder debug;
    /** added to buffer positions to give the offsets in the debug records */
    int base;
    /**
     * Count of action records written so far, where a run of merged Pushes counts once; it is
     * never reset, so it keeps growing through nested function bodies and later encode calls.
     */
    private int records;

    public ActionEncoder(SwfEncoder out, DebugEncoder debug)
    {
        this.out = out;
        this.debug = debug;
    }

    /**
     * Writes the actions followed by an End action.
     */
    public void encode(ActionList list)
    {
        encode(list, true);
    }

    /**
     * end is false for a function body, which gets no End action of its own.
     */
    private void encode(ActionList list, boolean end)
    {
        // Maps each label to {byte position, record count} at the point where it sits, which is
        // where the next real action starts; target() reads it when patching.
        Map labels = new HashMap();
        // Each fixup is {target label, patch position, start, kind}; start is an Integer position
        // or count, or a label, and kind null means a UI8 skip count in actions, TRUE a signed
        // UI16 byte offset, FALSE an unsigned UI16 size.
        List fixups = new ArrayList();
        int n = list.size();
        for (int i = 0; i < n; i++)
        {
            Action a = list.getAction(i);
            int code = a.code;
            if (code == 256)
            {
                labels.put(a, new int[] {out.getPos(), records});
                continue;
            }
            if (code == 257 || code == 258)
            {
                // The offset passed on is base plus the position of the next real action, so the
                // debug record points at the action that follows it.
                if (debug != null && code == 257)
                    debug.offset(base + out.getPos(), (LineRecord) a);
                else if (debug != null)
                    debug.registers(base + out.getPos(), (RegisterRecord) a);
                continue;
            }
            // Counted before the payload, so the count a skip fixup starts from already includes
            // the WaitForFrame itself.
            records++;
            out.writeUI8(code);
            // Codes below 0x80 have no length field and no payload.
            if (code < 0x80)
                continue;
            // The length is written as 0 here and patched at the bottom of the loop with the
            // number of bytes after the length field.
            int lengthAt = out.getPos();
            out.writeUI16(0);
            switch (code)
            {
            case 0x81:
                out.writeUI16(((GotoFrame) a).frame);
                break;
            case 0x83:
                out.writeString(((GetURL) a).url);
                out.writeString(((GetURL) a).target);
                break;
            case 0x87:
                out.writeUI8(((StoreRegister) a).register);
                break;
            case 0x88:
            {
                String[] pool = ((ConstantPool) a).pool;
                out.writeUI16(pool.length);
                for (int j = 0; j < pool.length; j++)
                    out.writeString(pool[j]);
                break;
            }
            case 0x89:
                out.writeUI8(((StrictMode) a).mode);
                break;
            case 0x8A:
            case 0x8D:
            {
                WaitForFrame w = (WaitForFrame) a;
                if (code == 0x8A)
                    out.writeUI16(w.frame);
                // The skip is the target's record count minus the count after this action; a count
                // of 5 here and a label at count 8 gives 3.
                fixups.add(new Object[] {w.skipTarget, new Integer(out.getPos()), new Integer(records), null});
                out.writeUI8(0);
                break;
            }
            case 0x8B:
                out.writeString(((SetTarget) a).targetName);
                break;
            case 0x8C:
                out.writeString(((GotoLabel) a).label);
                break;
            case 0x8E:
            case 0x9B:
            {
                DefineFunction f = (DefineFunction) a;
                out.writeString(f.name);
                out.writeUI16(f.params.length);
                if (code == 0x8E)
                {
                    out.writeUI8(f.regCount);
                    out.writeUI16(f.flags);
                    for (int j = 0; j < f.params.length; j++)
                    {
                        out.writeUI8(f.paramReg[j]);
                        out.writeString(f.params[j]);
                    }
                }
                else
                {
                    for (int j = 0; j < f.params.length; j++)
                        out.writeString(f.params[j]);
                }
                // Only the header, up to and including this code-size field, belongs to the
                // record, so the length is patched now. The continue below skips the patch at the
                // bottom of the loop, which would otherwise count the body too.
                int sizeAt = out.getPos();
                out.writeUI16(0);
                out.writeUI16At(lengthAt, out.getPos() - lengthAt - 2);
                int start = out.getPos();
                // The body gets its own label map and fixups, so its branches reach only labels
                // inside it, and it ends with no End byte; its size is the number of bytes it
                // took.
                encode(f.actionList, false);
                out.writeUI16At(sizeAt, out.getPos() - start);
                continue;
            }
            case 0x8F:
            {
                Try t = (Try) a;
                out.writeUI8(t.flags);
                int sizesAt = out.getPos();
                out.writeUI16(0);
                out.writeUI16(0);
                out.writeUI16(0);
                // Flag bit value 4 selects a register byte for the caught value in place of a
                // variable name.
                if ((t.flags & 4) != 0)
                    out.writeUI8(t.catchReg);
                else
                    out.writeString(t.catchName);
                Integer at = new Integer(sizesAt);
                Integer from = new Integer(out.getPos());
                // The try size runs from the end of this record to endTry, the catch size from
                // endTry to endCatch, and the finally size from endCatch to endFinally; a null
                // label stands for the end of the list.
                fixups.add(new Object[] {t.endTry, at, from, Boolean.FALSE});
                fixups.add(new Object[] {t.endCatch, new Integer(sizesAt + 2), t.endTry, Boolean.FALSE});
                fixups.add(new Object[] {t.endFinally, new Integer(sizesAt + 4), t.endCatch, Boolean.FALSE});
                break;
            }
            case 0x94:
                // The block size counts bytes from just after this UI16 up to endWith.
                fixups.add(new Object[] {((With) a).endWith, new Integer(out.getPos()), new Integer(out.getPos() + 2), Boolean.FALSE});
                out.writeUI16(0);
                break;
            case 0x96:
                writeValue(((Push) a).value);
                // Following Pushes are folded into this record while its size, counted from the
                // length field, stays under 0xff00. A label or debug record between two Pushes
                // stops the merge, and folded Pushes add nothing to the record count.
                while (i + 1 < n && list.getAction(i + 1).code == 0x96 && out.getPos() - lengthAt < 0xff00)
                    writeValue(((Push) list.getAction(++i)).value);
                break;
            case 0x99:
            case 0x9D:
                // The offset is signed and counts from the end of this field, the start of the
                // next action; a label 10 bytes before that point gives -10.
                fixups.add(new Object[] {((Branch) a).target, new Integer(out.getPos()), new Integer(out.getPos() + 2), Boolean.TRUE});
                out.writeUI16(0);
                break;
            case 0x9A:
                out.writeUI8(((GetURL2) a).method);
                break;
            case 0x9F:
            {
                GotoFrame2 g = (GotoFrame2) a;
                // Bit value 2 flags that a scene bias follows; a negative sceneBias means there is
                // none.
                out.writeUI8((g.sceneBias >= 0 ? 2 : 0) | g.playFlag);
                if (g.sceneBias >= 0)
                    out.writeUI16(g.sceneBias);
                break;
            }
            }
            out.writeUI16At(lengthAt, out.getPos() - lengthAt - 2);
        }
        // Taken before the End byte, so a null target resolves to the End action, or to the end of
        // the body inside a function.
        int[] endPos = {out.getPos(), records};
        if (end)
            out.writeUI8(0);

        for (int i = 0; i < fixups.size(); i++)
        {
            Object[] f = (Object[]) fixups.get(i);
            int[] target = target(labels, f[0], endPos);
            int at = ((Integer) f[1]).intValue();
            if (f[3] == null)
            {
                // a skip count, in actions
                int skip = target[1] - ((Integer) f[2]).intValue();
                out.setPos(at);
                out.writeUI8(skip);
            }
            else
            {
                // A start that is not an Integer is a label, or null for the end, and resolves to
                // its byte position, as with Try's catch and finally sizes.
                int from = f[2] instanceof Integer ? ((Integer) f[2]).intValue() : target(labels, f[2], endPos)[0];
                int d = target[0] - from;
                // A branch must fit a signed 16-bit value and a size an unsigned one; otherwise
                // encoding stops with IllegalStateException.
                if (f[3] == Boolean.TRUE ? d < -0x8000 || d > 0x7fff : d < 0 || d > 0xffff)
                    throw new IllegalStateException("branch offset out of range: " + d);
                out.setPos(at);
                out.writeUI16(d);
            }
            // After each patch the position goes back to out.size().
            out.setPos(out.size());
        }
    }

    /**
     * Gives a label's {position, record count}; null gives endPos, and a label not placed in this
     * same list throws.
     */
    private static int[] target(Map labels, Object label, int[] endPos)
    {
        int[] pos = (int[]) labels.get(label);
        if (pos == null)
        {
            if (label == null)
                return endPos;
            throw new IllegalStateException("label not in the action list");
        }
        return pos;
    }

    private void writeValue(Object value)
    {
        // The type byte from Push.getTypeCode chooses the payload, and a type not handled below
        // writes only the type byte. Types 8 and 9 both carry a Short, written as one byte or two.
        int type = Push.getTypeCode(value);
        out.writeUI8(type);
        switch (type)
        {
        case 0:
            out.writeString((String) value);
            break;
        case 1:
            out.writeFloat(((Float) value).floatValue());
            break;
        case 4:
            out.writeUI8(((Byte) value).intValue());
            break;
        case 5:
            out.writeUI8(((Boolean) value).booleanValue() ? 1 : 0);
            break;
        case 6:
            out.writeDouble(((Double) value).doubleValue());
            break;
        case 7:
            out.writeUI32(((Integer) value).intValue());
            break;
        case 8:
            out.writeUI8(((Short) value).intValue());
            break;
        case 9:
            out.writeUI16(((Short) value).intValue());
            break;
        }
    }
}
