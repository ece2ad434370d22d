package flex.compiler.parser;

import flex.tools.PrettyPrinter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Watches the value a function returns; its arguments trigger it.
 */
public class FunctionReturnWatcher extends EvaluationWatcher
{
	public String functionName;
	public BindingExpression bindingExpression;
	public boolean isNew;

	public FunctionReturnWatcher(int id, BindingExpression bindingExpression, String functionName)
	{
		super(id, bindingExpression);
		this.bindingExpression = bindingExpression;
		this.functionName = functionName;
	}

	/**
	 * The argument list of the call; empty when there is none.
	 */
	public String getEvaluationPart()
	{
		// No expression means no arguments: "".
		if (evaluationNode == null)
			return "";

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		PrettyPrinter pp = new PrettyPrinter(pw);
		for (int i = 0; i < evaluationNode.getNumChild(); i++)
		{
			// Arguments are printed in order, separated by ", ".
			if (i > 0)
				pw.print(", ");
			pp.node(evaluationNode.getChild(i));
		}
		// Flushed so that everything printed is in sw before it is read.
		pw.flush();
		return sw.toString();
	}
}
