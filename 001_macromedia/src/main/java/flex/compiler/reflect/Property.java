package flex.compiler.reflect;

import java.util.List;

import macromedia.util.Assert;

public class Property extends ClassItem
{
    // Basic data
    private String typeClassName;
    private boolean hasGetter;
    private boolean hasSetter;
    /*
     * This bit indicates if the type of this property was
     * specified in the definition or was inferred to be of type Object.
     */
    private boolean typeDeclared;
    
    private String defaultValue;
    
    // Resolved lazily
    private Type type;
    
    /**
     * Create a new Property with default properties, that is, not static, public.
     */
    public Property(String name, String typeClassName, List attributes)
    {
        this(name, false, true, typeClassName, attributes, null);
    }

    /**
     * Create a new Property
     */
    public Property(String name, boolean isStatic, boolean isPublic, 
                    String typeClassName, List attributes, String defaultValue)
    {
		super(name, isStatic, isPublic, attributes);

        // Goes through setTypeName so that the null-or-empty-to-Object rule also applies at
        // construction.
        setTypeName(typeClassName);
        this.defaultValue = defaultValue;
    }

    /**
     * Return the default value, or null if there isn't one
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }
    
    /**
     * Change the default value of this property
     */
    public void setDefaultValue(String s)
    {
        defaultValue = s;
    }

    /**
     * true if there is a getter or setter, or both
     */
    public boolean isGetterOrSetter()
    {
        return hasGetter | hasSetter;
    }
    
    /**
     * Set whether there is a setter
     */
    public void setSetter(boolean b)
    {
    	hasSetter = b;
    }

    /**
     * Set whether there is a getter
     */
    public void setGetter(boolean b)
    {
    	hasGetter = b;
    }
    
    /**
     * true if there is a getter but no setter
     */
    public boolean isReadOnly()
    {
        // A property with neither accessor is not read-only.
        return hasGetter && !hasSetter;
    }

    /**
     * true if there is a setter
     */
    public boolean hasSetter()
    {
        return hasSetter;
    }
    
    public Type getType()
    {
        // Resolved on the first call and cached until setTypeName clears it; this needs an owner
        // whose loader can find the type. With assertions off, an unresolved type returns null and
        // is retried on the next call.
        if (type == null)
        {
            Assert.testAssertion(getOwner() != null);
            String typeStr = typeClassName;
            type = getOwner().getLoader().findType(typeClassName);
            if (type == null)
            {
                // error
                Assert.testAssertion(false, "error: "+getOwner().getClassName() + "."+ getName() + " has unresolved type "+typeClassName);
            }
        }
        return type;
    }
    /**
     * Return name of type
     */
    public String getTypeName()
    {
        return typeClassName;
    }

    public boolean isTypeDeclared()
    {
        return typeDeclared;
    }

    /**
     * Change this property to have a given class as its type
     */
    public void setTypeName(String value)
    {
		typeClassName = value;
        if (typeClassName == null || typeClassName.length() == 0)
        {
            // A missing or empty type becomes Object with typeDeclared false, which tells an
            // inferred type apart from a declared "Object".
            typeClassName = "Object"; 
            typeDeclared = false;
        }
        else
        {
            typeDeclared = true;
        }
        // Clears the cached type so that getType resolves the new name.
        type = null;
    }
	
	public String toString()
	{
		return typeClassName + "." + getName() + "(" + typeClassName + ")";
	}
}
