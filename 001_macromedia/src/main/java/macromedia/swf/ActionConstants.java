package macromedia.swf;

/**
 * Action codes of the SWF file format that the compiler's code names.
 */
public interface ActionConstants
{
    /**
     * Pop has no payload; Push, being at least 0x80, has a length.
     */
    int actionPop = 0x17;
    int actionPush = 0x96;
}
