/*
 * Holds a global scope, a type table and a class-scope map, each created with the table.
 * importSymbolTable merges another table's types and class scopes into these, leaving the global
 * scope untouched.
 */
package macromedia.asc;

public class AsSymbolTable
{
    public AsScope getGlobalScope()        { return m_globalScope; }
    public AsTypeTable getTypeTable()      { return m_typeTable; }
    public AsClassScopeMap getClassScopeMap() { return m_classScopeMap; }

    void importSymbolTable(AsSymbolTable newSymbolTable)
    {
        m_typeTable.importTypes(newSymbolTable.getTypeTable());
        m_classScopeMap.importClassScopeMap(newSymbolTable.getClassScopeMap());
    }

    public String toString()
    {
        return "AsSymbolTable[ m_globalScope = " + m_globalScope + " ]";
    }

    AsSymbolTable() { }

    private AsScope         m_globalScope       = new AsScope();
    private AsTypeTable       m_typeTable         = new AsTypeTable();
    private AsClassScopeMap   m_classScopeMap     = new AsClassScopeMap();
}
