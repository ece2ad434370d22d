package macromedia.asc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Special purpose dictionary which maps string ids to
 * the list of definitions (AsNodes) that correspond 
 * to those id valuse.
 *
 * The operations supported on the MultiMap are a 
 * cross between a hash map and a list.  It 
 * has a natural size (as in set operations),
 * as well as a count function for a specified 
 * id.  Because a single id can map to multiple
 * values, the value returned by the get is the first node
 * added to the map with that id.
 *
 * The second extra operation is insert, which
 * given a string id, adds a value to the 
 * list of values that name maps to.
 */
public final class MultiMap
{
    /**
     * Maps String to List
     */
    private HashMap map;
    /**
     * Total number of nodes across all keys. The number of distinct keys is map.size().
     */
    private int count;

    /**
     * 
     * Construct a new, empty map
     */
    public MultiMap()
    {
        map = new HashMap();
        count = 0;
    }

    /**
     *
     * Construct a multimap which is a shallow
     * clone of this multimap
     */
    public MultiMap(MultiMap m)
    {
        // Only the key map is copied and the lists are shared, so inserting under a key that both
        // maps hold shows up in both.
        map = new HashMap(m.map);
        count = m.count;
    }

    /**
     *
     * Return the first node with this id
     */
    public AsNode get(String name)
    {
        List list = (List)map.get(name);
        // A missing key returns null rather than throwing.
        if (list == null || list.size() == 0) {
            return null;
        }
        return (AsNode)list.get(0);
    }

    /**
     *
     * Returns the list of nodes
     * associated with this name.
     */
    public List getList(String name)
    {
        List list = (List)map.get(name);
        if (list == null || list.size() == 0) {
            return null;
        }
        // The live list is returned, so changes to it change this map.
        return list;
    }

    /**
     * inserts adds this node to the 
     * list of nodes associated with the 
     * name
     */
    public void insert(String name, AsNode node)
    {
        List list = (List)map.get(name);

        if (list == null) {
            // A new list is always followed immediately by an add, so insert never leaves an empty
            // list behind.
            list = new ArrayList(3);
            map.put(name,list);
        }

        list.add(node);
        count++;
    }

    /**
     *
     * Returns the number of nodes
     * in the map
     */
    public int size()
    {
        return count;
    }

    /**
     * Returns an iterator over the 
     * elements in this map, where
     * each element is a (key, node)
     * pair.
     */
    public Iterator entryIterator()
    {
        return new Iterator() {

            // Entries come in HashMap key order, and in insertion order within one key.
            private Iterator mapIterator = map.entrySet().iterator();
            private Object mapKey;
            private Iterator listIterator;
            private Map.Entry next;

            public boolean hasNext()
            {
                // hasNext fetches the next entry ahead of time and next() only hands it over. Each
                // next() must follow a hasNext() that returned true, or it throws
                // NoSuchElementException.
                while (next == null) {
                    while (listIterator == null || !listIterator.hasNext()) {
                        if (!mapIterator.hasNext()) {
                            return false;
                        }
                        Map.Entry me = (Map.Entry)mapIterator.next();
                        this.mapKey = me.getKey();
                        this.listIterator = ((List)me.getValue()).iterator();
                    }
                    final Object key = this.mapKey;
                    final Object value = this.listIterator.next();
                    // Entries are read-only pairs of key and node.
                    this.next = new Map.Entry() {
                        public Object getKey() { return key; }
                        public Object getValue() { return value; }
                        public Object setValue(Object value) {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
                return true;
            }

            public Object next()
            {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                Object e = next;
                next = null;
                return e;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Return the total instances
     * of nodes that have this key
     * as an ID.
     * 
     */
    public int count(String key)
    {
        List l = (List)map.get(key);
        if (l == null) {
            return 0;
        } 
        else {
            return l.size();
        }
    }

    /**
     *
     * Return the nth version of the
     * node with idx 
     */
    public AsNode getAt(String key, int n)
    {
        List l = (List)map.get(key);
        // A negative n is not checked here and makes List.get throw.
        if (l == null || n >= l.size()) {
            return null;
        } else {
            return (AsNode)l.get(n);
        }
    }

    /**
     * remove removes all nodes with this key
     * from the multi map, and returns the first
     * of them if the key was present.
     */
    public AsNode remove(String key)
    {
        List l = (List)map.remove(key);
        if (l == null) {
            return null;
        } else {
            count -= l.size();
            // Returns the first node of the removed list.
            return (AsNode)l.get(0);
        }
    }

    /**
     *
     * Replaces the indexth instance that is associated
     * with the name, with the given node.
     * 
     * If name is associated with n nodes, then idx must
     * be in [0, n-1].
     */
    public AsNode replace(String name, int idx, AsNode replacement)
    {
        List l = (List)map.get(name);
        AsNode old = null;

        // An idx outside the list throws IndexOutOfBoundsException before anything is replaced.
        if (l != null) {
            old = (AsNode)l.get(idx);
            l.set(idx, replacement);
        } 
        else {
            // When name has no list, idx is ignored, the node is appended and null is returned.
            this.insert(name, replacement);
        }

        return old;
    }

    public String toString()
    {
        return "MultiMap[ map = " + map + " ]";
    }

    /**
     * Removes all of the node/id pairs from the map.
     * The map will be empty after this call returns.
     */
    public void clear()
    {
        map.clear();
        count = 0;
    }
}
