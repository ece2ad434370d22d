package macromedia.asc;

import java.util.BitSet;
import java.util.HashMap;

class PackageFlagMap extends HashMap
{
    /**
     * Never returns null: a missing key gets a fresh empty BitSet that is stored, so later changes
     * to it persist in the map.
     */
    public Object get(Object str)
    {
        Object obj = super.get(str);
        if(obj == null)
        {
            obj = new BitSet(5); // create and store an empty flag set on first access
            super.put(str, obj);
        }
        return obj;
    }
}
