package macromedia.util;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Map from int keys to objects. Iterates in ascending key order over <code>Map.Entry</code>s
 * whose keys are <code>Integer</code>s; the iterator's <code>remove</code> removes the entry.
 */
public class IntMap
{
    private final TreeMap map = new TreeMap();

    public IntMap()
    {
    }

    /**
     * The capacity is only a hint.
     */
    public IntMap(int capacity)
    {
    }

    public Object put(int key, Object value)
    {
        return map.put(new Integer(key), value);
    }

    public Object get(int key)
    {
        return map.get(new Integer(key));
    }

    public boolean contains(int key)
    {
        return map.containsKey(new Integer(key));
    }

    public Object remove(int key)
    {
        return map.remove(new Integer(key));
    }

    public int size()
    {
        return map.size();
    }

    public Iterator iterator()
    {
        return map.entrySet().iterator();
    }
}
