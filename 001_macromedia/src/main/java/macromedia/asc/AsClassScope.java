package macromedia.asc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AsClassScope defines class metadata used for type checking such as the
 * typeID and dependencies.
 * 
 *  
 */
public class AsClassScope extends AsScope {
	/**
	 * Values are sequential order numbers, or the positive flag passed to registerDependency.
	 */
	private Map m_dependencyMap; // fully qualified type name --> order in which
								 // dependecies were declared (in source code)

	private Set m_runtimeDepSet; // fully qualified type names of runtime
								 // dependencies

	private int m_classTypeID; // example: Foo

	private int m_baseClassTypeID; // example: Bar (in class Foo extends Bar)

	private List m_implemented; // list of TypeIDs

	private String m_classTypeName; // Full scoped name e.g. (com.example.Foo)
	// for class Foo in package com.example

	private String m_baseClassTypeName; // Used internally for the fully scoped
										// base class name

	private Set m_implNamesSet = new HashSet(3); // Set of implemented names.

	private boolean m_dynamicFlag; // true if this class extends a dynamic class
								   // (excluding Object and MovieClip).

	private boolean m_interfaceFlag; // true if this class is an interface class

    private boolean m_intrinsicFlag; // true if class was declared intrinsic

	private int m_nextDepOrder;

	/**
	 * Constructor
	 */
	public AsClassScope() {
		super();
		// Type IDs stay 1 until they are set or loaded by loadTypeIDs.
		m_classTypeID = AsType.kNoType;
		m_baseClassTypeID = AsType.kNoType;
		m_classTypeName = "";
		m_baseClassTypeName = "";
		m_interfaceFlag = false;
		m_dynamicFlag = false;
        m_intrinsicFlag = false;
		m_nextDepOrder = 0;
	}

	/**
	 * Copy Constructor
	 * 
	 * @param toCopy
	 */
	public AsClassScope(AsClassScope toCopy) {
		super(toCopy);
		m_classTypeID = toCopy.m_classTypeID;
		m_baseClassTypeID = toCopy.m_baseClassTypeID;
		m_classTypeName = toCopy.m_classTypeName;
		m_baseClassTypeName = toCopy.m_baseClassTypeName;
		m_interfaceFlag = toCopy.m_interfaceFlag;
		m_dynamicFlag = toCopy.m_dynamicFlag;
        m_intrinsicFlag = toCopy.m_intrinsicFlag;
		m_nextDepOrder = toCopy.m_nextDepOrder;

		// Collections are copied into new containers, so later additions to either scope don't
		// reach the other; their elements are shared.
		if (toCopy.m_dependencyMap != null)
			m_dependencyMap = new HashMap(toCopy.m_dependencyMap);

		if (toCopy.m_runtimeDepSet != null)
			m_runtimeDepSet = new HashSet(toCopy.m_runtimeDepSet);

		if (toCopy.m_implNamesSet != null)
			m_implNamesSet = new HashSet(toCopy.m_implNamesSet);

		if (toCopy.m_implemented != null) {
			m_implemented = new ArrayList(toCopy.m_implemented);
		}
	}

	String getClassTypeName() {
		return m_classTypeName;
	}

	void setClassTypeName(String classTypeName) {
		// Null is normalised to an empty name, which loadTypeIDs skips.
		m_classTypeName = ((classTypeName == null) ? "" : classTypeName);
	}

	/**
	 * Get name of the base class
	 * 
	 * @return name of the base class
	 */
	public String getBaseClassTypeName() {
		return m_baseClassTypeName;
	}

	void setBaseClassTypeName(String baseClassTypeName) {
		m_baseClassTypeName = ((baseClassTypeName == null) ? ""
				: baseClassTypeName);
	}

	/**
	 * Get map of type dependencies
	 * 
	 * @return map of type dependencies
	 */
	Map getDependencyMap() {
		return m_dependencyMap;
	}

	/**
	 * Get the number of implemented interfaces
	 * 
	 * @return the number of implemented interfaces
	 */
	public int getNumImplemented() {
		return m_implemented != null ? m_implemented.size() : 0;
	}

	/**
	 * Get the TypeID of an implemented interface
	 * 
	 * @param index
	 *            index into the list of implemented interfaces
	 * @return the TypeID of an implemented interface
	 */
	public int getImplemented(int index) {
		// Returns 0 when nothing is implemented; an index past the end of a non-null list throws.
		return m_implemented != null ? ((Integer) m_implemented.get(index))
				.intValue() : 0;
	}

	/**
	 * Get the base class' TypeID
	 * 
	 * @return the base class' TypeID
	 */
	public int getBaseClassTypeID() {
		return m_baseClassTypeID;
	}

	/**
	 * Set the base class' TypeID
	 * 
	 * @param typeID
	 *            TypeID of base class
	 */
	public void setBaseClassTypeID(int typeID) {
		m_baseClassTypeID = typeID;
	}

	/**
	 * Get the class' TypeID
	 * 
	 * @return the class' TypeID
	 */
	public int getClassTypeID() {
		return m_classTypeID;
	}

	/**
	 * Set the class' TypeID
	 * 
	 * @param typeID
	 *            TypeID of class
	 */
	public void setClassTypeID(int typeID) {
		m_classTypeID = typeID;
	}

	/**
	 * Get interface class flag
	 * 
	 * @return <code>true</code> if this class is an interface class
	 */

	public boolean isInterface() {
		return m_interfaceFlag;
	}

	/**
	 * Set interface class flag
	 * 
	 * @param interfaceFlag
	 */
	public void setInterface(boolean interfaceFlag) {
		m_interfaceFlag = interfaceFlag;
	}

	/**
	 * Get dynamic class flag
	 * 
	 * @return <code>true</code> if this class is an dynamic class
	 */
	boolean getDynamicFlag() {
		return m_dynamicFlag;
	}

	void setDynamicFlag(boolean dynamicFlag) {
		m_dynamicFlag = dynamicFlag;
	}

	/**
	 * Load type IDs from names using type table, class scope map, and import
	 * table.
	 * 
	 * @param table
	 *            AsTypeTable used to load type IDs
	 * @param scopeMap
	 * 
	 * @param importTable
	 */
	void loadTypeIDs(AsTypeTable table, AsClassScopeMap scopeMap,
			AsImportTable importTable) {
		// An empty name keeps the current ID instead of looking it up.
		if (m_classTypeName != null && m_classTypeName.length() != 0)
			m_classTypeID = table.lookupType(m_classTypeName);

		if (m_baseClassTypeName != null && m_baseClassTypeName.length() != 0)
			m_baseClassTypeID = table.lookupType(m_baseClassTypeName);

		// The ID list is rebuilt from the name set, so its order follows HashSet iteration, not
		// registration order; with no names the existing list is kept.
		if (m_implNamesSet != null && m_implNamesSet.size() > 0) {
			if (m_implemented != null) {
				m_implemented.clear();
			} else {
				m_implemented = new ArrayList();
			}
			Iterator iterator = m_implNamesSet.iterator();
			while (iterator.hasNext()) {
				int implID = table.lookupType((String) iterator.next());
				m_implemented.add(new Integer(implID));
			}
		}

		super.loadTypeIDs(table, scopeMap, importTable);

		// Walks the base-class chain to inherit dynamic status; interfaces and classes already
		// dynamic skip it.
		if (!m_interfaceFlag && !m_dynamicFlag) {
			HashSet superclasses = new HashSet();
			AsClassScope baseClassScope = scopeMap
					.lookupClassScope(m_baseClassTypeID);
			// The visited-name set stops the walk on a cyclic chain; it also ends at the first
			// base missing from the map.
			while (baseClassScope != null
					&& !superclasses.contains(baseClassScope.getClassTypeName())) {
				superclasses.add(baseClassScope.getClassTypeName());

				if (baseClassScope.getDynamicFlag()) {
					String baseClassName = baseClassScope.getClassTypeName();

					// A dynamic Object or MovieClip base does not make the subclass dynamic.
					if (!baseClassName.equals("Object")
							&& !baseClassName.equals("MovieClip")) {
						// The flag is only ever set here, never cleared by this method.
						m_dynamicFlag = true;
						break;
					}
				}

				baseClassScope = scopeMap.lookupClassScope(baseClassScope
						.getBaseClassTypeID());
			}
		}
	}

	/**
	 * Register an implemented interface name
	 * 
	 * @param name
	 *            fully qualified interface name
	 * @param typeID
	 *            TypeID of interface
	 */
	void registerImplementedName(String name, int typeID) {
		if (m_implNamesSet == null)
			m_implNamesSet = new HashSet();
		if (m_implemented == null)
			m_implemented = new ArrayList();
		// Duplicate names are ignored, which keeps the name set and the ID list in step.
		if (!m_implNamesSet.contains(name)) {
			m_implNamesSet.add(name);
			m_implemented.add(new Integer(typeID));
		}
	}

	void registerDependency(String fullname, int flag) {
		// Only the first registration stores an order; later ones can still mark the name as a
		// runtime dependency.
		if (!lookupDependency(fullname))
			addDependency(fullname, flag);
		setDependencyFlag(fullname, flag);
	}

	private void addDependency(String fullname, int flag) {
		if (m_dependencyMap == null)
			m_dependencyMap = new HashMap();
		// A positive flag is stored as is, otherwise the next order is used; on a new scope, flag
		// 0 stores 1, then flag -1 for another name stores 2. Positive flags don't advance the
		// counter.
		m_dependencyMap.put(fullname, new Integer((flag > 0) ? flag
				: ++m_nextDepOrder));
	}

	void setDependencyFlag(String fullname, int flag) {
		// Only -1 marks a runtime dependency, and the mark is never removed.
		if (flag == -1) { // runtime dependency
			if (m_runtimeDepSet == null)
				m_runtimeDepSet = new HashSet();

			m_runtimeDepSet.add(fullname);
		}
	}

	/**
	 * Lookup fully qualified class name in runtime dependency map
	 * 
	 * @param fullname
	 *            fully qualified class name
	 * @return <code>true</code> if name is found
	 */
	public boolean lookupRuntimeDependency(String fullname) {
		return m_runtimeDepSet != null ? m_runtimeDepSet.contains(fullname)
				: false;
	}

	/**
	 * Lookup fully qualified class name in dependency map
	 * 
	 * @param fullname
	 *            fully qualified class name
	 * @return <code>true</code> if name is found
	 */
	public boolean lookupDependency(String fullname) {
		return m_dependencyMap != null ? m_dependencyMap
				.containsKey(fullname) : false;
	}

	boolean getIntrinsicFlag() {
		return m_intrinsicFlag;
	}

    void setIntrinsicFlag(boolean m_intrinsicFlag) {
		this.m_intrinsicFlag = m_intrinsicFlag;
	}
	
	public String toString() {
		return "AsClassScope [ m_classTypeName = " + m_classTypeName + " ]";
	}

}
