package flex.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A map whose key and value iterators visit the entries in a new random order each time, so code
 * that wrongly relies on an order shows it. Used in place of sorted maps when assertions are on.
 */
public class RandomMap extends HashMap
{
    /**
     * entrySet is not overridden and keeps HashMap's order.
     */
    public Set keySet()
    {
        // A view over the live key set, so size and iteration follow later changes to the map.
        final Set keys = super.keySet();
        return new AbstractSet()
        {
            public Iterator iterator()
            {
                // Each iterator copies and shuffles all keys, which costs O(n) before the first
                // next. Its remove removes the mapping.
                return RandomSet.shuffled(keys, keys.iterator());
            }

            public int size()
            {
                return keys.size();
            }
        };
    }

    public Collection values()
    {
        final Collection values = super.values();
        return new AbstractCollection()
        {
            public Iterator iterator()
            {
                return RandomSet.shuffled(values, values.iterator());
            }

            public int size()
            {
                return values.size();
            }
        };
    }
}
