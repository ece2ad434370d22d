package flex.compiler.parser;

import flex.compiler.SwcBuilder;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An effect defined in MXML; its properties are set on the effect object
 * when the code of its registration function runs.
 */
public class Effect extends Model
{
	private String uri;
	private String localName;

	public Effect(String uri, String localName, Type type)
	{
		super(type);
		this.uri = uri;
		this.localName = localName;
	}

	/**
	 * Code that creates this effect on "target" into the variable e&lt;counter[0]&gt;.
	 * A class of mx.effects is added to importEffects.
	 */
	public String toCode(int[] counter, List importEffects)
	{
		// The counter is not advanced here, so the caller must advance it before the next effect
		// to get a new variable name.
		String var = "e" + counter[0];
		String className = getType().getClassName();
		// Each mx.effects class is added once, whatever the number of effects of that class.
		if (className.startsWith("mx.effects.") && !importEffects.contains(className))
			importEffects.add(className);

		StringBuffer out = new StringBuffer();
		out.append("\t\t\t\tvar " + var + " = new " + className + "(target);\n");
		for (Iterator i = properties(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();
			Property property = getType().getProperty(name);
			out.append("\t\t\t\t");
			// A property of the type is assigned by its declared kind. Other names get a plain
			// assignment of formatExpr's text.
			if (property != null)
				out.append(SwcBuilder.formatPropertyAssignment(property, var, entry.getValue()));
			else
				out.append(var + "." + name + " = " + SwcBuilder.formatExpr(entry.getValue()) + ";\n");
		}
		return out.toString();
	}
}
