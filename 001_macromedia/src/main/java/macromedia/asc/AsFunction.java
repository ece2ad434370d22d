/*
 * Function definition node. Name, parameters, body, attributes and custom attributes sit in five
 * child positions, while the return type, scope, constructor flag, asdoc comment and brace offsets
 * live in fields. loadTypeIDs turns the declared return type name into an ID through the import
 * and type tables, then passes on to the scope. getCustomAttributes and getAsDocComment create
 * empty objects on demand rather than returning null.
 */
package macromedia.asc;

import macromedia.util.Trace;

public class AsFunction extends AsParentNode
{
	private int m_returnTypeID;
	private String m_returnTypeName;
	private AsScope m_scope;
	private boolean m_hasNoBody;
	private boolean m_bConstructor = false;
	private int endLineno;
	private int startOffset;
	private int endOffset;

    //Used by the doc tool to hold asdoc comments.
    private AsDocComment m_asdoc;

    public AsFunction(AsString name, AsList parameters, AsList body)
	{
		this(name, parameters, body, null, null);
	}
	
	public AsFunction(AsString name, AsList parameters, AsList body, AsAttributes attributes)
	{
		this(name, parameters, body, attributes, null);
	}
	
	public AsFunction(AsString name, AsList parameters, AsList body, AsAttributes attributes, AsList customAttributes)
	{
		addChild(name);
		addChild(parameters);
		addChild(body);
		addChild(attributes);
		addChild(customAttributes);
		// The return type starts as kNoType with a null name until setReturnType is called.
		m_scope = null;
		m_returnTypeID = AsType.kNoType;
        setTypeName("Function");
        setTypeID(AsType.kFunctionType);
	}

	public AsString getName()
	{
		return (AsString) getChild(0);
	}

	public AsList getParameters()
	{
		return (AsList) getChild(1);
	}

	public AsList getBody()
	{
		return (AsList) getChild(2);
	}

	public AsAttributes getAttributes()
	{
		return (AsAttributes) getChild(3);
	}

	public int getType()
	{
		return kFunction;
	}

	public String getReturnTypeName()
	{
		return m_returnTypeName;
	}
	
	public int getReturnTypeID()
	{
		return m_returnTypeID;
	}
	
	public void setHasNoBody(boolean hasNoBody)
	{
		m_hasNoBody = hasNoBody;
	}
	
	public boolean hasBody()
	{
		return !m_hasNoBody;
	}
	
	void setReturnType(int typeID, String typeName)
	{
		m_returnTypeID = typeID;
		m_returnTypeName = typeName;
	}
	
	AsScope getScope()
	{
		return m_scope;
	}

	void setScope(AsScope scope)
	{
		m_scope = scope;
	}

	public AsList getCustomAttributes()
	{
		// Position 4 is null when the node was built by a shorter constructor; an empty list is
		// stored there on the first call so later calls get the same list.
		AsList l = (AsList) getChild(4);
		if (l == null)
		{
			l = new AsList();
			setChild(4, l);
		}
		return l;
	}

	void loadTypeIDs(AsTypeTable typeTable, AsClassScopeMap scopeMap, AsImportTable importTable)
	{
		// guard against recursive AsFunctions that get type IDs duplicated
		if ((getFlags() & kFlagInLoadTypeIDsFunction) != 0)
			return;
		// This flag, removed again at the end of the method, makes any re-entry during the super
		// call or the scope pass return at the check above.
		modifyFlags(kFlagInLoadTypeIDsFunction, (byte) 0);
		super.loadTypeIDs(typeTable, scopeMap, importTable);
		if (m_returnTypeName != null && m_returnTypeName.length() > 0)
		{
			String fullname = m_returnTypeName;
			// A simple name is widened through the import table; if the table does not know it,
			// the name is used as written.
			if (importTable != null)
			{
				fullname = importTable.lookupSimpleName(m_returnTypeName);
				if (fullname == null)
					fullname = m_returnTypeName;
				
			}
			int temp = typeTable.lookupType(fullname);
			// If the type table cannot find the name but an ID is already set, that ID is kept and
			// only traced; otherwise the looked-up value replaces it, even when it is kNoType.
			if (temp == AsType.kNoType && m_returnTypeID != AsType.kNoType)
			{
				if (Trace.asc)
					Trace.trace("m_returnTypeName: " + m_returnTypeName + " m_returnTypeID: "  + m_returnTypeID);
			}
			else
			{
				m_returnTypeID = temp;	
			}				
		}
		if (m_scope != null)
			m_scope.loadTypeIDs(typeTable, scopeMap, importTable);
		modifyFlags((byte) 0, kFlagInLoadTypeIDsFunction);
	}

	public void setConstructorFlag(boolean bFlag) {
		m_bConstructor = bFlag;
	}

	public boolean isConstructor() {
		return m_bConstructor;
	}

    public void setAsDocComment(AsNode doc)
    {
        m_asdoc = (AsDocComment)doc;
    }

    public AsDocComment getAsDocComment()
    {
        if (m_asdoc == null)
            m_asdoc = new AsDocComment();

        return m_asdoc;
    }
    
    public void setEndLineno(int lineno)
    {
        endLineno = lineno;
    }
    
    public int getEndLineno()
    {
        return endLineno;
    }
        
    public void setStartBraceOffset(int offset)
    {
        startOffset = offset;
    }
    
    public int getStartBraceOffset()
    {
        return startOffset;
    }   
    
    public void setEndBraceOffset(int offset)
    {
        endOffset = offset;
    }
    
    public int getEndBraceOffset()
    {
        return endOffset;
    }     
}
