package macromedia.swf;

import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;
import macromedia.swf.types.FlashUUID;

/**
 * Receives the records of an SWD file or of a compiler's debug data.
 */
public interface DebugHandler
{
    /**
     * The SWD header's version.
     */
    void header(int version);

    void uuid(FlashUUID uuid);

    void module(DebugModule dm);

    /**
     * offset is the byte offset of the action the line starts at.
     */
    void offset(int offset, LineRecord lr);

    void breakpoint(int offset);

    void registers(int offset, RegisterRecord rr);

    /**
     * Reading goes on after an unknown-module error, but stops after an unknown record.
     */
    void error(String message);
}
