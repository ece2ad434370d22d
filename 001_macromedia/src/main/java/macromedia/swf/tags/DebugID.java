/*
 * Carries a single FlashUUID, set at construction. Visiting passes the tag to the handler's
 * debugID method.
 */
package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.FlashUUID;

/**
 * Ties a movie to its SWD file.
 */
public class DebugID extends Tag
{
    public FlashUUID uuid;

    public DebugID(FlashUUID uuid)
    {
        super(TagValues.stagDebugID);
        this.uuid = uuid;
    }

    public void visit(TagHandler h)
    {
        h.debugID(this);
    }
}
