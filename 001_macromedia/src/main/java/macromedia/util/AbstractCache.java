package macromedia.util;

/**
 * A cache that creates missing values through <code>fetch</code> and counts its hits, misses and
 * the time spent fetching.
 */
public abstract class AbstractCache
{
    protected int hits;
    protected int misses;
    /**
     * Milliseconds spent in <code>fetch</code>.
     */
    protected long missPenalty;

    /**
     * Returns the cached value, fetching and caching it on a miss.
     */
    public abstract Object get(Object key);

    /**
     * Creates the value of a key that is not cached.
     */
    protected abstract Object fetch(Object key);

    /**
     * Traces the statistics.
     */
    public void report()
    {
        Trace.trace(getClass().getName() + ": hits " + hits + ", misses " + misses
                    + ", miss penalty " + missPenalty + "ms");
    }
}
