package flex.data.messages;

import flex.data.UpdateCollectionRange;

import java.util.Arrays;
import java.util.Map;

/**
 * Changes to the membership of a fill (collection): the body is an Object[] of
 * UpdateCollectionRange.
 */
public class UpdateCollectionMessage extends DataMessage
{
    static final long serialVersionUID = 7513467227431398712L;

    private Object collectionId;
    private int updateMode;

    public UpdateCollectionMessage()
    {
        // Every new message of this class starts with operation 17.
        operation = 17;
    }

    public Object getCollectionId()
    {
        return collectionId;
    }

    public void setCollectionId(Object collectionId)
    {
        this.collectionId = collectionId;
    }

    public int getUpdateMode()
    {
        return updateMode;
    }

    public void setUpdateMode(int updateMode)
    {
        this.updateMode = updateMode;
    }

    /**
     * Records that an item was inserted (updateType 0) or removed (1) at a position. An insert
     * right after the last inserted range, or a removal at the position of the last removal
     * range, extends that range.
     */
    public void addItemIdentityChange(int updateType, int position, Map identity)
    {
        // A null body starts with no ranges; any other body must be an Object[] of ranges.
        Object[] ranges = body == null ? new Object[0] : (Object[])body;
        if (ranges.length > 0)
        {
            UpdateCollectionRange last = (UpdateCollectionRange)ranges[ranges.length - 1];
            // An insert range at position 3 with two identities covers 3 and 4, so an insert at 5
            // extends it. After a removal the later items move down, so removals at 3, 3, 3 form
            // one range.
            if (last.updateType == updateType && position == last.position + (updateType == 0 ? last.identities.length : 0))
            {
                // The identities array is copied one larger, never grown in place; a new range
                // also makes a new body array.
                Object[] ids = new Object[last.identities.length + 1];
                System.arraycopy(last.identities, 0, ids, 0, last.identities.length);
                ids[last.identities.length] = identity;
                last.identities = ids;
                return;
            }
        }
        UpdateCollectionRange range = new UpdateCollectionRange();
        range.updateType = updateType;
        range.position = position;
        range.identities = new Object[] {identity};
        Object[] newRanges = new Object[ranges.length + 1];
        System.arraycopy(ranges, 0, newRanges, 0, ranges.length);
        newRanges[ranges.length] = range;
        body = newRanges;
    }

    /**
     * True when the other message makes the same changes to the same collection.
     */
    public boolean isSameUpdate(UpdateCollectionMessage other)
    {
        Object[] mine = (Object[])body;
        Object[] theirs = (Object[])other.getBody();
        if (mine == null || theirs == null || mine.length != theirs.length)
            return mine == theirs;
        for (int i = 0; i < mine.length; i++)
        {
            UpdateCollectionRange a = (UpdateCollectionRange)mine[i];
            UpdateCollectionRange b = (UpdateCollectionRange)theirs[i];
            // Ranges are compared in order, and identities by Arrays.equals, so each identity's
            // own equals decides.
            if (a.updateType != b.updateType || a.position != b.position || !Arrays.equals(a.identities, b.identities))
                return false;
        }
        return true;
    }

    protected String toStringFields(int indentLevel)
    {
        String sep = getFieldSeparator(indentLevel);
        // An array collection id is printed by its elements rather than as an array reference.
        return sep + "collectionId = " + (collectionId instanceof Object[] ? Arrays.asList((Object[])collectionId) : collectionId)
            + sep + "updateMode = " + updateMode + super.toStringFields(indentLevel);
    }
}
