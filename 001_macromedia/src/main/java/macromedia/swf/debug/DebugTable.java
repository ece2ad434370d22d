/*
 * Keeps the line and register records a debug file reports, each in a map keyed by byte offset, so
 * they can be found from an action's offset. Header, UUID, module and breakpoint events are
 * ignored, and errors are printed to standard error.
 */
package macromedia.swf.debug;

import java.util.HashMap;
import java.util.Map;

import macromedia.swf.DebugHandler;
import macromedia.swf.types.FlashUUID;

/**
 * Collects debug records by offset, for the action decoder to put into
 * action lists.
 */
public class DebugTable implements DebugHandler
{
    private Map lines = new HashMap();
    private Map registers = new HashMap();

    public void header(int version)
    {
    }

    public void uuid(FlashUUID uuid)
    {
    }

    public void module(DebugModule dm)
    {
    }

    public void offset(int offset, LineRecord lr)
    {
        // A later record for the same offset replaces the earlier one.
        lines.put(new Integer(offset), lr);
    }

    public void breakpoint(int offset)
    {
    }

    public void registers(int offset, RegisterRecord rr)
    {
        registers.put(new Integer(offset), rr);
    }

    public void error(String message)
    {
        System.err.println(message);
    }

    public LineRecord getLine(int offset)
    {
        // Returns null unless a record was reported at exactly this offset.
        return (LineRecord) lines.get(new Integer(offset));
    }

    public RegisterRecord getRegisters(int offset)
    {
        return (RegisterRecord) registers.get(new Integer(offset));
    }
}
