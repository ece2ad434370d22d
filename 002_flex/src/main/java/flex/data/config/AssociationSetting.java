/*
 * Holds one association of a data destination, fixed at construction. The relation name is turned
 * into an index into RELATION_NAMES, and getRelation, getRelationString, isMulti and toString all
 * read from that index.
 */
package flex.data.config;

/**
 * One association of a data destination ("metadata/one-to-many" and the like): the property
 * that holds the associated item(s) and the destination they belong to.
 */
public class AssociationSetting
{
    /**
     * Each value is the position of its name in RELATION_NAMES.
     */
    private static final int ONE_TO_ONE = 0;
    private static final int ONE_TO_MANY = 1;
    private static final int MANY_TO_MANY = 2;
    private static final int MANY_TO_ONE = 3;

    private static final String[] RELATION_NAMES = {"one-to-one", "one-to-many", "many-to-many", "many-to-one"};

    private final int relation;
    private final String property;
    private final String destination;
    private final boolean lazy;
    private final boolean sequenced;
    private final boolean readOnly;
    private final boolean cacheReferencedItems;

    public AssociationSetting(String relationType, String property, String destination, boolean lazy,
            boolean sequenced, boolean readOnly, boolean cacheReferencedItems)
    {
        int r = 0;
        // The loop stops at the last index, so any name that matches none of the first three,
        // including null, unknown or differently cased names, becomes many-to-one. For example,
        // "one-to-many" gives 1, while "ONE-TO-MANY" gives 3.
        while (r < RELATION_NAMES.length - 1 && !RELATION_NAMES[r].equals(relationType))
            r++;
        this.relation = r;
        this.property = property;
        this.destination = destination;
        this.lazy = lazy;
        this.sequenced = sequenced;
        this.readOnly = readOnly;
        this.cacheReferencedItems = cacheReferencedItems;
    }

    public int getRelation()
    {
        return relation;
    }

    public String getRelationString()
    {
        return RELATION_NAMES[relation];
    }

    /**
     * True for the to-many relations, whose property holds a collection.
     */
    public boolean isMulti()
    {
        return relation == ONE_TO_MANY || relation == MANY_TO_MANY;
    }

    public String getProperty()
    {
        return property;
    }

    public String getDestination()
    {
        return destination;
    }

    public boolean getLazy()
    {
        return lazy;
    }

    public boolean getSequenced()
    {
        return sequenced;
    }

    public boolean getReadOnly()
    {
        return readOnly;
    }

    public boolean getCacheReferencedItems()
    {
        return cacheReferencedItems;
    }

    public String toString()
    {
        // For example, "one-to-many contacts -> contact lazy"; the sequenced, readOnly and cache
        // flags are not shown.
        return getRelationString() + " " + property + " -> " + destination + (lazy ? " lazy" : "");
    }
}
