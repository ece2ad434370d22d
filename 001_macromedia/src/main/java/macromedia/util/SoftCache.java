/*
 * Caches values computed by fetch behind soft references, so the garbage collector may drop
 * entries under memory pressure. A miss calls fetch outside the lock and stores the result. Null
 * results are stored as a marker object so they stay cached. Each entry records its own hit count
 * and fetch time; whenever an entry is replaced or removed, those figures are subtracted from the
 * cache-wide hits, misses and missPenalty counters.
 */
package macromedia.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Hashtable using <code>SoftReference</code>s for values.
 * Provides a <code>report()</code> method to see cache statistics.
 */
public abstract class SoftCache extends AbstractCache
{
    /**
     * Marker stored for a null value, since a SoftReference holding null reads like a cleared one.
     */
    private static final class Null
    {
    }

    private static final class ValueRef extends SoftReference
    {
        final Object key;
        int hits;
        /**
         * Milliseconds fetch took for this entry, or -1 for entries stored by put.
         */
        final int penalty;

        ValueRef(Object key, Object value, ReferenceQueue refq, int penalty)
        {
            super(value, refq);
            this.key = key;
            this.penalty = penalty;
        }
    }

    private final HashMap map;
    private final ReferenceQueue refq = new ReferenceQueue();

    /**
     * Calls <code>SoftCache(100)</code>.
     */
    public SoftCache()
    {
        this(100);
    }

    /**
     * size is only the map's initial capacity; setSize does not change it.
     */
    public SoftCache(int size)
    {
        map = new HashMap(size);
    }

    /**
     * Combines <code>Hashtable.get</code> with <code>fetch</code> call on miss.
     * Automatically caches value. Permits null values.
     */
    public Object get(Object key)
    {
        synchronized (this)
        {
            ValueRef ref = (ValueRef) map.get(key);
            Object value;

            // A missing entry and a cleared reference both count as a miss.
            if (ref != null && (value = ref.get()) != null)
            {
                ++hits;
                ++ref.hits;
                return (value instanceof Null) ? null : value;
            }

            ++misses;
            reap();  // purge cleared values each time there's a miss
        }

        long before = System.currentTimeMillis();
        // Fetching happens outside the lock so a slow fetch doesn't block other lookups; two
        // threads missing on the same key may both fetch, and the later put wins.
        Object value = fetch(key);
        int penalty = (int) (System.currentTimeMillis() - before);
        missPenalty += penalty;

        synchronized (this)
        {
            ValueRef ref = (ValueRef)
                    map.put(key, new ValueRef(key, (value == null) ? new Null() : value, refq, penalty));

            rmStats(ref);
        }
        return value;
    }

    /**
     * Removes an element from the cache.
     */
    public void remove(Object key)
    {
        synchronized (this)
        {
            ValueRef ref = (ValueRef) map.remove(key);
            rmStats(ref);
        }
    }

    /**
     * Uncached call to <code>put</code>.
     */
    public final void put(Object key, Object value)
    {
        synchronized (this)
        {
            ValueRef ref = (ValueRef)
                    map.put(key, new ValueRef(key, (value == null) ? new Null() : value, refq, -1));

            rmStats(ref);
        }
    }

    /**
     * Ignored
     */
    public void setSize(int size)
    {
    }

    private void reap()
    {
        ValueRef ref;

        // References cleared by the collector arrive on the queue; each one's map entry is removed
        // and its stats undone.
        if ((ref = (ValueRef) refq.poll()) != null)
        {
            report();

            do
            {
                ref = (ValueRef) map.remove(ref.key);
                rmStats(ref);
            }
            while ((ref = (ValueRef) refq.poll()) != null);
        }
    }

    private void rmStats(ValueRef ref)
    {
        if (ref != null)
        {
            hits -= ref.hits;
            --misses;
            if (ref.penalty != -1)
                missPenalty -= ref.penalty;
        }
    }

    /**
     * Clears the cache.
     */
    public synchronized void clear()
    {
        map.clear();

        // Draining the queue keeps reap from later removing entries re-added under the same keys.
        while (refq.poll() != null)
            ;
    }
}
