package macromedia.swf.types;

/**
 * Actions run on the events in eventFlags; keyCode is set for the key press
 * event (0x20000).
 */
public class ClipActionRecord
{
    /**
     * Several events can share one record by setting several bits.
     */
    public int eventFlags;
    public int keyCode;
    public ActionList actionList;
}
