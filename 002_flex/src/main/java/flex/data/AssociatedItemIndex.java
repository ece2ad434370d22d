/*
 * Keys an association sequence by the destination, the owning item's identity and the property
 * name. The relation, lazy and cacheReferencedItems values ride along as plain data: equality and
 * hashing ignore them, so two keys that differ only in those values find the same map entry.
 */
package flex.data;

/**
 * The key of an association sequence: the items that one property of one item refers to.
 */
public class AssociatedItemIndex
{
    private final DataDestination destination;
    private final ItemIdentity identity;
    private final String property;
    private final int relation;
    private final boolean lazy;
    private final boolean cacheReferencedItems;

    public AssociatedItemIndex(DataDestination destination, ItemIdentity identity, String property, int relation,
            boolean lazy, boolean cacheReferencedItems)
    {
        this.destination = destination;
        this.identity = identity;
        this.property = property;
        this.relation = relation;
        this.lazy = lazy;
        this.cacheReferencedItems = cacheReferencedItems;
    }

    public boolean getLazy()
    {
        return lazy;
    }

    public boolean getCacheReferencedItems()
    {
        return cacheReferencedItems;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AssociatedItemIndex))
            return false;
        AssociatedItemIndex other = (AssociatedItemIndex)o;
        // The destination is compared by reference, so keys built from two distinct
        // DataDestination objects never match. Property and identity must be non-null, since both
        // are dereferenced here and in hashCode.
        return other.destination == destination && other.property.equals(property) && other.identity.equals(identity);
    }

    public int hashCode()
    {
        // Leaving out the destination keeps this consistent with equals. ItemIdentity hashes
        // numbers by their double value, so Integer 5 and Long 5 identities land together.
        return identity.hashCode() ^ property.hashCode();
    }

    public String toString()
    {
        return destination.getId() + identity + "." + property + " (relation " + relation + ")";
    }
}
