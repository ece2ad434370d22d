package macromedia.swf;

/**
 * Record codes of SWD files.
 */
public interface DebugTags
{
    int kDebugScript = 0;
    int kDebugOffset = 1;
    int kDebugBreakpoint = 2;
    int kDebugID = 3;
    /**
     * Code 4 is not listed; the decoder stops reading at one.
     */
    int kDebugRegisters = 5;
}
