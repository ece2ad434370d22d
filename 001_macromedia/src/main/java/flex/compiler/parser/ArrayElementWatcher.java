/*
 * Watches an array element binding by keeping the index expression node and rendering it back to
 * ActionScript text with PrettyPrinter; with no index node the evaluation part is the empty
 * string.
 */
package flex.compiler.parser;

import flex.tools.PrettyPrinter;

import java.io.PrintWriter;
import java.io.StringWriter;

import macromedia.asc.AsNode;

/**
 * Specialization of variable watcher that also checks
 * the index of the array.
 */
public class ArrayElementWatcher extends EvaluationWatcher
{
    public ArrayElementWatcher(int id, BindingExpression bindingExpression,
							   AsNode indexNode)
	{
		super(id, bindingExpression);
		evaluationNode = indexNode;
	}

	public String getEvaluationPart()
	{
		if (evaluationNode == null)
			return "";

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		PrettyPrinter pp = new PrettyPrinter(pw);
		pp.node(evaluationNode);
		return sw.toString();
	}


}
