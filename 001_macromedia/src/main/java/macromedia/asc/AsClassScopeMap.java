package macromedia.asc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map from ClassTypeID to ClassScope used to lookup type information for
 * other/external classes in a package
 * 
 *  
 */
public class AsClassScopeMap extends HashMap {

	/**
	 * Insert class scope in the map (compatible with HashMap)
	 * 
	 * @param classTypeID
	 *            class TypeID
	 * @param classScope
	 *            the class scope
	 */
	public void insertClassScope(int classTypeID, AsClassScope classScope) {
		// A null scope is ignored, leaving any existing entry for that ID in place.
		if (classScope != null)
			this.put(new Integer(classTypeID), classScope);
	}

	/**
	 * Lookup class scope in the map
	 * 
	 * @param classTypeID
	 *            class TypeID to lookup
	 * @return the class scope or <code>null</code>
	 */
	public AsClassScope lookupClassScope(int classTypeID) {
		// Returns null for an unknown ID, which ends the base-class walk in
		// AsClassScope.loadTypeIDs.
		return (AsClassScope) get(new Integer(classTypeID));
	}

	/**
	 * Import class scopes from the specified map into this map (i.e. adds
	 * missing elements in this map)
	 * 
	 * @param newScopeMap
	 *            map containing elements
	 */
	void importClassScopeMap(AsClassScopeMap newScopeMap) {
		Iterator iterator = newScopeMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Integer typeid = (Integer) entry.getKey();
			// Existing entries win, and imported scopes are shared, not copied.
			if (!containsKey(typeid))
				put(typeid, entry.getValue());
		}
	}

}
