package flex.messaging.io;

import java.util.HashMap;
import java.util.List;

/**
 * Says which properties of an object are sent: the excluded property names, and for a
 * property name the descriptor of the object it holds.
 */
public class SerializationDescriptor extends HashMap
{
    static final long serialVersionUID = 1035262425356345216L;

    /**
     * Null means nothing is excluded. Names are matched with equals, so case matters.
     */
    private List excludes;

    public List getExcludes()
    {
        return excludes;
    }

    public void setExcludes(List excludes)
    {
        this.excludes = excludes;
    }
}
