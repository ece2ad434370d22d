package macromedia.swf.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The event handlers of a placed clip.
 */
public class ClipActions
{
    /** the union of the records' event flags */
    public int allEventFlags;
    /** the ClipActionRecords */
    public List clipActionRecords = new ArrayList();
}
