package flex.compiler.swc;

import flex.compiler.StyleConflictException;
import flex.compiler.Styles;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.SymbolTable;
import flex.compiler.reflect.Type;
import flex.services.ServiceFactory;

import java.util.Iterator;
import java.util.List;

import macromedia.util.Assert;
import macromedia.util.Trace;

/**
 * Structure to handle a type from an SWC, which has reflection
 * information as well as possibly Actionscript source.
 * 
 */
public class SwcType extends Type
{

    /**
     * @param fullyQualifiedClassName Fully qualified type name
     * @param loader The loader for the swc
     */
    public SwcType(String fullyQualifiedClassName, SwcLoader loader)
    {
        // The name must start with "__Packages.". The full name keeps the prefix while the class
        // name drops the first 11 characters, so "__Packages.mx.core.View" gives "mx.core.View". A
        // shorter name throws StringIndexOutOfBoundsException.
        super( fullyQualifiedClassName, loader );
        // A parent is required because handleClass looks up supertypes and Object there.
        Assert.testAssertion(loader.getParent() != null);
        // UNDONE: This is a patch, the compiler should be doing this better
        setClassName(fullyQualifiedClassName.substring("__Packages.".length()));
    }
    
    private String intrinsics;
    private String source;
    private String sourceLocation;
    /**
     * Set together with source and sourceLocation by the loader, and stays 0 until a source file
     * has been read.
     */
    private long sourceTime;
    
    /**
     * Get the intrinsics
     * @return The intrinsics
     */
    public String getIntrinsics()
    {
        return intrinsics;
    }
    
    /**
     * Set the intrinsics
     * @param intrinsics The new intrinsics
     */
    public void setIntrinsics(String intrinsics)
    {
        this.intrinsics = intrinsics;        
    }
    
    /**
     * Get the source
     * @return The source
     */
    public String getSource()
    {
        return source;
    }
    
    /**
     * Set the source
     * @param source The new source
     */
    public void setSource(String source)
    {
        this.source = source;        
    }
    
    /**
     * Get the source location
     * @return The source location
     */
    public String getSourceLocation()
    {
        return sourceLocation;
    }
    
    /**
     * Set the source location
     * @param sourceLocation The new source location
     */
    public void setSourceLocation(String sourceLocation)
    {
        this.sourceLocation = sourceLocation;
    }
    
    /**
     * Set source modified date
     * @param sourceTime The source modified date
     */
    public void setSourceTime(long sourceTime)
    {
        this.sourceTime = sourceTime;
    }
    
    /**
     * Get source modified date
     * @return sourceTime The source modified date
     */
    public long getSourceTime()
    {
        return sourceTime;
    }
    
    
    /**
     * Parse the intrinsics for this type, add the various type information
     * to the locals SymbolTable
     * @param locals The import-sensitive symbol table for this type
     */    
    void parseIntrinsics( SymbolTable locals )
    {
    	SwcIntrinsicsParser ip = new SwcIntrinsicsParser(intrinsics, locals, this);
        try
        {
            // Failures are logged, not thrown, so a type whose intrinsics fail to parse may be
            // left partly filled in.
            ip.parse();
        }
        catch (Exception e)
        {
            if (Trace.error) e.printStackTrace();
            ServiceFactory.getLogger().logError("Swc Type: Failed to parse intrinsics for " + getName() + ": " + e.getLocalizedMessage() );
        }
    }
    
    private Type findType( SymbolTable symtab, String uqcn )
    {
        // The symbol table holds prefixed names, while the loader looks up unqualified ones. The
        // local table is searched first.
        String fqcn = "__Packages." + uqcn;
        Definition d;
        d = symtab.find( fqcn );
        if (d != null && d instanceof Type) return (Type) d;
        d = getLoader().findType( uqcn );
        if (d != null && d instanceof Type) return (Type) d;
        return null;
    }
    
    /**
     * Add property to the type description
     * @param uqpn Unqualified property name
     * @param isStatic true if the property is static
     * @param isPublic true if the property is public
     * @param typeName Unqualified type name
     * @param attrs Optional list of attributes
     * @param inspectable true if this property should appear in CheckList
     * @param isSetter true if this is the setter for a property
     * @param isGetter true if this is the getter for a property
     */
    Property addProperty( String uqpn,
                          boolean isStatic,
                          boolean isPublic,
                          String typeName,
                          java.util.List attrs,
                          boolean inspectable,
                          boolean isSetter,
                          boolean isGetter )
    {
    	// If this is part of a let-set-get structure then
    	// you'll have more than one, depending on order;
    	// in the end, the property may have just get or just
    	// set or both.
        uqpn = uqpn.intern();
    	
        // Get and set calls for one name merge into a single property. Only the first call sets
        // static, public and type and adds Inspectable, so repeated calls do not add it twice.
        Property property = getLocalProperty(uqpn);
        if (property == null)
        {
            property = new Property( uqpn, isStatic, isPublic, typeName, attrs, null );
	    	addProperty(property);
	        // If we're defining the SWC, then we're defining all properties as inspectables
	        // so that we can save that info and write it back out,
	        // so that everyone else can just check for the Inspectable
	        // custom attribute. And just so we're safe when merging,
	        // only add one so we don't conflict if we've cached parse
	        // info that already defines it.
	        if (inspectable)
	        {
	            property.addAttribute(new CustomAttribute("Inspectable"));
	        }
		} else {
            // If the setter is already defined, then we want to update the type
            // to match the get, since the setter has no type name, and then just
            // add any attributes from either into the claim set;
            if (property.hasSetter() && isGetter) 
            {
                // The setter carries no type name, so a later getter supplies it.
                property.setTypeName(typeName);
            }
            // Custom attributes should be the same on set and get, but we'll be calling
            // this for each; since attributes cannot define a set if there already is
            // one, its easier to have the get and set just make sure the attribute is
            // there for them by combining the get and the set.
            if (attrs != null)
            {
                Iterator it = attrs.iterator();
                while (it.hasNext())
                {
                    CustomAttribute attr = (CustomAttribute) it.next();
                    // Attributes from every later call are merged into the existing property.
                    property.addAttribute(attr);
                }
            }
        }
        // Flags are only ever set, never cleared, so a setter call followed by a getter call
        // leaves both true.
        if (isSetter) property.setSetter(true);
        if (isGetter) property.setGetter(true);
        return property;
    }

    void handleClass( SymbolTable locals,
                      String uqcn, // UNDONE: Is this needed? We're over targeted
                      String superName,
                      List interfaceNames /* strings */,
                      boolean dynamic,
                      java.util.List metadata /* strings */ )
    {
    	// Assumption: If there's a setter, it comes before the getter.
    	//					(I think I'm ok on this one since I set
    	//					  the compiler up to combine multiple
    	//					  property references in one ActionScript
    	//					  element, in particular, setters and getters).
        Assert.testAssertion(getClassName().equals(uqcn));

        // Set up the super class
        if (superName != null)
        {
            // Supertype lookup order is the local table, then this loader, then the parent loader.
            Type superTypeDef = findType( locals, superName );
            if (superTypeDef == null)
                superTypeDef = getLoader().getParent().findType( superName );
            if (superTypeDef != null)
            {
                setSuperType(superTypeDef);
                addRequirement( superTypeDef.getName() ); // depends on super
            } else {
                // An unknown supertype is only a warning. The type is left without a supertype and
                // without a requirement on it.
                ServiceFactory.getLogger().logWarning(getName() +
                                                      " allegedly extends unknown supertype " + superName);
            }
        } else
        {
            // With no superName the type extends Object from the parent loader. If Object is not
            // found there, no supertype is set and nothing is logged.
            Type objectType = getLoader().getParent().findType( "Object" );
            if (objectType != null)
            {
                setSuperType(objectType);
                // The requirement uses the prefixed form, the same form findType looks up in a
                // symbol table.
                addRequirement( "__Packages.Object" ); // depends on Object
            }
        }
        
        // Set up each interface
        int len = interfaceNames.size();
        // interfaceNames must not be null. The names are stored as given, not resolved to types.
        for (int ii = 0; ii < len; ++ii)
        {
            addInterface( (String) interfaceNames.get(ii) );
        }
        
        // Set if the class is dynamic
        setDynamic( dynamic );
        
        // For set/get, there should be a combination of
		// custom attributes etc. that defines whether it's
		// just a getter, just a setter, or settable + gettable.
		//  Don't allow someone to set it and then set them together.
		//		[Deprecated] appears in get/set
		//		[Inspectable] appears in ?
		//		[Event("eventName")] appears in virtual get AND virtual set
		// Add various custom attributes, most of which are special

        // UNDONE: Inspectable gets tagged on at runtime I think.
        
		for (Iterator ii = metadata.iterator(); ii.hasNext(); )
		{
			CustomAttribute attr = (CustomAttribute) ii.next();
			if( "Event".equals(attr.getName()) )
			{
				// An Event tag becomes a public, non-static, inspectable pseudo-property named by
				// its first parameter.
				addProperty( attr.getParameter(0), false, true, "Event", null, true, false, false );
				addEvent(attr);
			} else
			if( "Effect".equals(attr.getName()) )
			{
				addProperty( attr.getParameter(0), false, true, "Effect", null, true, false, false );
			} else
			if( "Style".equals(attr.getName()) )
			{
				// A style's property type is its explicit type if given, then "String" when an
				// enumeration is given, else "Object". Styles without a name are skipped here but
				// are still added as attributes below.
				String styleName = attr.getParameter("name");
				String type = attr.getParameter("type");
				String enumeration = attr.getParameter("enumeration");
				String format = attr.getParameter("format");
				String inherit = attr.getParameter("inherit");
				if( styleName != null )
				{
					if( type != null )
					{
						// TODO: handle enumeration and format
						// TODO: distinguish between enumeration and format
						addProperty( styleName, false, true, type, null, true, false, false );
					} else
					if( enumeration != null )
					{
						addProperty( styleName, false, true, "String", null, true, false, false );
	                    // This is the way the style constant are named, which is why its called enumeration, I guess
					} else
					{
						addProperty( styleName, false, true, "Object", null, true, false, false );
					}

                    try 
                    {
    					// Only the exact, case-sensitive value "yes" counts as inheriting. The
    					// Color format matters only for inheriting styles.
    					if ((inherit != null) && inherit.equals("yes"))
    					{
    					    if ("Color".equals(format))
    					    {
    					        Styles.addColorStyle( styleName, this );
    					    }
    					    else
    					    {
    					        Styles.addInheritingStyle( styleName, this );
                            }
    					} 
    	                else
    	                {
    						Styles.addNonInheritingStyle( styleName, this );
    	                }
                    }
                    catch (StyleConflictException styleConflictException)
                    {
                    	// deal with inheriting/nonInheriting conflicts
                    	StringBuffer message = new StringBuffer();
                    	// A conflict is only a warning. The property has already been added, and
                    	// the remaining metadata is still processed.
                    	message.append("The style, ");
                    	message.append(styleName);
                    	message.append(", in ");
                    	message.append(uqcn);
						message.append(" conflicts with the ");
                    	if (styleConflictException.isConflictInheriting())
                    	{
							message.append("inheriting");
                    	}
                    	else
                    	{
                    		message.append("nonInheriting");
                    	}
                    	message.append(" style in ");
                    	message.append(styleConflictException.getClassName());
                    	ServiceFactory.getLogger().logWarning(message.toString());
                    }
				}
			}
			// Every tag, including Event, Effect and Style, is also kept as an attribute of the
			// type.
			addAttribute(attr);
		}
    }    

}
