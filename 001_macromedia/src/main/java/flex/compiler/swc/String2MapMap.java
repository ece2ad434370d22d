package flex.compiler.swc;

import java.util.HashMap;
import java.util.Map;

/**
 * A map from a String to a Map, such as a package name to the map of its
 * unqualified class names to class names.
 */
public class String2MapMap extends HashMap
{
    /**
     * Puts the value under innerKey in the map held under key, making that map if needed.
     */
    public void put(String key, Object innerKey, Object value)
    {
        Map map = (Map) get(key);
        if (map == null)
        {
            map = new HashMap();
            // This is HashMap's own two-argument put, not the three-argument one above.
            put(key, map);
        }
        // An existing value under innerKey is replaced.
        map.put(innerKey, value);
    }
}
