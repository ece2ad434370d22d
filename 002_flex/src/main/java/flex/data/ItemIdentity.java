package flex.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The identity of an item: its identity property names and values. Two identities are equal
 * when they have the same properties and values; numbers of different classes compare by
 * their double value (Integer 5 equals Long 5).
 */
public class ItemIdentity extends TreeMap
{
    static final long serialVersionUID = -3781593417925164339L;

    /**
     * The identity of the item, read from its identity properties.
     */
    public static ItemIdentity getIdentityFor(Object item, DataDestination destination)
    {
        ItemIdentity identity = new ItemIdentity();
        List names = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String)names.get(i);
            identity.put(name, DataService.getPropertyOnClientObject(item, name));
        }
        return identity;
    }

    /**
     * The identity properties of the map as an ItemIdentity (the map itself when it is one).
     */
    public static ItemIdentity toItemIdentity(Map id, DataDestination destination)
    {
        // Null returns null, and an ItemIdentity is returned as it is rather than copied, so
        // changes to the result show in the caller's map.
        if (id == null || id instanceof ItemIdentity)
            return (ItemIdentity)id;
        ItemIdentity identity = new ItemIdentity();
        List names = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String)names.get(i);
            // A missing name is stored with a null value and entries that are not identity
            // properties are dropped, so the size always equals the number of identity names.
            identity.put(name, id.get(name));
        }
        return identity;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        // Any Map with the same size can be equal, not only an ItemIdentity.
        if (!(o instanceof Map) || ((Map)o).size() != size())
            return false;
        Map other = (Map)o;
        for (Iterator it = entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            if (!other.containsKey(e.getKey()) || !valuesEqual(e.getValue(), other.get(e.getKey())))
                return false;
        }
        return true;
    }

    public int hashCode()
    {
        int h = 0;
        for (Iterator it = entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            Object v = e.getValue();
            // Numbers are hashed as Double so values that valuesEqual treats as equal hash alike:
            // Integer 5 and Long 5 both hash as 5.0.
            if (v instanceof Number)
                v = new Double(((Number)v).doubleValue());
            // A sum of key ^ value per entry, so the result doesn't depend on entry order.
            h += e.getKey().hashCode() ^ (v == null ? 0 : v.hashCode());
        }
        return h;
    }

    private static boolean valuesEqual(Object v1, Object v2)
    {
        if (v1 == v2)
            return true;
        if (v1 == null || v2 == null)
            return false;
        // Non-numbers compare only with their own equals; the double comparison is the fallback
        // for numbers of different classes.
        if (v1.equals(v2))
            return true;
        return v1 instanceof Number && v2 instanceof Number && ((Number)v1).doubleValue() == ((Number)v2).doubleValue();
    }
}
