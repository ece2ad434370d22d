/*
 * Emits code for a composite effect: first its own code, then the code of each child in order.
 * Child variable numbers come from the shared counter.
 */
package flex.compiler.parser;

import flex.compiler.reflect.Type;

import java.util.ArrayList;
import java.util.List;

public class CompositeEffect extends Effect
{
	CompositeEffect(String uri, String name, Type type)
	{
		super(uri, name, type);
	}

	public List effects = new ArrayList(); // the children

	public String toCode(int[] counter,
						 List importEffects)
	{
		int num = counter[0];
		StringBuffer out = new StringBuffer(super.toCode(counter, importEffects));
		StringBuffer end = new StringBuffer();

		// cycle thru children
		for (int j = 0; j < effects.size(); j++)
		{
			Effect effect = (Effect)effects.get(j);
			counter[0]++;
			// The addChild lines are collected separately and appended after all child code.
			// Example: with counter[0] at 3 and two children that do not advance it, the children
			// become e4 and e5, and "e3.addChild(e4)" and "e3.addChild(e5)" come last.
			end.append("\t\t\t\te" + num + ".addChild(e" + counter[0] + ");\n");

			out.append(effect.toCode(counter, importEffects));
		}

		out.append(end.toString());
		return out.toString();
	}
}
