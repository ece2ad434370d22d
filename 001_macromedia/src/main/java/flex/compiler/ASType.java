/*
 * Builds a Type for an ActionScript class or interface from its compiled package and registers it
 * with the loader. Location, time and version come from the package's source path, and internal
 * built-in classes get fixed type IDs. After registration, the constructor resolves the super
 * type, implemented interfaces, includes, the dynamic flag and whether the package is an
 * interface.
 */
package flex.compiler;

import flex.compiler.parser.BuiltinLoader;
import flex.compiler.reflect.Type;

import java.io.File;

import macromedia.asc.AsClass;
import macromedia.asc.AsInterface;
import macromedia.asc.AsNode;
import macromedia.asc.AsPackage;
import macromedia.asc.AsParse;
import macromedia.asc.AsType;
import macromedia.util.Assert;

/**
 * A Type that represents an ActionScript Class.
 */
class ASType extends Type
{
	/**
	 * Creates a ASType from an ActionScript AST.
	 */
	ASType(AsPackage p, ASClassLoader loader, boolean internal)
	{
		// The type name prefixes the package name, e.g. mx.core.UIObject becomes
		// __Packages.mx.core.UIObject.
		super(new StringBuffer().append("__Packages.")
                .append(p.getPackageName()).toString(), loader);
		String classname = p.getPackageName();
		setClassName(classname);
		setInternal(internal);
		setImplicit(internal);
		setPriority(loader.getDefaultPriority());
		if (p.getFullASPath() != null) {
			setLocation(p.getFullASPath());
			setLocationTime(new File(p.getFullASPath()).lastModified());
			setSynthetic(false);
		} 
		// Version is the location time in whole seconds; e.g. 5500 ms gives 5.
		setVersion(getLocationTime() / 1000L);
		// Type IDs are fixed only for internal classes, and XML and XMLNode share one ID.
		if (isInternal()) {
			if ("Array".equals(classname))
				setTypeID(AsType.kArrayType);
			else if ("Boolean".equals(classname))
				setTypeID(AsType.kBooleanType);
			else if ("Number".equals(classname))
				setTypeID(AsType.kNumberType);
			else if ("Function".equals(classname))
				setTypeID(AsType.kFunctionType);
			else if ("Object".equals(classname))
				setTypeID(AsType.kObjectType);
			else if ("String".equals(classname))
				setTypeID(AsType.kStringType);
			else if ("Color".equals(classname))
				setTypeID(BuiltinLoader.COLOR);
			else if ("XML".equals(classname) || "XMLNode".equals(classname))
				setTypeID(BuiltinLoader.XML);
		}
		// Registered before the super type is parsed, because that step looks other types up
		// through the loader.
		loader.define(this);
		parseSuperType(p);
		parseImplements(p);
		parseIncludes(p);
		parseDynamic(p);
		setInterface(p.getPackageNode() instanceof AsInterface);
	}

	private void parseDynamic(AsPackage p)
	{
		// Object is always dynamic; a class uses its parsed flag, and an interface keeps the
		// default.
		if ("Object".equals(getClassName()))
			setDynamic(true);
		else if (p.getPackageNode() instanceof AsClass)
			setDynamic(((AsClass)p.getPackageNode()).getDynamicFlag());
	}

	/**
	 * Parses the super type from the given AST.
	 */
	private void parseSuperType(AsPackage asPackage)
	{
		// Object is the root and gets no super type.
		if ("Object".equals(getClassName()))
			return;
		AsNode node = asPackage.getPackageNode();
		String extendsName = "Object";
		AsNode extendsNode = null;
		if (node instanceof AsClass)
			extendsNode = ((AsClass)node).getExtends();
		else if (node instanceof AsInterface)
			extendsNode = ((AsInterface)node).getExtends();
		// An extends node with no type name is read as a function name; otherwise it is qualified
		// through the import table. An empty result falls back to Object.
		if (extendsNode != null) {
			extendsName = extendsNode.getTypeName();
			if (extendsName == null || extendsName.length() == 0) {
				extendsName = AsParse.getFunctionName(extendsNode);
			} else {
				extendsName = Type.getTypeName(extendsNode, asPackage.getImportTable());
			}
			if (extendsName == null || extendsName.length() == 0)
				extendsName = "Object";
		}
		Type type = createType(extendsName);
		if (type != null) {
			setSuperType(type);
			// if it isn't implicit, make this Type require the super type
			if (!type.isImplicit())
				addRequirement(type.getName());
		}
	}

	/**
	 * Creates a super ASType.
	 */
    private Type createType(String className)
    {
    	if (className == null)
    		return null;
        // a type naming itself resolves to itself instead of recursing
        if (className.equals(getClassName()))
        {
            return this;
        }
        else if (className.length() == 0)
        {
            // an empty name falls back to Object
            return createType("Object");
        }
        ASClassLoader loader = (ASClassLoader)getLoader();
        // A loader without a parent is reported as an error before the assertion fires.
        if (loader.getParent() == null)
            loader.error(new StringBuffer().append("null parent for ").append(loader).toString());
        Assert.testAssertion(loader.getParent() != null);
        // A missing class is reported and null returned, so the super type stays unset.
        Type type = loader.findType(className);
        if (type != null)
            return type;
        loader.error(new StringBuffer()
                .append("Could not find class '")
                .append(className).append("'...").toString());
        return null;
    }
}
