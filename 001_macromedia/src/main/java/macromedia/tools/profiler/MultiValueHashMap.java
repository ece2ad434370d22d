package macromedia.tools.profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map that keeps, for each key, the list of all values put under it.
 */
public class MultiValueHashMap extends HashMap
{
    /**
     * Adds the value to the key's list; <code>get(key)</code> returns that list.
     */
    public Object put(Object key, Object value)
    {
        List l = (List) get(key);
        if (l == null)
        {
            l = new ArrayList();
            super.put(key, l);
        }
        l.add(value);
        return l;
    }
}
