/*
 * Holds one server-side sequence: its id, what defines it (fill parameters or an associated item
 * index), per-client subscription counts and the ordered item identities. Subscriber state is
 * guarded by synchronizing on the subscribers map. The identity list has a separate read-write
 * lock: the copying getters take the read lock themselves, while the mutators and lookups take
 * none and rely on the caller. A caller that changes identities takes
 * acquireWriteLockForItemIdentities first and pairs it with the matching release.
 */
package flex.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An ordered list of item identities the server tracks for its subscribers: the result of a
 * fill (fill parameters), the items of an association (associated item index), or a single
 * managed item. Subscribers are counted; the item identities are guarded by a read-write lock.
 */
public class Sequence
{
    private int sequenceId;
    private Object[] fillParameters;
    private AssociatedItemIndex associatedItemIndex;
    /**
     * Maps client id to ClientSubscription; insertion order is kept, so the subscriber copies list
     * clients in the order they first subscribed.
     */
    private final Map subscribers = new LinkedHashMap();
    private final BagList itemIdentities = new BagList();
    /**
     * Guards only itemIdentities; the subscribers map uses its own monitor.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Separates "never set" from a set false; only setAutoRefresh turns it on.
     */
    private boolean autoRefreshKnown;
    private boolean autoRefresh;

    public int getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public Object[] getFillParameters()
    {
        return fillParameters;
    }

    public void setFillParameters(Object[] fillParameters)
    {
        this.fillParameters = fillParameters;
    }

    public AssociatedItemIndex getAssociatedItemIndex()
    {
        return associatedItemIndex;
    }

    public void setAssociatedItemIndex(AssociatedItemIndex associatedItemIndex)
    {
        this.associatedItemIndex = associatedItemIndex;
    }

    /**
     * Counts one more subscription of the client; true when the client was not subscribed.
     */
    public boolean addSubscriber(Object clientId)
    {
        synchronized (subscribers)
        {
            ClientSubscription sub = (ClientSubscription)subscribers.get(clientId);
            if (sub == null)
            {
                sub = new ClientSubscription();
                subscribers.put(clientId, sub);
            }
            // The post-increment tests the old count, so only the first call for a client returns
            // true. For example, two adds leave refcnt 2 and return true, then false.
            return sub.refcnt++ == 0;
        }
    }

    /**
     * Counts one subscription of the client less; true when that was its last one.
     */
    public boolean removeSubscriber(Object clientId)
    {
        synchronized (subscribers)
        {
            ClientSubscription sub = (ClientSubscription)subscribers.get(clientId);
            // An unknown client is a no-op that returns false.
            if (sub == null)
                return false;
            // With refcnt 2, the first remove leaves 1 and returns false; the second reaches 0,
            // drops the entry and returns true.
            if (--sub.refcnt > 0)
                return false;
            subscribers.remove(clientId);
            return true;
        }
    }

    /**
     * Drops all subscriptions of the client.
     */
    public void removeAllSubscriberReferences(Object clientId)
    {
        synchronized (subscribers)
        {
            // The refcount is ignored; the entry goes no matter how many times the client
            // subscribed.
            subscribers.remove(clientId);
        }
    }

    public int getNumSubscribers()
    {
        synchronized (subscribers)
        {
            return subscribers.size();
        }
    }

    /**
     * A copy of the subscriber ids.
     */
    public Set getSubscriberIds()
    {
        synchronized (subscribers)
        {
            // The copy is taken under the monitor so callers can iterate it without holding the
            // lock.
            return new LinkedHashSet(subscribers.keySet());
        }
    }

    /**
     * A copy of the subscriptions: entries of client id and ClientSubscription.
     */
    public Set getSubscriberEntries()
    {
        synchronized (subscribers)
        {
            // Entries come from a fresh map copy, but the ClientSubscription values are the same
            // objects, so later changes to them show through.
            return new LinkedHashMap(subscribers).entrySet();
        }
    }

    public void setNestedLazySubscription(Object clientId, boolean nested)
    {
        synchronized (subscribers)
        {
            ClientSubscription sub = (ClientSubscription)subscribers.get(clientId);
            // Has no effect for a client that is not subscribed, so it only works after
            // addSubscriber.
            if (sub != null)
                sub.nestedLazySubscription = nested;
        }
    }

    public boolean isNestedLazySubscriber(Object clientId)
    {
        synchronized (subscribers)
        {
            ClientSubscription sub = (ClientSubscription)subscribers.get(clientId);
            return sub != null && sub.nestedLazySubscription;
        }
    }

    public boolean hasNestedLazySubscribers()
    {
        synchronized (subscribers)
        {
            for (Iterator it = subscribers.values().iterator(); it.hasNext();)
            {
                if (((ClientSubscription)it.next()).nestedLazySubscription)
                    return true;
            }
            return false;
        }
    }

    /**
     * The live list of item identities; callers hold the lock.
     */
    public BagList getInternalItemIdentities()
    {
        // Returns the list itself, without copying or locking.
        return itemIdentities;
    }

    /**
     * A copy of the item identities.
     */
    public List getItemIdentities()
    {
        acquireReadLockForItemIdentities();
        try
        {
            // Copying under the read lock gives a snapshot that stays stable after the lock is
            // released.
            return new ArrayList(itemIdentities);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    /**
     * A copy of the item identities that can't be changed.
     */
    public List getItemIdentitiesFrozenCopy()
    {
        acquireReadLockForItemIdentities();
        try
        {
            return itemIdentities.getUnmodifiableCopy();
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }

    /**
     * Appends the identity; returns its position.
     */
    public int addItemIdentity(ItemIdentity identity)
    {
        // No lock is taken here; the caller holds the write lock. The position is the index just
        // appended; with 3 entries before the add, it returns 3.
        itemIdentities.add(identity);
        return itemIdentities.size() - 1;
    }

    public void addItemIdentity(int position, ItemIdentity identity)
    {
        itemIdentities.add(position, identity);
    }

    public void removeItemIdentity(ItemIdentity identity)
    {
        // Removes the first identity equal under ItemIdentity.equals, so a Long 5 value matches a
        // stored Integer 5.
        itemIdentities.remove(identity);
    }

    public void removeItemIdentityAt(int position)
    {
        // The int parameter selects ArrayList.remove(int), which removes by position, not by
        // value.
        itemIdentities.remove(position);
    }

    public boolean containsItem(ItemIdentity identity)
    {
        // Like indexOf and getSequenceSize, this reads without locking.
        return itemIdentities.contains(identity);
    }

    public int indexOf(ItemIdentity identity)
    {
        return itemIdentities.indexOf(identity);
    }

    public int getSequenceSize()
    {
        return itemIdentities.size();
    }

    public void acquireReadLockForItemIdentities()
    {
        lock.readLock().lock();
    }

    public void releaseReadLockForItemIdentities()
    {
        lock.readLock().unlock();
    }

    public void acquireWriteLockForItemIdentities()
    {
        lock.writeLock().lock();
    }

    public void releaseWriteLockForItemIdentities()
    {
        lock.writeLock().unlock();
    }

    public boolean getAutoRefreshKnown()
    {
        return autoRefreshKnown;
    }

    public boolean getAutoRefresh()
    {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh)
    {
        this.autoRefresh = autoRefresh;
        // Once set, autoRefreshKnown stays true; nothing clears it.
        autoRefreshKnown = true;
    }

    public String toString()
    {
        // The subscriber ids are copied under the subscribers monitor; the size is read without
        // the identity lock.
        return "Sequence " + sequenceId
            + (fillParameters != null ? " fill=" + Arrays.asList(fillParameters) : "")
            + (associatedItemIndex != null ? " association=" + associatedItemIndex : "")
            + " size=" + itemIdentities.size() + " subscribers=" + getSubscriberIds();
    }
}
