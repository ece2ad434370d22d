/*
 * Gathers line and register records with their action offsets as ActionEncoder meets them, then
 * writes them out as an SWD file. writeTo lays out the FWD header and version, an optional UUID
 * record, one script record per module, and then the records in the order they came in. Modules
 * are renumbered from 1 in output order, so their own ids are not written.
 */
package macromedia.swf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;
import macromedia.swf.types.FlashUUID;

/**
 * Collects the debug records met while encoding actions, and writes them as
 * an SWD file.
 */
public class DebugEncoder implements DebugTags
{
    FlashUUID uuid;
    String mainDebugScript;
    private List modules = new ArrayList();
    /**
     * Used as an identity set: a module object is listed once however many line records name it,
     * but two distinct equal modules are both listed.
     */
    private Map moduleIds = new IdentityHashMap();
    /** offsets (Integer) and records, in pairs */
    private List records = new ArrayList();

    void offset(int offset, LineRecord lr)
    {
        if (lr.module != null && !moduleIds.containsKey(lr.module))
        {
            modules.add(lr.module);
            moduleIds.put(lr.module, lr.module);
        }
        records.add(new Integer(offset));
        records.add(lr);
    }

    void registers(int offset, RegisterRecord rr)
    {
        records.add(new Integer(offset));
        records.add(rr);
    }

    /**
     * Twice the number of records, as each record takes two list entries.
     */
    int size()
    {
        return records.size();
    }

    void writeTo(OutputStream out, int version) throws IOException
    {
        SwfEncoder e = new SwfEncoder(6);
        e.write('F');
        e.write('W');
        e.write('D');
        e.write(version);
        if (uuid != null)
        {
            e.writeUI32(kDebugID);
            e.writeBytes(uuid.bytes);
        }
        // the main script, if named, comes first
        List ordered = new ArrayList(modules);
        // Each match is moved to the front in turn, so with several matches the last one ends up
        // first.
        for (int i = 0; i < ordered.size(); i++)
        {
            if (((DebugModule) ordered.get(i)).name.equals(mainDebugScript))
                ordered.add(0, ordered.remove(i));
        }
        Map ids = new IdentityHashMap();
        for (int i = 0; i < ordered.size(); i++)
        {
            DebugModule dm = (DebugModule) ordered.get(i);
            ids.put(dm, new Integer(i + 1));
            e.writeUI32(kDebugScript);
            e.writeUI32(i + 1);
            e.writeUI32(dm.bitmap);
            e.writeString(dm.name);
            e.writeString(dm.text != null ? dm.text : "");
        }
        for (int i = 0; i < records.size(); i += 2)
        {
            int offset = ((Integer) records.get(i)).intValue();
            Object r = records.get(i + 1);
            if (r instanceof LineRecord)
            {
                LineRecord lr = (LineRecord) r;
                e.writeUI32(kDebugOffset);
                // A line record with no module is written with id 0.
                e.writeUI32(lr.module != null ? ((Integer) ids.get(lr.module)).intValue() : 0);
                e.writeUI32(lr.lineno);
                e.writeUI32(offset);
            }
            else
            {
                RegisterRecord rr = (RegisterRecord) r;
                e.writeUI32(kDebugRegisters);
                e.writeUI32(offset);
                e.writeUI8(rr.registerNumbers.length);
                for (int j = 0; j < rr.registerNumbers.length; j++)
                {
                    e.writeUI8(rr.registerNumbers[j]);
                    e.writeString(rr.variableNames[j]);
                }
            }
        }
        // Only the first size() bytes of the backing array are valid.
        out.write(e.getByteArray(), 0, e.size());
    }
}
