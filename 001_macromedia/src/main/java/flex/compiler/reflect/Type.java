/*
 * Models an ActionScript class for the compiler's reflection layer, built from a parsed AsPackage
 * and linked to a supertype. parseImplements, parseIncludes and parseProperties read the package's
 * type table, scripts and class scope to fill maps of properties, functions, getters and setters,
 * plus class-level metadata. Embed metadata on variables is resolved through importResource and
 * the loader's ResourceLoader, and Style metadata is registered in the shared Styles registry.
 * Most lookups (getProperty, getFunction, hasAttribute, getTypeID) fall back along the superType
 * chain. setSuperType should therefore come before parseProperties, which copies inherited
 * attributes from the supertype while parsing. isCompatible compares another Type's members with
 * this one and reports the differences.
 */
package flex.compiler.reflect;

import flex.compiler.CompilerPackageManager;
import flex.compiler.MessageHandler;
import flex.compiler.StyleConflictException;
import flex.compiler.Styles;
import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;
import flex.compiler.parser.SymbolConflictException;
import flex.compiler.swc.IntrinsicsParser;
import flex.util.PathResolver;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import macromedia.asc.AsAttributes;
import macromedia.asc.AsClass;
import macromedia.asc.AsClassScope;
import macromedia.asc.AsFunction;
import macromedia.asc.AsImportTable;
import macromedia.asc.AsList;
import macromedia.asc.AsLocalVar;
import macromedia.asc.AsNode;
import macromedia.asc.AsPackage;
import macromedia.asc.AsScope;
import macromedia.asc.AsString;
import macromedia.asc.AsSymbolTable;
import macromedia.asc.AsTypeTable;
import macromedia.asc.CompileFlags;
import macromedia.asc.MultiMap;
import macromedia.asc.NodeTypes;
import macromedia.asc.SwcXMLGenerator;
import macromedia.util.Assert;

/**
 * Represents an Actionscript type (class).
 *
 */
public class Type extends Definition
{
	/**
	 * Passes the location and loader to Definition; importResource later asks getLoader() for the
	 * ResourceLoader used to load embedded assets.
	 */
	public Type(String loc, Loader l) {
		super(loc, l);
	}

	/**
	 * Null for a root type; every recursive lookup in this class stops there.
	 */
	public Type getSuperType()
	{
		return superType;
	}

	/**
	 * Should be set before parseProperties, because parsing copies attributes from same-named
	 * supertype properties and functions into the new members.
	 */
	public void setSuperType(Type type) {
		superType = type;
	}

	/**
	 * Creates the list lazily, so getInterfaces returns null until the first interface is added. A
	 * name already present is ignored, which keeps the first insertion order.
	 */
	public void addInterface(String iface) {
		if (interfaces == null)
		{
			interfaces = new ArrayList();
		}
		if (!interfaces.contains(iface))
		{
			interfaces.add(iface);
		}
	}

	public List getInterfaces() {
		return interfaces;
	}

	/**
	 * Turns each implemented type ID of the class scope into a name through the symbol table's
	 * type table; when there is no type table, nothing is added.
	 */
	public void parseImplements(AsPackage pkg)
	{
        AsSymbolTable sym_table = pkg.getSymbolTable();
		AsTypeTable table = sym_table.getTypeTable();
		AsClassScope scope = pkg.getClassScope();
		int num_impl = scope.getNumImplemented();
		for (int i=0; table != null && i < num_impl; i++) {
			addInterface(table.getTypeName(scope.getImplemented(i)));
        }
	}

	/**
	 * Records a source file with its modification time. The first time recorded for a filename
	 * wins, and later calls with the same name are ignored. The map is lazy, so getIncludes
	 * returns null before any include.
	 */
	public void addInclude(String filename, Long lastmodified) {
		if (includes == null)
		{
			includes = new HashMap();
		}
		if (!includes.containsKey(filename))
		{
			includes.put(filename, lastmodified);
		}
	}

	public Map getIncludes()
	{
		return includes;
	}

	/**
	 * Records each script of the package except those whose name ends in -generated.as. Each one
	 * is stamped with File.lastModified(), which is 0 when the file does not exist.
	 */
	public void parseIncludes(AsPackage pkg)
	{
        int numScripts = pkg.getNumScripts();

        for (int i = 0; i < numScripts; i++)
            {
                String file = pkg.getScript(i).m_name;
                if (file != null && !file.endsWith("-generated.as")) {
                	addInclude(file, new Long(new File(file).lastModified()));
                }
            }
	}

	/**
	 * Walks the class scope map once. Local variables become Property entries keyed by interned
	 * name, created only when no property of that name exists yet. Functions become Function
	 * objects sent to the getter, setter or plain function maps. Any other node type, including
	 * kVariable, trips an assertion. Class metadata is handled afterwards, and only when the
	 * package node is an AsClass.
	 */
	public void parseProperties(AsPackage pkg, CompilerPackageManager pm)
		throws CompileErrorException
	{
		// The kCompileEmbed compile flag turns on [Embed] handling for variables; when it is
		// clear, Embed metadata is still recorded as an attribute but no resource is loaded.
		boolean embedSupport = (pm.getCompileFlags() & CompileFlags.kCompileEmbed) != 0;
		
		AsNode packageNode = pkg.getPackageNode();
		AsClass asClass = (AsClass)((packageNode instanceof AsClass) ? packageNode : null);
		
        AsSymbolTable symbolTable = pkg.getSymbolTable();
        AsImportTable importTable = pkg.getImportTable();
        AsScope scope = pkg.getClassScope();
		MultiMap map = scope.getScopeMap();
		if (map != null) {
			for (Iterator i = map.entryIterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				String name = (String)entry.getKey();
				AsNode node = (AsNode)entry.getValue();
				int nodeType = node.getType();
				switch (nodeType) {
					case NodeTypes.kVariable: {
						Assert.testAssertion(false, "Encountered kVariable while processing properties... Please file a bug report.");
						break;
					}
					// local variable
					case NodeTypes.kLocalVar: {
						AsLocalVar var = (AsLocalVar)node;
						AsAttributes attributes = var.getAttributes();
						// A member with no attributes is public; otherwise it is public unless it
						// is marked private without also being marked public.
						boolean isPublic = (attributes == null) ? true : (attributes.hasPublic() || (!attributes.hasPublic() && !attributes.hasPrivate()));
						boolean isStatic = (attributes == null) ? false : attributes.hasStatic();
						// Interned so the key matches the interned names that getProperty and
						// getFunction look up.
						name = name.intern();
						Property p = (Property)properties.get(name);
						if (p == null) {
							String propTypeName = getTypeName(var, importTable);
							String defaultValue = SwcXMLGenerator.getDefaultValue(var);
							p = new Property(name, isStatic, isPublic, propTypeName, null, defaultValue);
							// getProperty searches the whole supertype chain, so inherited
							// metadata may come from any ancestor; addAttributes copies only names
							// this variable lacks.
							Property superTypeProp = (superType == null) ? null : superType.getProperty(name);
							addAttributes(node, p, superTypeProp, pkg);
							addProperty(p);
						}
						// Runs even when the property already existed, using that earlier
						// Property's attributes.
						if (embedSupport) {
							parseEmbedAttributes(pkg, p, var);
						}
						break;
					}
					// function, getter or setter
					case NodeTypes.kFunction: {
						AsFunction func = (AsFunction)node;
						AsAttributes attributes = func.getAttributes();
						boolean isPublic = (attributes == null) ? true : (attributes.hasPublic() || (!attributes.hasPublic() && !attributes.hasPrivate()));
						boolean isStatic = (attributes == null) ? false : attributes.hasStatic();
						// Parsed for getters and setters too, so each accessor keeps its own
						// Function with its return type and arguments.
						Function f = parseFunction(func, name, isStatic, isPublic, symbolTable, pkg);
						AsAttributes adef = ((func.getAttributes() instanceof AsAttributes) ? func.getAttributes() : null);
						boolean isSetter = ((adef != null) && (adef.hasSet()));
						boolean isGetter = ((adef != null) && (adef.hasGet()));
						if (isSetter || isGetter) {
							name = name.intern();
							Property prop = (Property)properties.get(name);
							if (prop == null) {
								String propTypeName;
								// For a setter the property type comes from its first parameter,
								// for a getter from the declared return type; either is then
								// replaced by the import table's long name when one is known.
								if (isSetter) {
									AsNode paramtype = func.getParameters().getChild(0);
								   	propTypeName = Type.getTypeName(paramtype, importTable);
								} else {
									propTypeName = func.getReturnTypeName();
								}
						        String tempName = importTable.lookupSimpleName(propTypeName);
							    if (tempName != null)
							    {
							    	propTypeName = tempName;
							    }
							    
								// Created only for the first accessor seen. When both get and set
								// exist, the second accessor reuses this Property and only adds
								// its attributes and its flag.
								prop = new Property(name, isStatic, isPublic, propTypeName, null, null);
								addProperty(prop);
							}
							Property superTypeProp = (superType == null) ? null : superType.getProperty(name);
							addAttributes(node, prop, superTypeProp, pkg);
							if (isSetter) {
								prop.setSetter(true);
								addSetter(f);
							}
							if (isGetter) {
								prop.setGetter(true);
								addGetter(f);
							}
						} else {
							addFunction(f);
						}
						break;
					}
					default: {
						Assert.testAssertion(false, "Encountered nodeType=" + nodeType + " while processing properties... Please file a bug report.");
						break;
					}
				}
			}
		}
		
		// Class-level metadata such as Event, Effect, Style and Require is handled once, after all
		// members.
		if (asClass != null)
		{
			parseCustomClassAttributes(asClass, pm);
		}
	}

	/**
	 * Takes the return type name from the type table by ID and falls back to the name stored on
	 * the node; an empty result becomes null, which isCompatible treats as Void. Each parameter
	 * becomes a TypedArgument whose type is resolved through the import table. Attributes are
	 * merged from a same-named function found anywhere up the supertype chain.
	 */
	private Function parseFunction(AsFunction func, String name, boolean isStatic, boolean isPublic, AsSymbolTable symbolTable, AsPackage pkg) {
		int returnTypeId = func.getReturnTypeID();
		String returnTypeName = symbolTable.getTypeTable().getTypeName(returnTypeId);
		if (returnTypeName == null || returnTypeName.length() == 0)
		{
			returnTypeName = func.getReturnTypeName();
		}
		
		if (returnTypeName != null && returnTypeName.length() == 0)
		{
			returnTypeName = null;
		}

		List args = new ArrayList();
		AsList astArgs = func.getParameters();
		if (astArgs != null) {
			for (int i = 0; i < astArgs.getNumChild(); i++) {
				AsString arg = (AsString)astArgs.getElement(i);
				String typeName = getTypeName(arg, pkg.getImportTable());
				TypedArgument ta = new TypedArgument(arg.getString(), typeName);
				args.add(ta);
			}
		}
		Function f = new Function(name, isStatic, isPublic, null, returnTypeName, args);
		Function superTypeFunc = (superType == null) ? null : superType.getFunction(name);
		addAttributes(func, f, superTypeFunc, pkg);
		return f;
	}
	
	/**
	 * Parses each string metadata entry of the class with IntrinsicsParser and stores it as a
	 * class attribute. Event and Effect entries also create a property named by their first
	 * parameter and typed Event or Effect. Style creates a property typed by its type parameter,
	 * String when only enumeration is given, else Object. Require adds its symbol parameter as a
	 * requirement.
	 */
	private void parseCustomClassAttributes(AsClass asClass, CompilerPackageManager pm)
	{
		AsList classAttributes = (asClass.getCustomAttributes() instanceof AsList) ? asClass.getCustomAttributes() : null;
		if (classAttributes == null) return;

		int count = classAttributes.getNumChild();

        for (int i = 0; i < count; i++) 
		{
			AsString attr = null;
			AsNode n;
			if ((n = classAttributes.getElement(i)) instanceof AsString) 
				attr = (AsString)n;

			if (attr != null)
			{
				String metadata = attr.getString();
				if (metadata != null) 
				{
					IntrinsicsParser parser = new IntrinsicsParser(metadata);
					CustomAttribute md = parser.parseCustomAttribute();
					if (md!= null)
					{
						addAttribute(md);
						ArrayList al= new ArrayList();
						al.add(md);
						// Kinds are chosen by a prefix test on the raw metadata text, tried in
						// this order; the first match wins.
						if (metadata.startsWith("Event")) {
							addProperty(createProperty(md.getParameter(0), "Event", al, pm));
						}
						else if (metadata.startsWith("Effect")) {
							addProperty(createProperty(md.getParameter(0), "Effect", al, pm));
						}
						else if (metadata.startsWith("Style")) {
							String name = md.getParameter("name");
							String type = md.getParameter("type");
							String enumeration = md.getParameter("enumeration");
							String format = md.getParameter("format");
							String inherit = md.getParameter("inherit");

							// Style metadata without a name parameter stays a class attribute but
							// creates no property and no style registration.
							if (name != null)
							{
								if (type != null) {
									addProperty(createProperty(name, type, al, pm));
								}
								else if (enumeration != null) {
									addProperty(createProperty(name, "String", al, pm));
								}
								else {
									addProperty(createProperty(name, "Object", al, pm));
								}
								
								try {
									// inherit=yes with format=Color registers a color style,
									// inherit=yes alone an inheriting style, and any other inherit
									// value, or none, a non-inheriting style.
									if (inherit != null && inherit.equals("yes")) {
										if (format != null && format.equals("Color")) {
											Styles.addColorStyle(name, this);
										}
										else {
											Styles.addInheritingStyle(name, this);
										}
									} else {
										Styles.addNonInheritingStyle(name, this);
									}
								} catch (StyleConflictException styleConflictException) {
									// A conflict with a style already registered by another class
									// is only a warning; the property created above is kept.
									MessageHandler handler = MessageHandler.getThreadLocalMessageHandler();
									StringBuffer message = new StringBuffer();
									message.append("The style, ");
									message.append(name);
									message.append(", conflicts with the ");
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

            						AsPackage pkg = pm.lookupPackage(className);
									handler.warning(0, attr.getLineNumber(), pkg.getFullASPath(),
										message.toString());
								}
							}
						}
						else if (metadata.startsWith("Require")) {
							String symbol = md.getParameter("symbol");
							if (symbol != null)
							{
								addRequirement(symbol);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For each Embed attribute on the property, works out source and symbol, imports the resource,
	 * and replaces the variable's value with a string literal of the returned symbol name (empty
	 * if null). Each loader exception becomes a CompileErrorException carrying the package path
	 * and the variable's line, so the first failing Embed stops the parse.
	 */
	private void parseEmbedAttributes(AsPackage pkg, Property property, AsLocalVar var) 
		throws CompileErrorException
	{	
		for (Iterator attribs = property.attributes(); attribs.hasNext();) 
		{
			CustomAttribute attr = (CustomAttribute)attribs.next();
			if (attr.getName().equals("Embed")) 
			{
				String mimeType = attr.getParameter("mimeType");
				String source = attr.getParameter("source");
				String symbol = attr.getParameter("symbol");
				String newSymbol = attr.getParameter("newSymbol");
				String requiresAttr = attr.getParameter("requires");

				// With neither source nor symbol named, the first positional parameter is the
				// source and a '#' splits it; for example "assets/lib.swf#Logo" gives source
				// "assets/lib.swf" and symbol "Logo".
				if (source == null && symbol == null) {
					source = attr.getParameter(0);
					if (source != null) {
						int octothorpe = source.indexOf('#');
						if (octothorpe != -1) {
							symbol = source.substring(octothorpe+1);
							source = source.substring(0, octothorpe);
						}
					}
				}

				boolean requires = false;
				if (requiresAttr != null) {
					// Boolean.valueOf is true only for "true", ignoring case, so any other text
					// leaves requires false.
					requires = Boolean.valueOf(requiresAttr).booleanValue();
				}

				String path = pkg.getFullASPath();
				int line = var.getLineNumber();
				try 
				{
					String value = importResource(mimeType, source, symbol, newSymbol, requires);
					if (value == null) {
						value = "";
					}
					var.setValue(new AsString(value));
				}
				catch (LoaderNotFoundException e) {
					throw new CompileErrorException(path, line,
			      		"Failed to find loader for " + source);
				}
				catch (ResourceNotFoundException e) {
					throw new CompileErrorException(path, line, 
			      		"Failed to find resource: " + source);
				}
				catch (RootTagNotFoundException rootTagException) {
					throw new CompileErrorException(path, line,
						"Failed to find root symbol in " + source + ".  A symbol is required when importing a SWC file.");
				}
				catch (SymbolNotFoundException symNotFound) {
					throw new CompileErrorException(path, line, 
					"Failed to find symbol '" + symbol + "' in source " + source);
				}
				catch (SymbolConflictException e) {
					throw new CompileErrorException(path, line,
						"Symbol '" + symbol + "' already loaded from " + e.getLocation());
				} 
				catch (LoadResourceException lre) {
					throw new CompileErrorException(path, line,
						"Failed to load resource: " + source + "\nReason: " + lre.getMessage());
				}
			}
		}
	}
	
	/**
	 * Handles three cases. symbol together with newSymbol is rejected. A symbol without a path is
	 * only recorded as an import or requirement, with nothing loaded. A path loads the resource
	 * through the ResourceLoader under newSymbol or a name mangled from the path. Returns the
	 * recorded symbol: the one given, or the loaded root definition's name.
	 */
	public String importResource(String mimeType, String path, String symbol, String newSymbol, boolean requires) throws
		LoaderNotFoundException, ResourceNotFoundException, RootTagNotFoundException, SymbolNotFoundException, 
		SymbolConflictException, LoadResourceException {
	
		if (symbol != null && newSymbol != null) {
			throw new LoadResourceException(new Throwable("newSymbol can only be used on assets without an existing symbol."));	
		}
		
		if (path == null)
		{
			if (symbol == null) {
				throw new LoadResourceException(new Throwable("Must specify source and/or symbol attribute"));
			}
			else if (requires)
			{
				addRequirement(symbol);
			}
			else
			{
				addImport(symbol);
			}
		}
		else
		{
			ResourceLoader rloader = getLoader().getResourceLoader();
			
			if (rloader == null)
				throw new LoaderNotFoundException();
			
			PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
			// The resolved location is tested below as a URL for MIME detection and by its type in
			// locationsEqual.
			Object pathLocation = pathResolver.resolveLocation(path);
			
			if (newSymbol == null)
				newSymbol = CompositeResourceLoader.createMangledName(path);
			
			// The MIME type is worked out only when missing or "unknown": first from a URL
			// connection's content type, where any failure gives "unknown", then guessed from the
			// path.
			if (mimeType == null || mimeType.equals("unknown")) {
				if (pathLocation instanceof URL) {
					try {
						URLConnection conn = ((URL)pathLocation).openConnection();
						mimeType = conn.getContentType();
					} catch (Throwable t) {
						mimeType = "unknown";
					}
				}
		
				if (mimeType == null || mimeType.equals("unknown"))
					mimeType = CompositeResourceLoader.guessMimeType(path);
			}

			// If they specified a symbol, make sure that it isn't already loaded
			// from a different location.
			if (symbol != null) {
				// The check runs before loading, so a symbol already defined from another location
				// fails without touching the loader.
				Definition symbolDef = rloader.getLoader().getDefinition(symbol);
				if (symbolDef != null && !locationsEqual(pathLocation, symbolDef))
					throw new SymbolConflictException(symbol, symbolDef.getLocation());
			}
			
			// After loading, a named symbol must be found through the loader, else
			// SymbolNotFoundException.
			Definition rootdef = rloader.load(mimeType, path, newSymbol);
			if (rootdef == null)
			{
				throw new ResourceNotFoundException();
			}

			
			// Without a symbol, the root definition must have a tag, and its name becomes the
			// symbol that is imported and returned.
			if (symbol == null) {
				if (rootdef.getTag() == null) {
					throw new RootTagNotFoundException();
				}
				symbol = rootdef.getName();
			}
			else if (rloader.getLoader().getDefinition(symbol) == null)
			{
				throw new SymbolNotFoundException();
			}

			// requires chooses between addRequirement and addImport, the same choice as in the
			// no-path branch.
			if (requires)
			{
				addRequirement(symbol);
			}
			else
			{
				addImport(symbol);
			}
		}
		
		return symbol;
	}

    /**
     * Decides whether a new location matches an existing definition's location. Strings compare
     * exactly and URLs always match. Files compare canonical paths, but match whenever either file
     * is missing or a canonical path cannot be computed. Any other location matches only when both
     * are null.
     */
    private boolean locationsEqual(Object pathLoc, Definition def)
    {
    	if (pathLoc instanceof String)
    	{
    		return pathLoc.equals(def.getLocation());
    	}
    	
    	if (pathLoc instanceof URL)
    	{
    		// URL locations are treated as equal
    		return true;
    	}
		
		if (pathLoc instanceof File)
		{
			try {
			File f = (File)pathLoc;
			if (!f.exists())
				return true;
			
			File existing = new File(def.getLocation());
			if (!existing.exists())
				return true;
			
			return f.getCanonicalPath().equals(existing.getCanonicalPath());
			} catch (Exception e) {
				// problem with canonical path, assume they are the same
			}
			return true;
		}
		
		return pathLoc == null && def.getLocation() == null;
    }

	/**
	 * Resolves the type name first, which reports an unknown class through pm.error but still
	 * returns the property. Each property made here also gets an Inspectable attribute next to its
	 * source metadata.
	 */
	private Property createProperty(String name, String type, List attributes, CompilerPackageManager pm) {
		createType(type, pm);
		Property p = new Property(name, type, attributes);
		p.addAttribute(new CustomAttribute("Inspectable"));
		return p;
	}
	
	/**
	 * null gives null and this class's own name gives this. An empty name is treated as Object.
	 * Any other name is asked of the package manager, and a miss is reported and gives null.
	 */
	private Type createType(String className, CompilerPackageManager pm) {
		if (className == null) return null;
		if (className.equals(getClassName())) return this;
		if (className.length() == 0) return createType("Object", pm);
		Type t = pm.findType(className);
		if (t != null) return t;
		String msg = "Could not find class '" + className + "'...";
		pm.error(msg);
		return null;
	}

	/**
	 * Parses each custom attribute string of the node into the item. When parsing throws
	 * IllegalStateException, two errors are reported if a thread-local handler exists: the parser
	 * message at the attribute's line and a summary at the node's line. Parsing then moves on to
	 * the next attribute. Supertype attributes are copied only where no attribute of that name
	 * exists, so local metadata overrides inherited metadata.
	 */
	private void addAttributes(AsNode node, ClassItem ci, ClassItem superTypeItem, AsPackage pkg) {		    
		AsList nodeAttributes = node.getCustomAttributes();
		for (int i = 0; i < nodeAttributes.getNumChild(); i++) {
			AsString attrNode = (AsString)nodeAttributes.getChild(i);
			String attr = attrNode.getString();
		    try {
			    IntrinsicsParser parser = new IntrinsicsParser(attr);
			    ci.addAttribute(parser.parseCustomAttribute());
			} catch (IllegalStateException ex) {
				MessageHandler handler = MessageHandler.getThreadLocalMessageHandler();
				if (handler != null) {
        			String name = ci.getName();
        			StringBuffer msg = new StringBuffer(150);
        			msg.append("invalid custom attribute for '").append(name).append("'");
        			msg.append(", attribute given as '").append(attr).append("'");
					handler.error(0, attrNode.getLineNumber(), pkg.getFullASPath(), ex.getMessage());
        			handler.error(0, node.getLineNumber(), pkg.getFullASPath(), msg.toString());
				}
			}
		}
		if (superTypeItem != null) {
			for (Iterator iterator = superTypeItem.attributes(); iterator.hasNext();) {
		        CustomAttribute attrib = (CustomAttribute)iterator.next();
		        CustomAttribute ciAttrib = ci.getAttribute(attrib.getName());
		        if (ciAttrib == null) {
		            ci.addAttribute(attrib);
		        }
		    }
		}
	}
	
	/**
	 * Searches this type's plain functions, then the supertype chain; getters and setters are kept
	 * in other maps and are not found here.
	 */
	public Function getFunction(String name) {
		name = name.intern();
		if (functions.containsKey(name)) {
			return (Function)functions.get(name);
		} else {
			return (superType == null) ? null : superType.getFunction(name);
		}
	}

	/**
	 * Searches only the public non-static map and then the supertype chain; anything addProperty
	 * sent to asiProperties is never returned.
	 */
	public Property getProperty(String name) {
		name = name.intern();
		if (properties.containsKey(name)) {
			return (Property)properties.get(name);
		} else {
			return (superType == null) ? null : superType.getProperty(name);
		}
	}

	/**
	 * The same lookup without the supertype fallback.
	 */
	public Property getLocalProperty(String name) {
		name = name.intern();
		if (properties.containsKey(name)) {
			return (Property)properties.get(name);
		} else {
			return null;
		}
	}

	/**
	 * Non-public or static properties, and names starting with __get__ or __set__, go to
	 * asiProperties; the rest go to properties. A same-named property replaces the earlier entry
	 * in its map. The owner is set in both cases.
	 */
	public void addProperty(Property property) {
		if (!property.isPublic() || property.isStatic() || property.getName().startsWith("__get__") || 
			property.getName().startsWith("__set__"))
		{
			asiProperties.put(property.getName(), property);
		}
		else
		{
			properties.put(property.getName(), property);
		}
		property.setOwner(this);
	}

	public Iterator ownProperties() {
		return properties.values().iterator();
	}
	
	/**
	 * Lists local properties first, then inherited ones not shadowed by a local name, recursing up
	 * the chain. A new list is built, so later additions do not show up in a returned iterator.
	 */
	public Iterator properties() {
		List result = new ArrayList(properties.values());
		if (superType != null) {
			for (Iterator iterator = superType.properties(); iterator.hasNext();) {
				Property p = (Property)iterator.next();
				// If the super property is overridden, we will only return the local property
				if (!properties.containsKey(p.getName())) {
					result.add(p);
				}
			}
		}
		return result.iterator(); 
	}
	
	public Iterator asiProperties() {
		return asiProperties.values().iterator();	
	}

	/**
	 * Keyed by name, so a second function with the same name replaces the first.
	 */
	public void addFunction(Function f) {
		functions.put(f.getName(), f);
		f.setOwner(this);
	}

	public Iterator functions() {
		return functions.values().iterator();
	}

	/**
	 * Checks only this type's plain functions, with no supertype fallback.
	 */
	public boolean isFunction(String attributeName)
	{
		return (functions.containsKey(attributeName));
	}
	
	public void addGetter(Function f) {
		getters.put(f.getName(), f);
		f.setOwner(this);
	}
	
	/**
	 * Keyed by the event's first parameter; a later event with the same name replaces the earlier
	 * one.
	 */
	public void addEvent(CustomAttribute event) 
	{
		events.put(event.getParameter(0), event);
	}
	
	public boolean hasEvent(String name)
	{
		return events.containsKey(name);
	}

	/**
	 * Local lookup only; the supertype is not consulted.
	 */
	public Function getGetter(String name) {
		return (Function)getters.get(name);
	}
	
	public Iterator getters() {
		return getters.values().iterator();
	}
		
	public void addSetter(Function f) {
		setters.put(f.getName(), f);
		f.setOwner(this);
	}

	public Function getSetter(String name) {
		return (Function)setters.get(name);
	}

	public Iterator setters() {
		return setters.values().iterator();
	}
	
	public String getClassName() {
		return className;
	}

	public void setClassName(String val)
	{
		className = val;
	}
	
	public Iterator attributes() {
		return attributes.iterator();
	}
	
	public void addAttribute(CustomAttribute md) {
		attributes.add(md);
	}
	
	/**
	 * True when any metadata named attributeName on this type has the given parameter; otherwise
	 * the supertype chain is asked.
	 */
	public boolean hasAttribute(String attributeName, String attribute) {
		boolean isAttribute = false;
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			CustomAttribute metaData = (CustomAttribute)iterator.next();
			if (metaData.getName() != null && metaData.getName().equals(attributeName) && metaData.hasParameter(attribute))
			{
				isAttribute = true;
				break;
			}
		
		}
		if (!isAttribute && superType != null)
		{
			isAttribute = superType.hasAttribute(attributeName, attribute);
		}
		return isAttribute;
	}
	
	/**
	 * Returns the first metadata named attributeName whose name parameter equals attribute; for
	 * example ("Style", "color") matches Style metadata with name "color". Falls back along the
	 * supertype chain.
	 */
	public CustomAttribute getAttribute(String attributeName, String attribute) {
		CustomAttribute retMetaData = null;
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			CustomAttribute metaData = (CustomAttribute)iterator.next();
			if  ((metaData.getName() != null) && metaData.getName().equals(attributeName)) {
				// Matching metadata without a "name" parameter is skipped.
				if  ((metaData.getParameter("name") != null) && (metaData.getParameter("name").equals(attribute))) {
					retMetaData = metaData;
					break;
			    }
			}
		}
		if (retMetaData == null && superType != null)
		{
			retMetaData = superType.getAttribute(attributeName, attribute);
		}

		return retMetaData;
	}

	public CustomAttribute getComponentMetadata()
	{
		return findAttribute("Component", false);
	}
	
	/**
	 * Reads only this type's own Component metadata; hidden must be the text "true", ignoring
	 * case.
	 */
	public boolean isHiddenComponent()
	{		
		CustomAttribute attr = findAttribute("Component", false);
		if (attr == null)
			return false;
		
		if (attr.getParameter("hidden") == null)
			return false;
		
		return Boolean.valueOf(attr.getParameter("hidden")).booleanValue();
	}

	/**
	 * Returns the first metadata of that name on this type; supertypes are searched only when
	 * inherited is true.
	 */
	public CustomAttribute findAttribute(String attributeName, boolean inherited) {
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			CustomAttribute metaData = (CustomAttribute)iterator.next();
			if  ((metaData.getName() != null) && metaData.getName().equals(attributeName)) {
					return metaData;
			}
		}
		
		if (inherited && superType != null)
			return superType.findAttribute(attributeName, inherited);

		return null;
	}
	
	/**
	 * Collects matches on this type first, then those of each ancestor, nearest first.
	 */
	public List getAttributeList(String attributeName) {
		List attrs = new LinkedList();
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			CustomAttribute metaData = (CustomAttribute)iterator.next();
			if  ((metaData.getName() != null) && metaData.getName().equals(attributeName)) {
					attrs.add(metaData);
			}
		
		}
		if (superType != null)
		{
			attrs.addAll(superType.getAttributeList(attributeName));
		}
		return attrs;
	}

	// Returns true if objects of this class can be assigned to objects of the
	// given class (including itself, its base classes, and its implemented
	// interfaces.)
	public final boolean isAssignableTo(String otherClassName) {
		Type c = this;
		while (c != null) {
			String className = c.getClassName();
			if (className.equals(otherClassName)) { return true; }

			// Only interfaces listed directly on each class in the chain are compared; interfaces
			// those interfaces extend are not followed.
			List<String> interfaces = c.getInterfaces();
			if (interfaces != null) {
				for (int i = 0, len = interfaces.size(); i < len; ++i) {
					String ifaceClassName = interfaces.get(i);
					if (otherClassName.equals(ifaceClassName)) { return true; }
				}
			}

			c = c.getSuperType();
		}
		return false;
	}

	/**
	 * Set the typeID for this ActionScript class.
	 *
	 */
	protected void setTypeID(int id) {
		this.typeID = id;
	}

	/**
	 * Get the type ID for this ActionScript class.  If the ID is not
	 * set, then inherit the type ID from the base class.
	 *
	 */
	public int getTypeID() {
		// -1 means unset. A root type with no ID returns -1.
		if ((typeID == -1) && (getSuperType() != null)) {
			return getSuperType().getTypeID();
		}
		return typeID;
	}

	/**
	 * Query whether this type is dynamic.
	 *
	 */
	public boolean isDynamic() {
		return dynamic;
	}

	/**
	 * Set whether this type is dynamic.
	 *
	 */
	protected void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isInterface() {
		return iface;
	}

	public void setInterface(boolean iface) {
		this.iface = iface;
	}

	/**
	 * Checks whether this type can stand in for def. Non-Type definitions pass, and a different
	 * class name fails at once. Each non-Internal own property and function of def must exist here
	 * or in a supertype, unless its name is the first parameter of some Obsolete metadata in the
	 * chain. Issues go to messages when it is non-null, and checking goes on so all differences
	 * are collected.
	 */
	public boolean isCompatible(Definition def, List messages) {
		boolean result = true;
		if (!(def instanceof Type)) return true;
		Type t = (Type) def;
		if (!t.getClassName().equals(this.getClassName())) {
			if (messages != null) messages.add(t.getClassName() + " is a different class.");
			return false;
		}
		// The obsolete set is built once, on the first missing member, and shared by the property
		// and function loops.
		Set obsolete = null;
		for (Iterator i = t.ownProperties(); i.hasNext();) {
			Property otherprop = (Property)i.next();
			if (otherprop.getAttribute("Internal") != null) continue;

			Property prop = getProperty(otherprop.getName());
			if (prop == null) {
				if (obsolete == null) {
					obsolete = new HashSet();
					List obsattrs = getAttributeList("Obsolete");
					for(Iterator at = obsattrs.iterator(); at.hasNext();) {
						CustomAttribute attr = (CustomAttribute)at.next();
						if (attr.getNumParameters() > 0) obsolete.add(attr.getParameter(0));
					}
				}
				if (obsolete.contains(otherprop.getName())) continue;
				if (messages != null) messages.add("property " + otherprop.getName() + " is missing.");
				result = false;
			} else {
				if (prop.getAttribute("Internal") != null) continue;
				// def's property type must be assignable to the type this class declares for the
				// same property.
				if (!otherprop.getType().isAssignableTo(prop.getType().getClassName())) {
					if (messages != null) messages.add(prop.getName() + " property types " +
													   prop.getType().getClassName() + " and " +
													   otherprop.getType().getClassName() +
													   " are incompatible.");
					result = false;
				}
			}
		}
		for (Iterator i = t.functions(); i.hasNext();) {
			Function otherfunc = (Function)i.next();
			if (otherfunc.getAttribute("Internal") != null) continue;

			Function func = getFunction(otherfunc.getName());
			if (func == null) {
				if (obsolete == null) {
					obsolete = new HashSet();
					List obsattrs = getAttributeList("Obsolete");
					for(Iterator at = obsattrs.iterator(); at.hasNext();) {
						CustomAttribute attr = (CustomAttribute)at.next();
						if (attr.getNumParameters() > 0) obsolete.add(attr.getParameter(0));
					}
				}
				if (obsolete.contains(otherfunc.getName())) continue;
				if (messages != null) messages.add("function " + otherfunc.getName() + " is missing.");
				result = false;
			} else {
				if (func.getAttribute("Internal") != null) continue;

				// A null return type counts as Void on both sides; names are compared as plain
				// strings.
				String otherrettype = otherfunc.getReturnType(); if (otherrettype == null) otherrettype = "Void";
				String rettype = func.getReturnType(); if (rettype == null) rettype = "Void";
				if (!otherrettype.equals(rettype)) {
					if (messages != null) messages.add("function " + func.getName() + " returns type " + rettype +
													   ", expected " + otherrettype + ".");
					result = false;
				}

				Iterator pit1 = func.arguments();
				Iterator pit2 = otherfunc.arguments();

				// Parameters are paired by position and must match exactly once null or empty
				// types become Void. Extra parameters here pass. Missing ones are reported once,
				// naming the first absent one: def with (a:String, b:Number) against (a:String)
				// gives false and a message naming b.
				int count = 0;
				while (pit1.hasNext() && pit2.hasNext())
				{
					count++;
					TypedArgument ta1 = (TypedArgument)pit1.next();
					TypedArgument ta2 = (TypedArgument)pit2.next();
					String t1 = ta1.type;
					String t2 = ta2.type;
					if (t1 == null || "".equals(t1)) t1 = "Void";
					if (t2 == null || "".equals(t2)) t2 = "Void";

					if (!t1.equals(t2))
					{
						result = false;
						if (messages != null) messages.add("function " + func.getName() + " parameter " + count +
							" expected '" + ta2.name + ":" + t2 + "', but got '" + ta1.name + ":" + t1 + "'");
					}
				}

				if (!pit1.hasNext() && pit2.hasNext())
				{
					result = false;
					if (messages != null) messages.add("function " + func.getName() +
						" argument list is truncated, expected parameter " + ((TypedArgument)pit2.next()).name + ".");
				}
			}
		}
		return result;
	}

    /**
     * Replaces the node's simple type name with the import table's long name when there is one; a
     * null name stays null.
     */
    public static String getTypeName(AsNode node, AsImportTable iTable)
    {
    	String typeName = node.getTypeName();
    	if (typeName != null) {
			String longName = iTable.lookupSimpleName(typeName);
	    	if (longName != null)
	    	{
	    		typeName = longName;
	    	}
    	}
    	return typeName;
    }

	public boolean isSwo()
	{
		return swo;
	}

	public void setSwo(boolean swo)
	{
		this.swo = swo;
	}

	//
	//  Fields
	//

	private String className;
	/**
	 * Public, non-static members by name; the only map getProperty, ownProperties and properties()
	 * read.
	 */
	private Map properties = new HashMap();
	/**
	 * Receives what addProperty keeps out of properties: non-public, static, and __get__/__set__
	 * names.
	 */
	private Map asiProperties = new HashMap();// Internal Property Map
	private Map functions = new HashMap();
	/**
	 * Accessor Functions by name; the matching Property carries the getter and setter flags.
	 */
	private Map getters = new HashMap();
	private Map setters = new HashMap();
    /**
     * Event metadata keyed by its first parameter.
     */
    private Map events = new HashMap();
	/**
	 * -1 until setTypeID is called; getTypeID then inherits from the supertype.
	 */
	private int typeID = -1;
	private Type superType = null;
	private List interfaces = null; // List of strings (interfaces by name)
	private Map includes = null; // Map of strings (name) to longs (as lastModified())
	/**
	 * Class metadata in the order added; attribute lookups scan it in that order and return the
	 * first match.
	 */
	private List attributes = new LinkedList();
	private boolean dynamic;
	private boolean iface;
	private boolean swo;
}
