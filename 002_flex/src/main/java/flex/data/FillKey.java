/*
 * Keys a fill by destination name and collection id. Subclasses change how ids compare by
 * overriding the two collectionId hooks, as FillArrayKey does for parameter arrays.
 */
package flex.data;

/**
 * The key of a collection (fill) of a destination.
 */
class FillKey
{
    String dest;
    Object collectionId;

    FillKey(String dest, Object collectionId)
    {
        this.dest = dest;
        this.collectionId = collectionId;
    }

    public boolean equals(Object o)
    {
        // The exact-class test keeps equals symmetric: a FillKey never equals a FillArrayKey
        // holding the same values.
        if (!(o instanceof FillKey) || o.getClass() != getClass())
            return false;
        FillKey other = (FillKey)o;
        return dest.equals(other.dest) && (collectionId == null ? other.collectionId == null : collectionIdEquals(other.collectionId));
    }

    public int hashCode()
    {
        return dest.hashCode() ^ collectionIdHashCode();
    }

    boolean collectionIdEquals(Object otherId)
    {
        // Reached only with a non-null collectionId.
        return collectionId.equals(otherId);
    }

    int collectionIdHashCode()
    {
        return collectionId == null ? 0 : collectionId.hashCode();
    }
}
