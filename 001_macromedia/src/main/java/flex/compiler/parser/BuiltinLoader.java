/*
 * Loads the built-in ActionScript classes. The constructor recursively scans each path directory
 * for .as files and caches dotted class names, which hasClassName answers from. load() resolves
 * core types into public static fields, adds inspectable properties to MovieClip, and defines
 * synthetic Event, Effect and Style types. Those static fields are shared by every caller and stay
 * null until load() runs.
 */
package flex.compiler.parser;

import flex.compiler.ASClassLoader;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;
import flex.util.ServerUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import macromedia.util.Assert;
import macromedia.util.FileUtils;

public final class BuiltinLoader extends ASClassLoader
{
	public static Type ObjectType;
	public static Type StringType;
	public static Type NumberType;
	public static Type BooleanType;
	public static Type FunctionType;
	public static Type ArrayType;
	public static Type XMLDocType;
	public static Type ColorType;

	public static Type Event;	// The Event class

	public static final int COLOR = 20;
	public static final int ACTIONSCRIPT = 21;
	public static final int XML = 22;
	
	/**
	 * A second construction fails the assertion unless ServerUtil.isDotNet() is true.
	 */
	private static boolean initialized = false;
	
	public BuiltinLoader(String[] aspath)
	{
		super(aspath, true, null);
		setBuiltin(true);
		for(int i=0;i<aspath.length;i++)
			cacheKnownClassNames(aspath[i], "", knownClasses);
		Assert.testAssertion(!initialized || ServerUtil.isDotNet(), "Multiple instances of BuiltinLoader singleton detected!");
		initialized = true;
	}
	
	/**
	 * Field initializers run after super() and before the rest of the constructor body, so this
	 * set already exists when the constructor's scan fills it.
	 */
	private Set knownClasses = new HashSet();

	public void load()
	{
		StringType = findType("String");
		NumberType = findType("Number");
		BooleanType = findType("Boolean");
		ObjectType = findType("Object");
		FunctionType = findType("Function");
		ArrayType = findType("Array");
		ColorType = findType("Color");
		XMLDocType = findType("XML");

		// The five properties are added to the MovieClip type each time load() runs.
		Type MovieClipType = findType( "MovieClip" );
		MovieClipType.addProperty( createBuiltinProperty( "class", StringType ) );
        MovieClipType.addProperty( createBuiltinProperty( "x", NumberType ) );
        MovieClipType.addProperty( createBuiltinProperty( "y", NumberType ) );
        MovieClipType.addProperty( createBuiltinProperty( "width", NumberType ) );
        MovieClipType.addProperty( createBuiltinProperty( "height", NumberType ) );

		Event = register("Event", FunctionType);
		
		register("Effect", StringType);
		register("Style", StringType);

		findType( "System" );
		findType( "TextField" );

	}

	//--------------------------------------------------------------------
	/**
	 * This call creates a builtin property, marked as inspectable.
	 *
	 * @param name The property name 
	 * @param type The property type
	 */
	private Property createBuiltinProperty( String name, Type type )
	{
        // Create and return the property
		Property property = new Property( name, type.getClassName(), null );
        CustomAttribute inspectable = new CustomAttribute("Inspectable");
        inspectable.addParameter( "true" );
        property.addAttribute( inspectable );
        return property;
	}
	
	/**
	 * Creates a BuiltinType that shares superType's type id and has no properties, then defines it
	 * in this loader.
	 */
	private Type register(String className,
						  Type superType)
	{
		Type registered = new BuiltinType(className, superType, superType.getTypeID(), new Property[0]);
		registered.setClassName(className);
		registered.setLoader(this);
		define(registered);
		return registered;
	}

	protected boolean hasClassName(String classname)
	{
		return knownClasses.contains(classname);
	}
	
	/**
	 * The builtin loader knows no package names; this always returns false.
	 */
	public boolean hasPackageName(String packageName)
	{
		return false;
	}

	/**
	 * Class names are built from relative paths: dir/mx/core/Button.as becomes "mx.core.Button"
	 * and a top-level Object.as becomes "Object". Only a root-level toplevel.as is skipped, since
	 * nested files carry a package prefix. A null listing ends the loop with nothing added.
	 */
	private void cacheKnownClassNames(String dir, String packageName, Set classNameSet)
	{
		File d = new File(dir);

		File[] files = FileUtils.listFiles(d);
		for (int i=0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				String name = packageName;
				if (packageName.length() != 0)
					name = packageName + ".";
				cacheKnownClassNames(files[i].getAbsolutePath(), name + files[i].getName(), classNameSet);
			}
			else
			{
				String name = files[i].getName();
				if (name.endsWith(".as"))
				{
					name = name.substring(0, name.length() - ".as".length());
					if (packageName.length() != 0)
						name = packageName + "." + name;
					if (!"toplevel".equals(name))
						classNameSet.add(name);
				}
			}
		}
	}

}
