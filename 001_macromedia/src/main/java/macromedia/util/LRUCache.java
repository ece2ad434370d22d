package macromedia.util;

import java.util.HashMap;

/**
 * A map that keeps at most <code>maxSize</code> entries, dropping the least recently used ones.
 * <code>get</code> creates a missing value through <code>fetch</code>. The map itself holds
 * each value wrapped in an <code>LRUListEntry</code> (as its entry set shows); <code>get</code>,
 * <code>put</code> and <code>remove</code> take and return the values themselves.
 */
public abstract class LRUCache extends HashMap
{
    /**
     * A value in the recency list.
     */
    protected static class LRUListEntry
    {
        private final Object key;
        private Object value;
        private LRUListEntry prev;
        private LRUListEntry next;

        LRUListEntry(Object key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public Object getValue()
        {
            return value;
        }
    }

    private final int maxSize;
    private final int purgeSize;
    /**
     * Most recently used first; <code>tail</code> is the next to be purged.
     */
    private LRUListEntry head;
    private LRUListEntry tail;

    /**
     * @param purgeSize how many of the least recently used entries go at once when the cache is
     *                  over <code>maxSize</code>
     */
    public LRUCache(int initialSize, int maxSize, int purgeSize)
    {
        super(initialSize);
        this.maxSize = maxSize;
        this.purgeSize = Math.max(purgeSize, 1);
    }

    /**
     * Creates the value of a key that is not cached.
     */
    protected abstract Object fetch(Object key);

    /**
     * Called for each entry dropped because the cache was full.
     */
    protected void handleLRUElementPurged(Object key, Object value)
    {
    }

    public synchronized Object get(Object key)
    {
        LRUListEntry entry = (LRUListEntry) super.get(key);
        if (entry != null)
        {
            unlink(entry);
            link(entry);
            return entry.value;
        }
        Object value = fetch(key);
        put(key, value);
        return value;
    }

    public synchronized Object put(Object key, Object value)
    {
        LRUListEntry entry = new LRUListEntry(key, value);
        LRUListEntry old = (LRUListEntry) super.put(key, entry);
        if (old != null)
            unlink(old);
        link(entry);
        if (size() > maxSize)
        {
            for (int i = 0; i < purgeSize && tail != null; i++)
            {
                LRUListEntry purged = tail;
                unlink(purged);
                super.remove(purged.key);
                handleLRUElementPurged(purged.key, purged.value);
            }
        }
        return (old != null) ? old.value : null;
    }

    public synchronized Object remove(Object key)
    {
        LRUListEntry entry = (LRUListEntry) super.remove(key);
        if (entry == null)
            return null;
        unlink(entry);
        return entry.value;
    }

    public synchronized void clear()
    {
        super.clear();
        head = tail = null;
    }

    private void link(LRUListEntry entry)
    {
        entry.prev = null;
        entry.next = head;
        if (head != null)
            head.prev = entry;
        head = entry;
        if (tail == null)
            tail = entry;
    }

    private void unlink(LRUListEntry entry)
    {
        if (entry.prev != null)
            entry.prev.next = entry.next;
        else
            head = entry.next;
        if (entry.next != null)
            entry.next.prev = entry.prev;
        else
            tail = entry.prev;
        entry.prev = entry.next = null;
    }
}
