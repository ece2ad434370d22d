/*
 * Builds XML Schema text for one reflected class, looked up by name through the generator's
 * loader, with its namespace mapped onto the generator's target namespace. loadReferences must run
 * before any formatting call, because it links baseSchemaType, fills localProperties and
 * recomputes hasGroup. The customization setters collect replacement text, extra children and
 * attributes, skipped properties and flags, and format and format2 read them. format writes an
 * element group, an attribute group and two complexTypes ("_I_" name and plain name), while
 * format2 writes a hierarchical variant. Types refer to each other by prefix plus the "_G_", "_A_"
 * or "_I_" name.
 */
package flex.compiler.schema;

import flex.compiler.NamespaceResolver;
import flex.compiler.parser.BuiltinLoader;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;
import flex.util.QName;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

public class SchemaType
{
	/**
	 * Platform line separator, appended after each emitted schema line.
	 */
	static String newline = System.getProperty("line.separator");
	/**
	 * Keyed by property name, so iteration order is alphabetical. Filled only by loadReferences
	 * with printable properties that this type declares itself and that propertyIsLocal accepts.
	 */
	private TreeMap localProperties = new TreeMap();
	/**
	 * Starts true, is recomputed by loadReferences, and is forced back to true by most
	 * customization setters. When false, format emits no group or attributeGroup for this type,
	 * and subclasses reference an ancestor's groups instead.
	 */
	boolean hasGroup = true;
	
	public SchemaType(SchemaGenerator gen, String className) throws SchemaException
	{
		this.gen = gen;
		// A class name the loader cannot resolve aborts construction with SchemaException.
		type = gen.getLoader().findType(className);
		if (type == null)
			throw new SchemaException("unable to create type "+className);
			
			
		String ns = gen.getNamespaceResolver().getUri(className);
		// we need to remap this namespace to the target namespace if it doesn't match
			QName qname = new QName(ns, className);
			
			// Only a namespace different from the target is remapped. Package-style URIs keep the
			// bare class name, and other URIs get the name produced by gen.translate.
			if (!ns.equals(gen.targetNamespace))
			{
				if (NamespaceResolver.isPackageURI(ns))
					qname = new QName(gen.targetNamespace, className);
				else
					qname = new QName(gen.targetNamespace, gen.translate(ns, className));
			}
			
			this.prefix = gen.getPrefix(qname.getNamespaceURI());
			this.qname = qname;
			

			baseSchemaType = null;
		}

	public Iterator allProperties()
	{
		// all printable properties, including inherited ones, sorted by name
		TreeMap props = new TreeMap();
		
		for (Iterator it = type.properties(); it.hasNext();)
		{
			Property prop = (Property)it.next();
			// Filtered by printProperty, so skipped, non-inspectable and read-only properties are
			// dropped. A later property with the same name overwrites an earlier one in the map.
			if (printProperty(prop))
				props.put(prop.getName(), prop);
		}
		return props.values().iterator();
	}

	SchemaType baseSchemaType;
	/**
	 * Asks the generator for a SchemaType for the superclass and for every property type,
	 * including properties that will not be printed.
	 */
	public void loadReferences()
	{
		if (type.getSuperType() != null)
			baseSchemaType = gen.getSchemaType(type.getSuperType().getClassName());

		for (Iterator it = type.properties(); it.hasNext();)
		{
			Property prop = (Property)it.next();
			gen.getSchemaType(prop.getTypeName());
			if (printProperty(prop))
                {
				Property selfprop = type.getLocalProperty(prop.getName());
				// A property counts only if this type declares it locally and it is new or changed
				// relative to the base type.
				if (selfprop != null && propertyIsLocal(prop))
					localProperties.put(prop.getName(), prop);
               }
		}
	 
	 	// Example: with no local properties and needsVerbose false, hasGroup becomes false, so
	 	// format skips this type's groups.
	 	hasGroup = needsVerbose() || localProperties.size() > 0;
	}

	private static boolean isSimpleType(Type prop)
	{
		// True when the type is assignable to any of String, Boolean, Number, Function or Color.
		// Checks stop at the first match.
		if (prop.isAssignableTo(BuiltinLoader.StringType.getClassName()))			
			return true;
		if (prop.isAssignableTo(BuiltinLoader.BooleanType.getClassName()))			
			return true;
		if (prop.isAssignableTo(BuiltinLoader.NumberType.getClassName()))			
			return true;
		if (prop.isAssignableTo(BuiltinLoader.FunctionType.getClassName()))			
			return true;
			
		if (prop.isAssignableTo(BuiltinLoader.ColorType.getClassName()))			
			return true;
		
		return false;
	}

	public void replaceType(String s)
	{
		replacementText = s;
	}
	public void addChild(String s)
	{
		hasGroup = true;
		// Repeated calls concatenate, so text accumulates in call order.
		childText += s;
	}
	public void replaceGroup(String s)
	{
		hasGroup = true;
		replacementGroupText = s.trim();
	}
	public void replaceAttributeGroup(String s)
	{
		hasGroup = true;
		
		replacementAttrText = s.trim();
	}
	public void addInterfaceChild(String s)
	{
		// Unlike the non-interface setters, this leaves hasGroup alone. Only format2 reads the
		// interface texts.
		interfaceChildText += s;
	}
	public void addAttribute(String s)
	{
		hasGroup = true;
		attrText += s;
	}
	public void addInterfaceAttribute(String s)
	{
		interfaceAttrText += s;
	}
	
	public void omitProperty(String name)
	{
		// Setting tweaked forces needsVerbose to return true, so the full property list is written
		// instead of a reference to a base group.
		tweaked = true;
		skipProperty.add(name);
	}
	
	public void omit()
	{
		omit = true;
	}
	
	// forces the property to be inspectable in the MXML environment
	public void showProperty(String name)
	{
		// Missing properties are reported on stderr and leave hasGroup and tweaked unchanged.
		Property prop = type.getProperty(name);
		if (prop == null)
		{
			System.err.println("can't showProperty "+type.getClassName()+"."+ name);
			return;
		}
		CustomAttribute a = prop.getAttribute("Inspectable");
		if (a == null)
		{
			a = new CustomAttribute("Inspectable");
			prop.addAttribute(a);
		}
		
		// An existing "environment" parameter has its value overwritten in place, matched by
		// parameter name. Otherwise the parameter is added.
		if (a.getParameter("environment") != null)
		{
			for(int i=0;i<a.getNumParameters();i++)
			{
				if ("environment".equals(a.getParameterName(i)))
				{
					a.getParameterValues().set(i,"MXML");
					break;
				}
			}
		}
		else
		{
			a.addParameter("environment","MXML");
		}
		hasGroup = true;
		tweaked = true;
	}

	public boolean printProperty(Property prop)
	{
	   if (skipProperty.contains(prop.getName()))
	      return false;
		// The skip list wins even for inspectable, writable properties.
		return prop.isInspectable() && !prop.isReadOnly();
	}

  public String formatProperties(boolean isElement)
  {
  	String result = "";
  	Iterator it;

  	// Non-verbose output lists only local properties and inherits the rest through a reference to
  	// the nearest ancestor group. Verbose output lists every printable property and gathers extra
  	// text up the whole base chain.
  	boolean olist = !needsVerbose();

  	if (olist)
		 	it = localProperties.values().iterator();
		else
			it = allProperties();
				

		while(it.hasNext())
		{
			Property prop = (Property)it.next();
		  	if (isElement)

  		  	result += "  <element name='"+prop.getName()+"' />"+newline;
  		  else
	  		 	result += "  <attribute name='"+prop.getName()+"' type='string' />"+newline;
		}
		
		
		
  	if (!olist)
		{
	   	// Concatenates childText or attrText from this type and every ancestor, nearest first.
	   	SchemaType st = this;
			while (st != null)
			{
				result += isElement ? st.childText : st.attrText;
				st = st.baseSchemaType;
			}
		return result;
		}
		else
		{
				// nearest base type that has its own group
				SchemaType st = baseSchemaType;

				// Example: if C extends B extends A, and B has hasGroup false while A has it true,
				// then C's group references A's "_G_" group.
				while (st != null)
				{
					if (st.hasGroup)
					{
						break;
					}
					st = st.baseSchemaType;
					continue;
				}
				
				if (st != null)
				{
					if (isElement)
						result +=  "  <group ref='"+st.groupref()+"' />"+newline;
					else		
						result +=  "  <attributeGroup ref='"+st.attrgroupref()+"' />"+newline;
				}
					
				// Only this type's own extra text is added here. Ancestor text reaches the output
				// through the referenced group.
				result += isElement ? childText : attrText;
		}

		return result;
	}

	public boolean propertyIsLocal(Property prop)
	{
		// With no base type, or a property the base type lacks, the property is always local.
		if (baseSchemaType == null)
			return true;
	
		Property superProp = baseSchemaType.type.getProperty(prop.getName());
		if (superProp == null)
			return true;
	
		// if property appears in base property list
		// skip it if it matches the base property, keep it if they don't
		Property selfprop = type.getLocalProperty(prop.getName());
		if (selfprop == null)
			return false;
		
		// An inherited name counts as local only when this type redeclares it with a different
		// inspectable flag or type name.
		if ((selfprop.isInspectable() != superProp.isInspectable())|| !selfprop.getTypeName().equals(superProp.getTypeName()))
			return true;
			
		return false;
	}
	
	public boolean needsVerbose()
	{
		// needsVerbose returns true if the type was tweaked. With no base type, it depends on
		// having local properties. Otherwise it is true when any own property shadows a base
		// property and differs from it.
		if (tweaked)
			return true;
		if (baseSchemaType == null)
			return localProperties.size() > 0;
			
		for (Iterator it = type.ownProperties(); it.hasNext();)
		{
			Property prop = (Property)it.next();
			if (baseSchemaType != null)
			{
				Property superProp = baseSchemaType.type.getProperty(prop.getName());
				if (superProp == null)
					continue;
			
				// the property appears in the base class property list; verbose only if it differs there
				if (propertyIsLocal(prop))
					return true;
				}
		}
		
		return false;
	}

	SchemaElement element;
	public String format()
	{
		// An omitted type produces no output, and replacementText replaces everything else.
		if (omit)
			 return "";

				 
		if (replacementText != null)
			return replacementText;
			
	 	String result = "";

		// Group and attributeGroup are emitted only when hasGroup is set. Replacement text, if
		// present, takes the place of the generated property list.
		if (hasGroup)
		{
		result += "<group name='_G_"+type.getClassName()+"'><choice>";
			if (replacementGroupText != null)
				result += newline+replacementGroupText;
			else
			{
				result += newline + formatProperties(true);
		}
				
		
		result += "</choice></group>"+newline;
		
		result += "<attributeGroup name='_A_"+type.getClassName()+"'>"+newline;
			if (replacementAttrText != null)
				result += replacementAttrText;
			else
					result += formatProperties(false);
			result += "</attributeGroup>"+newline;
		}
		
		result += "<complexType mixed='true' name='_I_"+type.getClassName()+"'>"+newline;
						// The "_I_" type extends the base type's "_I_" type, forming the
						// inheritance chain in the schema.
						if (baseSchemaType != null)
						{
					 result += "  <complexContent><extension base='"+baseSchemaType.ref(false)+"'/></complexContent>"+newline;
						}
		result += "</complexType>"+newline;
		
		
		result += "<complexType mixed='true' name='"+type.getClassName()+"'>"+newline;

 // With no group and no printable properties, the named type is an empty extension of its own
 // "_I_" type.
 if (!hasGroup && !allProperties().hasNext() )
  result += "  <complexContent>"+
								 "<extension base='"+ref(false)+"'"+" />"+
							 "</complexContent>"+newline;
		else
		{
		result += "  <complexContent>"+
								 "<extension base='"+ref(false)+"'>"+newline;
		
			// nearest type in the hierarchy that has its own group
										SchemaType st = this;
						// The search starts at this type itself and walks up the base chain. If
						// nothing in the chain has a group, the extension is left without group
						// references.
						while (st != null && !st.hasGroup)
							st = st.baseSchemaType;
						
						if (st != null)
						{
				result += "    <group ref='"+st.groupref()+"' minOccurs='0' maxOccurs='unbounded' />"+newline;
				result += "    <attributeGroup ref='"+st.attrgroupref()+"' />"+newline;
						}

			result += 
					"  </extension></complexContent>"+newline
						;
		}
		result += 
				"</complexType>"+newline;
					
		return result;
	}
	
	// version of schema that exports hierarchical structure
	public String format2()
	{
			// Unlike format, an omitted type leaves an XML comment. Every printable property is
			// listed directly rather than referenced through groups.
			if (omit)
			{
			 	return "<!-- " + type.getClassName() + " type omitted -->"+newline;
			}
		
			if (replacementText != null)
				return replacementText;
				
				String result = "";
			Iterator it;
				
			// definition
			result += "<complexType mixed='true' name='_I_"+type.getClassName()+"'>";

			if (baseSchemaType != null)
			{
				 result += "<complexContent><extension base='"+baseSchemaType.ref(false)+"'>";
				 			// Interface child elements and attributes are written only when a base
				 			// type exists, inside the "_I_" extension.
				 			if (interfaceChildText != null && interfaceChildText.length() > 0)
								{
									result += "<sequence minOccurs='0' maxOccurs='unbounded'><choice>"+newline;
									result += interfaceChildText;
									result += "</choice></sequence>";
								}
				
				 			if (interfaceAttrText != null && interfaceAttrText.length() > 0)
								{
									result += interfaceAttrText;
								}
				
				 result += "</extension></complexContent>";
			}
			result += "</complexType>"+newline;


			// implementation
			result += "<complexType mixed='true' name='"+type.getClassName()+"'>";
			result += "<complexContent><extension base='"+ref(false)+"'>"+newline;
	
			result += "  <sequence minOccurs='0' maxOccurs='unbounded'><choice>"+newline;
	
			// all derived children, if any
			result += gen.getDerivedChildrenForClass(type.getClassName());
			
			for (it = type.properties(); it.hasNext();)
			{
				Property prop = (Property)it.next();
				SchemaType pt = gen.getSchemaType(prop.getTypeName());
				if (!printProperty(prop))
				 continue;

					pt.type.getLoader().getComponent(pt.type);
					
			   result += "    <element name='"+prop.getName()+"' />"+newline;
			}
			
			// other elements added by requirements file
			result += childText;
			
			result += "  </choice></sequence>"+newline;
			// This loop checks only inspectability and the skip list, without the read-only test
			// of printProperty. As a result, read-only inspectable properties still get an
			// attribute.
			for (it = type.properties(); it.hasNext();)
			{
				Property prop = (Property)it.next();
				if (!prop.isInspectable())
					continue;
				
				if (skipProperty.contains(prop.getName()))
					continue;

				result += "  <attribute name='"+prop.getName()+"' type='string' />"+newline;
			}
			// other attrs added by requirements file
			result += attrText;
			
			result += "</extension></complexContent></complexType>"+newline;
		return result;
	}

	
	// verbose ref or implementation ref
	public String ref(boolean verbose)
	{
		// The verbose form uses the plain class name, and the non-verbose form uses the "_I_"
		// interface name, both prefixed with the cached namespace prefix.
		String s = "_I_" + type.getClassName();
		if (verbose)
			s = type.getClassName();
		return prefix+":"+s;
	}

	public String groupref()
	{
		return prefix+":_G_" + type.getClassName();
	}
	
	public String attrgroupref()
	{
		return prefix+":_A_" + type.getClassName();
	}
	
	public String getUri()
	{
		return qname.getNamespaceURI();
	}

	boolean isVerbose = false;

	Type type;
	String prefix; // cached prefix of the namespace uri
	QName qname; // the ns for this class

	// customizations
	
	private SchemaGenerator gen;
	String replacementGroupText = null;
	String replacementAttrText = null;
	boolean tweaked = false;
	
	// replaces the whole generated type
	private String replacementText = null;
	// no output for this type
	private boolean omit = false;

	// properties left out of the schema
	private HashSet skipProperty = new HashSet();
	// extra child elements
	private String childText = "";
	// extra child elements of the interface type
	private String interfaceChildText = "";	
	// extra attributes
	private String attrText = "";
	private String interfaceAttrText = "";
		
	private boolean printAsGroup = true;

}
