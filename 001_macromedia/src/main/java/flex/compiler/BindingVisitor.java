/*
 * Generates ActionScript source for an MXML document's binding expressions and appends it to the
 * document's script list in a fixed order. doBindingsFirstPass emits a chain of setup functions,
 * with one block per binding from setupBinding, then a bindingExprs function, watcher stubs and a
 * startup call. Destination paths are built by getDestPathRoot, which walks the destination model
 * up to its root. numBindings and destinationMap belong to the instance and persist across calls;
 * destinationMap lets setupBinding pair up two-way bindings. doBindingsThirdPass later deletes the
 * generated bindingExprs function from the compiled class, so both passes must build the same
 * name.
 */
package flex.compiler;

import flex.compiler.parser.AnonymousObjectGraph;
import flex.compiler.parser.Array;
import flex.compiler.parser.BindingExpression;
import flex.compiler.parser.Model;
import flex.compiler.parser.MovieClip;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.Script;
import flex.compiler.parser.XML;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import macromedia.asc.AsFunction;
import macromedia.asc.AsNode;
import macromedia.asc.AsPackage;
import macromedia.asc.AsScope;
import macromedia.asc.AsString;
import macromedia.util.StringUtils;

public class BindingVisitor
{
	/**
	 * Next binding id. Ids index _barray in the generated code, so they must stay unique within
	 * one generated document.
	 */
	private int numBindings = 0;
	/**
	 * Maps a full destination property path to the binding that writes it, for find2way; the
	 * second binding of a matched pair is not added.
	 */
	private HashMap<String, BindingExpression> destinationMap = new HashMap<String, BindingExpression>();
	
	public void doBindingsFirstPass(MxmlDocument doc)
	{
		if (doc.bindingExpressions.isEmpty())
		{
			return;
		}
		
		String convertedClassName = "_" + StringUtils.substitute(doc.getClassName(), ".", "_");
		String bindingNameBase = convertedClassName + "_bindingSetup";
		String repeatableNameBase = convertedClassName + "_repeatableBindingSetup"; 
        String watcherNameBase = convertedClassName + "_watcherSetup";

        boolean hasRepeatables = false;

		doc.scripts.add(new Script("	// Bindings and watchers...\n", true));
		doc.scripts.add(new Script(
		    "	function " + bindingNameBase + "():Void\n" +
			"	{\n" +
			"		var _bclass = mx.binding.Binding;\n" +
			"		var _barray = new Array();\n" +
            "		var _bmclass = mx.binding.BindingManager;\n" +
			"		var _btemp;", true));

		int count = 0;
		for (Iterator<BindingExpression> iterator = doc.bindingExpressions.iterator(); iterator.hasNext(); )
		{
			BindingExpression be = iterator.next();
			setupBinding(be, doc);
			if (be.isRepeatable())
				hasRepeatables = true;

			count += 1;
			// Every FUNCTION_LIMIT bindings the current function is closed with a call to a
			// continuation named base plus count, passing the shared locals. With 120 bindings the
			// chain is base, base50 and base100. The hasNext check avoids an empty trailing
			// function when the count is an exact multiple.
			if (count % FUNCTION_LIMIT == 0 && iterator.hasNext())
			{
				doc.scripts.add(new Script(
				    "		" + bindingNameBase + count + "(_bclass, _bmclass, _barray);\n" +
					"	}\n" +
					"	function " + bindingNameBase + count + "(_bclass, _bmclass, _barray):Void\n" +
					"	{\n" +
					"		var _btemp;", true));
			}
		}

		// Closes whichever chained function is last, after calling the repeatable and watcher
		// setup functions with the filled _barray.
		StringBuffer bottomBuf = new StringBuffer();
        if (hasRepeatables)
        {
            bottomBuf.append("		" + repeatableNameBase + "(_barray);\n");
        }
        bottomBuf.append("		" + watcherNameBase + "(_barray);\n");
        bottomBuf.append("	}\n");
		doc.scripts.add(new Script(bottomBuf.toString(), true));

		doc.scripts.add(new Script(
		    "	function " + convertedClassName + "_bindingExprs():Void\n" +
			"	{", true));

		// Runs after the first loop because the bexpr names need the ids assigned by setupBinding.
		// Each statement is tagged with the binding's XML line number.
		for (Iterator<BindingExpression> iterator = doc.bindingExpressions.iterator(); iterator.hasNext(); )
		{
			BindingExpression be = iterator.next();
			StringBuffer buf = new StringBuffer();
			buf.append("		var ");
			buf.append("bexpr");
			buf.append(be.id);
			buf.append("; ");
			buf.append(getDestAssignment(getDestPathRoot(be, doc), be, be.getSrcExpression()));
			Script beScript = new Script(buf.toString(), true);
            beScript.setXmlLineNumber(be.xmlLineNumber, false);
			doc.scripts.add(beScript);
		}
		doc.scripts.add(new Script("	}\n", true));

		StringBuffer buf = new StringBuffer();
		// Declares _bindings and _watchers only when the type does not already have a _bindings
		// property.
		if (doc.getType().getProperty("_bindings") ==  null)
		{
            buf.append("	var _bindings:Array;\n");
            buf.append("	var _watchers:Array;\n");
            buf.append("\n");
		}

		// The watcher functions contain only typed local declarations.
		buf.append("	function " + watcherNameBase + "(_barray):Void\n	{\n");
		buf.append("		var _dummy1:mx.binding.PropertyWatcher; \n");
		buf.append("		var _dummy2:mx.binding.ArrayElementWatcher; \n");
        buf.append("		var _dummy3:mx.binding.FunctionReturnWatcher; \n");
		buf.append("	}\n\n");
		buf.append("	function " + watcherNameBase + "Bottom(_warray, _barray):Void\n	{\n");
		buf.append("	}\n\n");

		if (hasRepeatables)
		{
			buf.append("	function " + repeatableNameBase + "(_barray):Void\n	{\n");
            buf.append("		var _dummy1:mx.binding.RepeaterItemWatcher; \n");
			buf.append("	}\n");
		}
		doc.scripts.add(new Script(buf.toString(), true));

		// Startup code calls only the first function, which reaches the rest through the
		// continuation chain.
		doc.startupCode.append("		" + bindingNameBase + "();\n");
	}

    static final int FUNCTION_LIMIT = 50;

    private void setupBinding(BindingExpression expression, MxmlDocument doc)
	{
		// Repeatable bindings still consume an id, so bexpr names stay unique, but they emit
		// nothing here.
		expression.id = numBindings++;
        boolean isRepeatable = expression.isRepeatable();
		if (isRepeatable)
			return;

		Script script = new Script(true);
		script.setXmlLineNumber(expression.xmlLineNumber, false);
		StringBuffer buf = new StringBuffer();
        StringBuffer srcFunc = new StringBuffer();
        String destPathRoot;

        // Generate the srcFunc expression.
        srcFunc.append("function() { ");
        srcFunc.append("return ");
        srcFunc.append(expression.getSrcExpression());
        srcFunc.append("; }");
        // Generate the destFunc expression
        destPathRoot = getDestPathRoot(expression, doc);
        String destProperty = getDestProperty(destPathRoot, expression);
        // The destination path is placed inside a double-quoted string literal in the generated
        // code, so its quotes are escaped.
        String escapedDestProperty = 
            StringUtils.substitute(destProperty, "\"", "\\\"");
        StringBuffer destFunc = new StringBuffer();
        destFunc.append("function(_v) { ");
        destFunc.append(
            getDestAssignment(destPathRoot, expression, "_v").toString());
        destFunc.append("}");

        StringBuffer assignment = new StringBuffer();
        assignment.append("		_btemp = new _bclass(this, \n			");
        assignment.append(srcFunc.toString());
        assignment.append(",\n			");
        assignment.append(destFunc.toString());
        assignment.append(",\n			\"");
        assignment.append(escapedDestProperty);
        assignment.append("\");\n");
        
        buf.append(assignment.toString());
		buf.append("		_bmclass.addBinding(this, \"");
        buf.append(escapedDestProperty);
        buf.append("\", _btemp);\n");

		// Suppose an earlier binding A has source x and destination y.text, and this binding B has
		// source y.text and destination x. The map lookup on B's source y.text finds A, and A's
		// source x equals B's destination, so the two become counterparts. Without a match, B's
		// destination is recorded.
		BindingExpression twoWay = find2way(expression, destProperty);
		if (twoWay != null)
		{
			// The earlier binding's slot is already filled, because ids grow in emission order.
			String var = "_barray[" + twoWay.id + "]";
			buf.append("		");
			buf.append("_btemp.twoWayCounterpart = ");
			buf.append(var);
			buf.append(";\n		");
			buf.append(var);
			buf.append(".twoWayCounterpart = _btemp;\n");
		}
		else
			destinationMap.put(destProperty, expression);

        buf.append("		_barray[");
		buf.append(expression.id);
		buf.append("] = _btemp;");

		script.setText(buf.toString());
		doc.scripts.add(script);
	}

	/**
	 * Builds the root plus the lvalue and a closing bracket for array access. Literal XML
	 * destinations are written as .setValue(rightSide); every other destination gets a plain
	 * assignment.
	 */
	static String getDestAssignment(String destPathRoot, BindingExpression expression, String rightSide)
	{
		StringBuffer destBuff = new StringBuffer(destPathRoot);

		if (expression.getDestLValue() != null)
			destBuff.append(expression.getDestLValue());

		if (expression.isArrayAccess())
			destBuff.append("]");

		if (expression.isDestLiteralXML)
		{
			destBuff.append(".setValue(");
			destBuff.append(rightSide);
			destBuff.append(");");
		}
		else
		{
			destBuff.append(" = ");
			destBuff.append(rightSide);
			destBuff.append(";");
		}

		return destBuff.toString();
	}

    /**
     * Returns the full (dotted path) name for the destination property of this expression.
     */
	static String getDestProperty(String destPathRoot, BindingExpression expression)
	{
		if (expression.getDestProperty() == null)
            return destPathRoot;

        String destProperty;
        destProperty = destPathRoot + expression.getDestProperty();
        if (expression.isArrayAccess())
            destProperty += "]";

		return destProperty;
	}

    private static String getDestPathRoot(BindingExpression expression, MxmlDocument doc)
    {
        return getDestPathRoot(expression, doc, false);
    }

	/**
	 * Parents are pushed onto a stack, so popping yields the outermost model first. A model is
	 * skipped when its parent is an AnonymousObjectGraph whose shouldIgnoreRoot is true.
	 */
	static String getDestPathRoot(BindingExpression expression, MxmlDocument doc, boolean doRepeatable)
	{
		Model dest = expression.getDestination();
		if (dest == null)
			return "";

		StringBuffer destRoot = new StringBuffer();
		Stack<Model> destStack = new Stack<Model>();
		Model current = dest;

		while (current != null)
		{
			if ((current.getParent() != null) && (current.getParent() instanceof AnonymousObjectGraph)
				&& ((AnonymousObjectGraph)(current.getParent())).shouldIgnoreRoot())
			{
				// don't push it
			}
			else
				destStack.push(current);

			current = current.getParent();
		}

		// The outermost model kept, if it has an id and is not XML, an AnonymousObjectGraph or the
		// document root, is flagged emitId and registered in doc.ids.
		current = destStack.peek();		
		if (!(current instanceof XML)
			&& !(current instanceof AnonymousObjectGraph)
			&& !(current.equals(doc.root))
			&& (current.id != null))
		{
			current.emitId = true;
			doc.ids.put(current.id, current);
		}

		boolean inArrayExpr = false;
		
		// Each level adds its parent index, or else its id, or "this" for the document root. An
		// Array level opens "[" and the next segment closes it; other levels are joined by dots.
		// Example: the root, then an Array with id list, then an element whose parent index is 0,
		// gives this.list[0].
		while (!destStack.isEmpty())
		{
			current = destStack.pop();
			String idx = current.getParentIndex();
			if (idx == null)
			{
				if (current.equals(doc.root))
					idx = "this";
				else
					idx = current.id;
			}
			
			destRoot.append(idx);
			
			if (inArrayExpr)
			{
				destRoot.append("]");
				inArrayExpr = false;
			}
			
			if (current instanceof Array)
			{
				inArrayExpr = true;
				// A final Array level with no lvalue gets no bracket.
				if (destStack.isEmpty() && expression.getDestLValue() == null)
				{
					// do not add this...
				}
				else
				{
					destRoot.append("[");					
				}
			}
			else if (!destStack.isEmpty())
			{
				destRoot.append(".");
			}
		}

        // Adds one [_indices[i]] per repeater level, and assumes the last model popped is a
        // MovieClip.
        if (doRepeatable && expression.isRepeatable())
        {
            MovieClip mc = (MovieClip)current;
            for (int i = 0; i < mc.getRepeaterLevel(); i++)
            {
                destRoot.append("[_indices[");
                destRoot.append(i);
                destRoot.append("]]");
            }
        }

		// A trailing dot joins the destination property, except for array access, where the
		// property goes inside the open bracket.
		if (expression.getDestProperty() != null 
			&& !expression.isArrayAccess())
			destRoot.append(".");

		return destRoot.toString();
	}

	private BindingExpression find2way(BindingExpression srcExpression, String destProperty)
	{
		BindingExpression matchExpression =
			destinationMap.get(srcExpression.getSearchableSrcExpression());

		if (matchExpression != null
			&& destProperty.equals(matchExpression.getSearchableSrcExpression()))
			return matchExpression;
		
		return null;
	}
	
	/**
	 * Finds the compiled package by class name and removes the bindingExprs function from the
	 * class scope and the first matching function node from the package body. It returns early
	 * when the function was never generated.
	 */
	public static void doBindingsThirdPass(MxmlDocument document)
	{
        String bindingFunctionName = "_" + StringUtils.substitute(document.getClassName(), ".", "_") + "_bindingExprs";
        AsPackage docPackage = (AsPackage)document.stage.loader.m_packageMap.get(document.getClassName());
        AsScope docScope = docPackage.getClassScope();

        AsFunction bindingExprFunc = (AsFunction) docScope.lookupProperty(bindingFunctionName);
        if (bindingExprFunc == null)
        {
            // there are no <mx:Binding>s, either code or databinding...
            return;
        }
        
        // Remove the reference in the class scope
        docScope.removeProperty(bindingFunctionName);
        
        // Remove the definition in the code
        AsNode classFuncContainer = docPackage.getPackageNode().getBody();
        for (int i = 0; i < classFuncContainer.getNumChild(); i++)
        {
            AsNode thisNode = classFuncContainer.getChild(i);
            if (thisNode instanceof AsFunction)
            {
                AsString funcName = ((AsFunction) thisNode).getName();
                if (bindingFunctionName.equals(funcName.getString()))
                {
                    classFuncContainer.removeChild(i);
                    break;
                }
            }
        }
    }	
}
