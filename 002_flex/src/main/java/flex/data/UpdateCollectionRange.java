package flex.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Items inserted into (updateType 0) or removed from (1) a collection at a position. An
 * identity is a Map, or the message id of an item created in the same batch.
 */
public class UpdateCollectionRange implements Serializable
{
    static final long serialVersionUID = -4337186738716124652L;

    public int updateType;
    public int position;
    public Object[] identities;

    public String toString()
    {
        // Any updateType other than 0 prints as a delete, and null identities print as "null".
        return (updateType == 0 ? "insert at " : "delete at ") + position + " " + (identities == null ? null : Arrays.asList(identities));
    }
}
