/*
 * Describes a built-in class as a Type named with the "__Packages." prefix, marked internal and
 * implicit, with priority 10 and location "(built-in)". The supertype and each property type's
 * name are recorded as requirements when it is constructed. setTag fails an assertion on any call,
 * so no tag can be attached.
 */
package flex.compiler.parser;

import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;

import java.util.Iterator;

import macromedia.swf.tags.DefineTag;
import macromedia.util.Assert;

public class BuiltinType extends Type
{
	public BuiltinType(String name,
					   Type superType,
					   int code,
					   Property[] properties)
	{
		super("__Packages." + name, null);
		setSuperType(superType);
		setClassName(name);
		setTypeID(code);

		for (int i = 0; i < properties.length; i++)
			addProperty(properties[i]);

		// Runs after the properties are added so their types are included among the requirements.
		computePrerequisites();
		setPriority(10);
		setInternal(true);
		setSynthetic(false);
		setImplicit(true);
		setLocation("(built-in)");
	}

	public void setTag(DefineTag tag)
	{
		Assert.testAssertion(false);
	}

	private void computePrerequisites()
	{
		if (getSuperType() != null)
		{
			addRequirement(getSuperType().getName());
		}

		for (Iterator i = properties(); i.hasNext(); )
		{
			Property property = (Property)i.next();
			Assert.testAssertion(property != null);
			Assert.testAssertion(property.getType() != null);
			addRequirement(property.getType().getName());
		}
	}
	
	public String toString()
	{
		return "BuiltinType " + getClassName();
	}

}
