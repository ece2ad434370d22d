package flex.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The item identities of a sequence, in order.
 */
public class BagList extends ArrayList
{
    static final long serialVersionUID = 2462838375101624562L;

    /**
     * A copy that can't be changed.
     */
    public List getUnmodifiableCopy()
    {
        // Copied first, so later changes to this list don't show through the returned view.
        return Collections.unmodifiableList(new ArrayList(this));
    }
}
