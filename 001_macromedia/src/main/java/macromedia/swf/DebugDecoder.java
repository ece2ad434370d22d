/*
 * Parses debug records, each a SI32 code followed by its fields, from an SWD stream or a byte
 * array, and passes each one to a DebugHandler callback. Modules are kept by id across calls, so
 * line records in tag data given later through setTagData still find modules read earlier. Reading
 * stops at the end of the data or at the first unknown record code, because records carry no
 * length to skip by.
 */
package macromedia.swf;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;
import macromedia.swf.types.FlashUUID;

/**
 * Reads an SWD file, or the headerless debug records a compiler writes, and
 * hands each record to a DebugHandler.
 */
public class DebugDecoder implements DebugTags
{
    private InputStream in;
    private byte[] data;
    /**
     * Module id mapped to the first DebugModule read with that id.
     */
    private Map modules = new HashMap();

    public DebugDecoder(InputStream swd)
    {
        this.in = swd;
    }

    public DebugDecoder(byte[] debugTags)
    {
        this.data = debugTags;
    }

    /**
     * Swaps in other debug records for readTags; modules read before stay
     * known by id.
     */
    public void setTagData(byte[] debugTags)
    {
        this.data = debugTags;
    }

    /**
     * Reads an SWD file: "FWD", a version byte, then the records.
     */
    public void readSwd(DebugHandler h) throws IOException
    {
        // Version 6 makes readString decode text as UTF-8.
        SwfDecoder d = in != null ? new SwfDecoder(in, 6) : new SwfDecoder(data, 6);
        // Asks for four bytes so the version byte after the three-letter signature is present too;
        // the checks stop at the first letter that differs.
        if (d.available() < 4 || d.readUI8() != 'F' || d.readUI8() != 'W' || d.readUI8() != 'D')
        {
            h.error("not an SWD file");
            return;
        }
        h.header(d.readUI8());
        readRecords(d, h);
    }

    /**
     * Reads debug records without a header.
     */
    public void readTags(DebugHandler h)
    {
        try
        {
            // Errors from truncated data go to the handler rather than to the caller, and records
            // handled before the error stay handled.
            readRecords(new SwfDecoder(data, 6), h);
        }
        catch (IOException e)
        {
            h.error(e.getMessage());
        }
    }

    private void readRecords(SwfDecoder d, DebugHandler h) throws IOException
    {
        while (d.available() > 0)
        {
            int tag = d.readSI32();
            switch (tag)
            {
            case kDebugScript:
            {
                DebugModule dm = new DebugModule();
                dm.id = d.readSI32();
                dm.bitmap = d.readSI32();
                dm.name = d.readString();
                dm.text = d.readString();
                // a module repeated in later records stays the one first read, so all its line
                // records share it
                if (modules.containsKey(new Integer(dm.id)))
                    break;
                modules.put(new Integer(dm.id), dm);
                h.module(dm);
                break;
            }
            case kDebugOffset:
            {
                int id = d.readSI32();
                int lineno = d.readSI32();
                int offset = d.readSI32();
                DebugModule dm = (DebugModule) modules.get(new Integer(id));
                LineRecord lr = new LineRecord(lineno, dm);
                // An unknown module still yields a LineRecord with a null module, which is passed
                // on after the error.
                if (dm != null)
                    dm.addOffset(lr, offset);
                else
                    h.error("line record for unknown module " + id);
                h.offset(offset, lr);
                break;
            }
            case kDebugBreakpoint:
                h.breakpoint(d.readSI32());
                break;
            case kDebugID:
                h.uuid(new FlashUUID(d.readBytes(16)));
                break;
            case kDebugRegisters:
            {
                int offset = d.readSI32();
                // The count is one byte, so a record holds at most 255 registers.
                int n = d.readUI8();
                int[] regs = new int[n];
                String[] names = new String[n];
                for (int i = 0; i < n; i++)
                {
                    regs[i] = d.readUI8();
                    names[i] = d.readString();
                }
                h.registers(offset, new RegisterRecord(regs, names));
                break;
            }
            default:
                h.error("unknown debug record " + tag);
                // Return rather than break: with no record length there is no way to find the next
                // record.
                return;
            }
        }
    }
}
