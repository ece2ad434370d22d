/*
 * Base for named members of a Type, holding static and public flags and a list of CustomAttribute
 * metadata from which deprecation and inspectability are derived. Lookups take the first attribute
 * with a matching name. The owning Type is set once. isInspectable needs it when no Inspectable
 * attribute exists, since that case searches the owner's super types.
 */
package flex.compiler.reflect;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import macromedia.util.Assert;

/**
 * Abstract base class for named members of a type.
 */
abstract public class ClassItem 
{
    private Type owner = null;
    private final String name;
    private final List attributes;
    private boolean isStatic;
    private boolean isPublic = true;

	public ClassItem(String name, boolean isStatic, boolean isPublic, List attributes )
	{
		this.name = name;
        this.isStatic = isStatic;
        this.isPublic = isPublic;
		// A null list becomes an empty LinkedList so addAttribute and lookups work; a supplied
		// list is kept as passed, not copied.
		this.attributes = (attributes == null) ? new LinkedList() : attributes;
	}

	public Iterator attributes()
	{
		return attributes.iterator();
	}

    public String getName()
    {
        return name;
    }
    
    public void addAttribute (CustomAttribute md)
    {
        attributes.add (md);
    }
    
    public CustomAttribute getAttribute (String name)
    {
        if (attributes == null)
            return null;
            
        for (Iterator i = attributes.iterator(); i.hasNext();)
        {
            CustomAttribute md = (CustomAttribute) i.next();
            if (md.getName().equals(name))
               return md;
        }
        return null;
    }
    
    public boolean isDeprecated()
    {
        CustomAttribute md = this.getAttribute ("Deprecated");
        return (md != null);
    }
    
    public String getDeprecatedSuggestion()    // returns null if isDeprecated () returns false
    {
        CustomAttribute md = this.getAttribute ("Deprecated");
        if (md != null)
        {
            // A replacement parameter wins; otherwise a single parameter of any key is used. So an
            // attribute whose only value is newName yields newName, and two unnamed values yield
            // null.
            String suggestion = md.getParameter("replacement");
            if (suggestion == null && md.getNumParameters() == 1)
                suggestion = md.getParameter(0);
            return suggestion;
        }
        return null;
    }

    
    public boolean isInspectable()
    {
        CustomAttribute md = this.getAttribute ("Inspectable");
        if (md != null)
        {
            String environment = md.getParameter ("environment");
            if (environment != null)
            {
                // environment none, or a value without MXML, hides the member; a value containing
                // MXML, or no environment parameter, shows it.
                if (environment.equals ("none"))
                    return false;
                else if (environment.indexOf ("MXML") != -1)
                    return true;
                else
                    return false;
            }
            return true;
        }
        else
        {
            // without metadata, inherit from the nearest super type defining this property
            Assert.testAssertion(owner != null);
            // Checks super types only, delegating to the first one with a same-named property;
            // reaching the top returns false.
            for (Type t = owner;;)
            {
                if ((t = t.getSuperType()) == null)
                    return false;
                ClassItem p = t.getProperty(this.getName());
                if (p != null)
                    return p.isInspectable();
            }
        }
    }

    public Type getOwner()
    {
        return this.owner;
    }
    
    public void setOwner( Type owner )
    {
        // The owner can be set only once.
        Assert.testAssertion (this.owner == null);
        this.owner = owner;
    }
    
    public boolean isStatic()
    {
        return isStatic;
    }
    
    public boolean isPublic()
    {
        return isPublic;
    }
    
}
