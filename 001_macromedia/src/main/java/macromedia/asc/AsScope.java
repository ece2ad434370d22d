/*
 * Holds a scope's named properties as AsNode values in a MultiMap, where one name may map to
 * several nodes. The map is created only on the first addProperty or replaceProperty. Until then
 * every reader returns null, zero or does nothing. The class-related getters return empty names,
 * kNoType or false here. loadTypeIDs walks every entry and asks each node to resolve its type IDs
 * against the given type table, class-scope map and import table.
 */
package macromedia.asc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.util.Assert;

public class AsScope
{
    public AsScope() {}

    /**
     * Copies the other scope's map into a new MultiMap only when it has one. A scope that never
     * held properties yields a copy that has no map either.
     */
    public AsScope(AsScope toCopy)
    {
        if ( toCopy.m_scopeMap != null ) {
            m_scopeMap = new MultiMap(toCopy.m_scopeMap);
        }
    }

    public AsNode lookupProperty(String property)
    {
        return m_scopeMap != null ? m_scopeMap.get(property) : null;
    }

    public List lookupPropertyList(String property)
    {
        return m_scopeMap != null ? m_scopeMap.getList(property) : null;
    }

    /**
     * A null node fails the assertion. The map is built on demand, so the first property added
     * creates it.
     */
    public void addProperty(String property, AsNode info)
    {
        Assert.testAssertion(info != null );
        if ( m_scopeMap == null ) m_scopeMap = new MultiMap();
        m_scopeMap.insert(property, info);
    }

    int getNumProperties(String property)
    {
        return m_scopeMap != null ? m_scopeMap.count(property) : 0;
    }

    /**
     * Returns null when no property was ever added. Otherwise the index picks among the nodes
     * stored under the same name.
     */
    AsNode getPropertyAt(String property, int index)
    {
        return m_scopeMap != null ? m_scopeMap.getAt(property, index) : null;
    }

    public MultiMap getScopeMap() { return m_scopeMap; }

    void loadTypeIDs(AsTypeTable typeTable, AsClassScopeMap classScopeMap, AsImportTable importTable)
    {
        if ( m_scopeMap != null ) {
            Iterator it = m_scopeMap.entryIterator();
            while ( it.hasNext() ) {
                Map.Entry entry = (Map.Entry) it.next();
                AsNode info = (AsNode) entry.getValue();
                info.loadTypeIDs(typeTable, classScopeMap, importTable);
            }
        }
    }

    String getClassTypeName() { return ""; }
    public int getClassTypeID() { return AsType.kNoType; }

    public String getBaseClassTypeName() { return ""; }
    public int getBaseClassTypeID() { return AsType.kNoType; }
    public boolean isInterface() { return false; }

    boolean getDynamicFlag() { return false; }

    void registerDependency(String name, int event) {}

    public void removeProperty(String property) { if ( m_scopeMap != null ) m_scopeMap.remove(property); }
    /**
     * When a map exists, the entry at index 0 for this name is replaced and whatever
     * MultiMap.replace returns is passed back. With no map yet, the node is added as a new
     * property and returned itself.
     */
    public AsNode replaceProperty(String property, AsNode info)
    {
        Assert.testAssertion(info != null);
        if ( m_scopeMap != null ) {
            return m_scopeMap.replace(property, 0, info);
        }
        addProperty(property, info);
        return info;
    }

    public String toString()
    {
        return "AsScope [ m_scopeMap = " + m_scopeMap + " ]";
    }    
    
    public void clearProperties()
    {
        if ( m_scopeMap != null ) m_scopeMap.clear();
    }

    private MultiMap /*of asnode*/m_scopeMap;


}
