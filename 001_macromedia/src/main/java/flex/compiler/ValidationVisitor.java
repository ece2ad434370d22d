/*
 * Generates ActionScript that creates every validator of an MxmlDocument at startup. A call to the
 * setup function goes into startupCode. The function body creates each validator and initialises
 * it with its field, listener and properties, then wires any validate handler and registers it
 * with mx.validators.Validator. That body becomes one Script added to doc.scripts, and long lists
 * are split into chained functions.
 */
package flex.compiler;

import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.Script;
import flex.compiler.parser.Validator;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;

import java.util.Iterator;
import java.util.Map;

import macromedia.util.StringUtils;

public class ValidationVisitor
{
	public void doValidators(MxmlDocument doc)
	{
		// if we have no validators, we don't do anything
		if (doc.validators.isEmpty())
		{
			return;
		}

		// A document class "a.b.Main" gives "_a_b_Main_validationSetup".
		String functionName = "_" + StringUtils.substitute(doc.getClassName(), ".", "_") + "_validationSetup";
		String validatorType = "mx.validators.Validator";
		doc.startupCode.append("\t\t" + functionName + "();\n");

		// This one Script is set on every validator in the loop, and its text is filled in only
		// after the loop ends.
		Script script = new Script(true);
		StringBuffer theScript = new StringBuffer();
		theScript.append("\tfunction " + functionName + "()\n\t{\n\t\t");

		int count = 0;
		StringBuffer body = new StringBuffer();
		body.append("var _vclass = ");
		body.append(validatorType);
		body.append(";\n");
		body.append("\t\t_vclass._initForValidation(this);\n");
		body.append("\t\tvar _temp:");
		body.append(validatorType);
		body.append(";\n");
		for (Iterator i = doc.validators.values().iterator(); i.hasNext();)
		{
			Validator validator = (Validator)i.next();

			body.append("\t\t_temp = new ");
			body.append(validator.getType().getClassName());
			body.append("();\n");
			// make note of the line
			validator.setClassLineNumber(StringUtils.countLines(body.toString()));
			// The line count recorded just above comes from body alone, which does not contain the
			// function header lines kept in theScript.
			body.append("\t\t_temp._init(this, \"");
			body.append(validator.field);
			body.append("\", ");
			body.append("function() { return ");
			body.append(validator.field);
			body.append("; }, ");
			if (validator.listener != null && !validator.listener.equals(""))
			{
				body.append("function() { return ");
				body.append(validator.listener);
				body.append("; }");
			}
			else
			{
				body.append("null");
			}

			// properties
			body.append(", { ");
			Type type = validator.getType();
			Iterator it = validator.properties();
			boolean shouldPrependComma = false;
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				// field, listener and validate are emitted as the field argument, the listener
				// argument and the event handler, so they stay out of the properties literal.
				String propertyName = (String)entry.getKey();
				if ("field".equals(propertyName) || "listener".equals(propertyName) || "validate".equals(propertyName)) 
					continue;

				Property property = type.getProperty(propertyName);
				if (shouldPrependComma)
				{
					body.append(", ");
				}
				body.append(property.getName());
				body.append(": ");
				// The literal comes out as "{ a: x, b: y }", with a comma written only between
				// entries.
				body.append(SwcBuilder.formatExpr(property.getType(), entry.getValue()));
				shouldPrependComma = true;
			}
			body.append(" });\n");

			if (validator.getProperty("validate") != null)
			{
				body.append("\t\t_temp.addEventListener(\"validate\", mx.utils.Delegate.create(this, function(event) {\n");
				body.append("  "); // indent it a bit
				body.append(validator.getProperty("validate"));
				body.append("\n}));\n");
			}

			// register the instance with the validator class
			body.append("\t\t_vclass._addValidator(this, \"");
			body.append(validator.field);
			body.append("\", _temp);\n");

			// Set the compiled script
			validator.setScript(script);
			// With 120 validators, the 50th and the 100th each end the current function with a
			// call to the setup name plus 50 or 100, passing _vclass. With exactly 50 validators
			// there is no split, because no validator follows.
			++count;

			// every VALIDATORS_PER_FUNCTION validators, continue in a new function
			if (count % VALIDATORS_PER_FUNCTION == 0 && i.hasNext())
			{
				// call the next function
				body.append("\t\t" + functionName + "" + count + "(_vclass);\n");
				body.append("\t}\n");

				// start the next function
				body.append("\tfunction " + functionName + count + "(_vclass)\n");
				body.append("\t{\n\t\t");
				body.append("var _temp:");
				body.append(validatorType);
				body.append(";\n");
			}
		}
		// Emitted once, at the end of the last function in the chain.
		body.append("\t\t_vclass._optimizeValidators(this);\n");
		theScript.append(body.toString());
		theScript.append("\t}\n");
		script.setText(theScript.toString());		
		doc.scripts.add(script);
	}

	private static final int VALIDATORS_PER_FUNCTION = 50;
}
