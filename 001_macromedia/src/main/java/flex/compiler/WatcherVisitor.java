/*
 * Finds what each binding expression in an MXML document depends on, builds watcher trees for
 * those dependencies, and turns them into generated ActionScript setup functions that are parsed
 * and spliced into the document class. execute resets the shared state: the root watcher map, the
 * list of array element watchers, the stacks of enclosing array-element and function-return
 * watchers, and the id and line counters. It then walks each compiled binding expression through
 * watchExpression and its helpers, which create, reuse and link watchers according to the shape of
 * the expression tree. Afterwards the writer methods emit the watcher setup functions and the
 * repeatable binding setup functions, and compileAndReplaceFunctions parses that text and swaps
 * the resulting functions into the class scope and the package body. All writers share
 * watcherFunctionLineCount, which splits the generated code into chained functions after every
 * FUNCTION_LIMIT emitted items.
 */
package flex.compiler;

import flex.compiler.parser.ArrayElementWatcher;
import flex.compiler.parser.BindingExpression;
import flex.compiler.parser.BuiltinLoader;
import flex.compiler.parser.EvaluationWatcher;
import flex.compiler.parser.FunctionReturnWatcher;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.PropertyWatcher;
import flex.compiler.parser.RepeaterWatchers;
import flex.compiler.parser.Watcher;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Type;
import flex.tools.PrettyPrinter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import macromedia.asc.AsArrayReference;
import macromedia.asc.AsAttributes;
import macromedia.asc.AsCallFunction;
import macromedia.asc.AsClassScope;
import macromedia.asc.AsDeclareVars;
import macromedia.asc.AsFunction;
import macromedia.asc.AsList;
import macromedia.asc.AsLocalVar;
import macromedia.asc.AsNode;
import macromedia.asc.AsOper;
import macromedia.asc.AsPackage;
import macromedia.asc.AsPackageManager;
import macromedia.asc.AsProperties;
import macromedia.asc.AsProperty;
import macromedia.asc.AsScope;
import macromedia.asc.AsString;
import macromedia.asc.AsVariable;
import macromedia.asc.CodeGenException;
import macromedia.asc.NodeTypes;
import macromedia.util.Assert;
import macromedia.util.StringUtils;

/**
 * Each instance serves one document for one pass; doWatcherPass builds it and execute
 * reinitialises the per-pass collections before any walking starts.
 */
class WatcherVisitor
{
    /**
     * Supplies the class name, the binding expression list, the loader, the report buffer and the
     * path used in warnings.
     */
    private MxmlDocument document;
    private boolean debug;
        
    private BindingExpression currentBindingExpression;
    /**
     * Assigned at the start of execute; compileAndReplaceFunctions and the root-level function
     * lookups read it afterwards, so those must not run before execute.
     */
    private AsPackage docPackage; // package that holds the document
    
    /**
     * Top-level property watchers are keyed by their name, so every expression that starts with
     * the same name shares one watcher. Function return watchers are keyed by name plus id, so
     * each call gets its own entry.
     */
    private Map rootWatchers;
    /**
     * Collected separately from the root trees because they are written in a second loop, sorted
     * by id.
     */
    private List allArrayElementWatchers;
    /**
     * Pre-incremented before each use, so the first watcher gets id 1; the ids become the slots of
     * _warray in the generated code.
     */
    private int currentWatcherId;
    private Stack currentArrayElementWatchers; // inner-most ArrayElement at top
    /**
     * Watchers created while a call's parameters are walked register with the top entry as
     * triggering watchers.
     */
    private Stack currentFunctionReturnWatchers; // inner-most FunctionReturn at top

	/**
	 * Counts emitted items across every writer method rather than text lines; it keeps growing, so
	 * each multiple of FUNCTION_LIMIT gives a unique suffix for the next chained function name.
	 */
	private int watcherFunctionLineCount; 
	private String watcherFunctionNameBase; 
	private String repeatableFunctionNameBase; 
	private String bindingFunctionName; 
	
	/**
	 * After this many counted items a generated function ends with a call to a freshly opened
	 * continuation function.
	 */
	private static final int FUNCTION_LIMIT = 50; // lines

    /**
     * Derives the generated function names from the class name, with dots replaced and a leading
     * underscore; for example app.Main gives _app_Main_bindingExprs,
     * _app_Main_repeatableBindingSetup and _app_Main_watcherSetup.
     */
    public WatcherVisitor(MxmlDocument document, boolean debug)
    {
		this.document = document;
		this.debug = debug;
        
        String convertedClassName = "_" + StringUtils.substitute(document.getClassName(), ".", "_");
		bindingFunctionName = convertedClassName + "_bindingExprs";
        repeatableFunctionNameBase = convertedClassName + "_repeatableBindingSetup";
		watcherFunctionNameBase = convertedClassName + "_watcherSetup";
	}
    
	/**
	 * Creates watchers for every binding expression of the document and
	 * replaces the generated watcher setup and repeatable binding setup
	 * functions. Returns false if the generated code can't be parsed.
	 */
	public boolean execute() throws CodeGenException
    {
        // Get document class definition
        docPackage = (AsPackage)document.stage.loader.m_packageMap.get(document.getClassName());
        // The document class must already be in the loader's package map; its class scope is where
        // the generated binding functions are looked up and replaced.
        AsScope docScope = docPackage.getClassScope();
        
        // See if document has binding expressions at all
        AsFunction bindingExprFunc =
            (AsFunction)docScope.lookupProperty(bindingFunctionName);
        // A class without the binding expression function has nothing to watch, which counts as
        // success.
        if (bindingExprFunc == null)
        {
            // No binding expressions in document.  Done.
            return true;
        }
        
        // The list is sorted by id because the loop below fetches expressions with get(bindingId);
        // that lookup finds the right entry only when ids match positions after sorting. The later
        // writer loops also emit in id order.
        Collections.sort(document.bindingExpressions, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                int v1 = ((BindingExpression)o1).id;
                int v2 = ((BindingExpression)o2).id;
    
                return (v1 < v2) ? -1
                               : (v1 == v2) ? 0 : 1;
            }
        });

        // Create map from root names to watchers and list of array element watchers
        rootWatchers = new HashMap();
        // These collections are recreated on every call, so watcher trees from an earlier run are
        // never reused.
        allArrayElementWatchers = new ArrayList();
        currentArrayElementWatchers = new Stack();
        currentFunctionReturnWatchers = new Stack();
        currentWatcherId = 0;
		watcherFunctionLineCount = 0;
        
        // Walk all binding expressions creating Watchers that observe changes
        // to properties referenced by those expressions.
        // The declarations may continue in another function, which is then
        // walked the same way.
        AsList expressionDeclarations = bindingExprFunc.getBody();
        // The body alternates between a declaration and the node that follows it, whose second
        // child holds the expression, so the loop steps by two. A call statement in a declaration
        // slot moves the walk into another function.
        for (int i = 0; i < expressionDeclarations.getNumChild(); i+=2)
        {
            // The declaration
            AsNode decl = expressionDeclarations.getChild(i);
            if (decl instanceof AsDeclareVars)
            {
        AsLocalVar exprVar = (AsLocalVar)((AsDeclareVars)decl).getVars().getChild(0);
        
        // The variable name carries the binding id after the bexpr prefix; for example bexpr7
        // gives id 7.
        int bindingId = Integer.parseInt(((AsString)exprVar.getName()).getString().substring("bexpr".length()));
        currentBindingExpression = (BindingExpression)document.bindingExpressions.get(bindingId);
        AsNode expressionNode = expressionDeclarations.getChild(i+1).getChild(1);
        // Each expression starts with an empty chain because its first name resolves against the
        // document itself, and it is not in a function call position.
        watchExpression(expressionNode, new LinkedList(), false);
                
		        // The walk has just put temporary index text on repeater variables and currentItem
		        // or currentIndex nodes. The expression is printed now so the source captures that
		        // text, and only then are the strings reset; swapping these two steps would lose
		        // the rewriting.
		        if (currentBindingExpression.isRepeatable())
		        {
					// write out the binding expression source expression with variable corrections
					StringWriter sw = new StringWriter();
					PrettyPrinter pp = new PrettyPrinter(new PrintWriter(sw));
					pp.node(expressionNode);
					currentBindingExpression.resetSrcExpression(sw.toString());
					currentBindingExpression.resetStrings();
		        }            
            }
            else if (decl instanceof AsCallFunction)
            {
                // Following another function call. The called function will
                // have values so just redo this loop.
                
                AsCallFunction call = (AsCallFunction)decl;
                // The called function's name selects the next function whose body holds more
                // declarations.
                String funcName = ((AsString)((AsVariable)call.getName()).getVariable()).getString();
                bindingExprFunc = (AsFunction)docScope.lookupProperty(funcName);
                expressionDeclarations = bindingExprFunc.getBody();
                // Set to -2 so the loop's i+=2 restarts at index 0 of the new body.
                i=-2;
            }
        }
        
        // Repeatable setup is generated only after the watcher setup compiled; an empty string
        // from its writer means there are no repeatable bindings, so no second parse is needed.
        boolean success = compileAndReplaceFunctions("generated version of _watcherSetup", writeNewWatcherSetupFunctions());
        if (success)
        {
			// write out new repeatable binding setup
			String function = writeNewRepeatableBindingSetupFunctions();
			if (!"".equals(function))
			{
				success = compileAndReplaceFunctions("generated version of _repeatableBindingSetup", function);
			}
        }
        
        return success;
    }

	/**
	 * Compile a string version of the function and replace them in the parse tree.
	 */
	private boolean compileAndReplaceFunctions(String moduleName, String functionBody)
	{
		// The new functions go into two places, the class scope used for lookups and the package
		// body that holds the function nodes, and both must end up with the same node.
		AsScope docScope = docPackage.getClassScope();
		AsList classFuncContainer = docPackage.getPackageNode().getBody();

		// Parse messages go to the document's report buffer under the given module name, so
		// generated-code errors can be told apart by that label.
		CodeGenContext code = new CodeGenContext(0, 0, document.stage.loader, this.debug, document.reportBuf,
												 moduleName, false);
		code.append(functionBody);
		// A null result means the generated text did not parse; false is returned without changing
		// scope or tree.
		AsNode parsed = code.parseOnly(true);
		if (parsed != null)
		{
			for (int j = 0; j < parsed.getNumChild(); j++)
			{
				// The generated source holds only top-level function definitions, so each child is
				// cast straight to a function.
				AsFunction parsedFunction = (AsFunction)parsed.getChild(j);
				String nameOfParsedFunction = parsedFunction.getName().getString();
				// Remove old function from scope and put in the new one
				AsNode replaced = docScope.replaceProperty(nameOfParsedFunction, parsedFunction);

				// A non-null result means the scope held a function of that name, so the matching
				// node in the package body is swapped as well; the break stops at the first name
				// match.
				if (replaced != null)
				{
					// replaced existing node, now replace it in the AST
					for (int i = 0; i < classFuncContainer.getNumChild(); i++)
					{
						AsNode thisNode = classFuncContainer.getChild(i);
						if (thisNode instanceof AsFunction)
						{
							AsString funcName = ((AsFunction)thisNode).getName();
							if (nameOfParsedFunction.equals(funcName.getString()))
							{
								classFuncContainer.setChild(i, parsedFunction);
								break;
							}
						}
					}
				}
				else
				{
					// Didn't find old one, so just append.
					classFuncContainer.addChild(parsedFunction);
				}
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Builds one template per repeatable binding: a source function returning the rewritten
	 * expression for given _indices, a destination function assigning _v, and the destination
	 * property, all passed to a RepeatableBinding stored in _barray at the binding's id and
	 * registered with the BindingManager. Returns an empty string when no binding is repeatable.
	 */
	private String writeNewRepeatableBindingSetupFunctions()
	{
		StringBuffer buf = new StringBuffer();
		int count = 0;
		
		Iterator iterator = document.bindingExpressions.iterator();
        while (iterator.hasNext())
        {
			BindingExpression expression = (BindingExpression)iterator.next();

			// Non-repeatable bindings get no template and do not add to the count used for
			// splitting.
			if (!expression.isRepeatable())
				continue;
			
			// create variable reference
			String var = "_barray[" + expression.id + "]";
			
			// create source function
			StringBuffer srcFunc = new StringBuffer();
			// The source function gets _indices, which the rewritten expression uses for per-level
			// repeater indices.
			srcFunc.append("function(_indices) { ");
			srcFunc.append("return ");
			srcFunc.append(expression.getSrcExpression());
			srcFunc.append("; }");
			
			// create destination property and function
			String destProperty = BindingVisitor.getDestProperty(BindingVisitor.getDestPathRoot(expression, document, false), expression);				        	            
			StringBuffer destFunc = new StringBuffer();
			destFunc.append("function(_v, _indices) { ");
			destFunc.append(BindingVisitor.getDestAssignment(BindingVisitor.getDestPathRoot(expression, document, true), expression, "_v").toString());
			destFunc.append("}");
			
			// create expression assignment
			StringBuffer assignment = new StringBuffer();
			assignment.append("\t");
			assignment.append(var);
			assignment.append(" = new _rbclass(this,\n\t\t");
			assignment.append(srcFunc.toString());
			assignment.append(",\n\t\t");
			assignment.append(destFunc.toString());
			assignment.append(",\n\t\t\"");
			assignment.append(destProperty);
			assignment.append("\");\n");
			
			// add to function body
			buf.append(assignment.toString());
			
			// add to binding manager's set of templates
			buf.append("\t_bmclass.addBindingTemplate(this, \"");
			buf.append(destProperty);
			buf.append("\", ");
			buf.append(var);
			buf.append(");\n");
			
			// increment the count and create a new function if appropriate
			count++;
            // After every 50th repeatable binding, if the list has more entries, the current
            // function ends by calling a new function, for example
            // _app_Main_repeatableBindingSetup50. It receives the two class references as
            // parameters so the following lines can still use them.
            if (count % FUNCTION_LIMIT == 0 && iterator.hasNext())
            {
                buf.append("\t" + repeatableFunctionNameBase + count + "(_barray, _bmclass, _rbclass);\n");
                buf.append("}\n");
                buf.append("function " + repeatableFunctionNameBase + count + "(_barray, _bmclass, _rbclass):Void\n{\n");
            }
		}
		
		// The header opens the first function and declares the class shortcuts; the closing brace
		// added here ends whichever function was opened last.
		if (buf.length() > 0)
		{
			// put the whole thing in one function
			StringBuffer wholeFunction = new StringBuffer();
			wholeFunction.append("function " + repeatableFunctionNameBase + "(_barray):Void\n{\n");
			wholeFunction.append("\tvar _bmclass = mx.binding.BindingManager;\n");
			wholeFunction.append("\tvar _rbclass = mx.binding.RepeatableBinding;\n");
			wholeFunction.append(buf.toString());
			wholeFunction.append("}\n");
			return wholeFunction.toString();
		}
		else
		{
			return buf.toString();
		}
	}

    /**
     * Emits two chains of functions. The top chain creates every watcher in _warray and ends by
     * calling the Bottom chain. The Bottom chain links watchers to parents, children and bindings,
     * marks UIComponent watchers and runs create-time bindings, so no linking statement runs
     * before every watcher exists.
     */
    private String writeNewWatcherSetupFunctions()
    {
        StringWriter topSW = new StringWriter();
        PrintWriter topPW = new PrintWriter(topSW);

        StringWriter bottomSW = new StringWriter();
        PrintWriter bottomPW = new PrintWriter(bottomSW);
        
        topPW.println("function " + watcherFunctionNameBase + "(_barray):Void\n{");
        // _warray is local to the first function and is handed along every chained call as a
        // parameter.
        topPW.println("\tvar _warray = new Array();");

		bottomPW.println("function " + watcherFunctionNameBase + "Bottom(_warray, _barray):Void\n{");
		// Declared in each Bottom function because writePropertyWatcherAddBindings may write
		// statements that assign and use it.
		bottomPW.println("\tvar _tempWatcher;");
        
        // HashMap order is unspecified, but each watcher is written to its own id slot, so the
        // order only affects where the text appears, not which slot is filled.
        Iterator iterator = rootWatchers.values().iterator();
        while (iterator.hasNext())
        {
            Watcher watcher = (Watcher)iterator.next();
            writeWatcher(watcher, null, topPW, bottomPW);

            // Each root tree counts once here, in addition to any per-binding counts added while
            // it was written. For example, when the count reaches 50 the top function calls
            // _app_Main_watcherSetup50(_warray, _barray) and a function of that name is opened,
            // and the Bottom chain does the same with its Bottom50 name.
            if (++watcherFunctionLineCount % FUNCTION_LIMIT == 0)
            {
                topPW.println ("\t" + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray);");
                topPW.println ("}");
                topPW.println ("function " + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray):Void {");

                bottomPW.println ("\t" + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray);");
                bottomPW.println ("}");
                bottomPW.println ("function " + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray):Void {");
                bottomPW.println ("\tvar _tempWatcher;");
            }
        }
        
        // Sort array element watchers by descending id.
        Collections.sort(allArrayElementWatchers, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Integer id1 = new Integer(((ArrayElementWatcher)o1).id);
                Integer id2 = new Integer(((ArrayElementWatcher)o2).id);
    
                return -(id1.compareTo(id2));
            }
        });
        
        // Output all the array element watchers
        iterator = allArrayElementWatchers.iterator();
        while (iterator.hasNext())
        {
            writeArrayElementWatcher((ArrayElementWatcher)iterator.next(), topPW, bottomPW);
			
			if (++watcherFunctionLineCount % FUNCTION_LIMIT == 0)
			{
				topPW.println ("\t" + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray);");
				topPW.println ("}");
				topPW.println ("function " + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray):Void {");

				bottomPW.println ("\t" + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray);");
				bottomPW.println ("}");
				bottomPW.println ("function " + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray):Void {");
				bottomPW.println ("\tvar _tempWatcher;");
			}
        }
        
		// Mark any UIComponent watchers.
        iterator = document.bindingExpressions.iterator();
        while (iterator.hasNext())
        {
            BindingExpression bindingExpression = (BindingExpression)iterator.next();
            if (bindingExpression.getUIComponentWatcher() != null)
            {
				bottomPW.print("\t_barray[");
				bottomPW.print(bindingExpression.id);
				bottomPW.print("].uiComponentWatcher = ");
				bottomPW.print(bindingExpression.getUIComponentWatcher().id);
				bottomPW.println(";");

				if (++watcherFunctionLineCount % FUNCTION_LIMIT == 0)
				{
					topPW.println ("\t" + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray);");
					topPW.println ("}");
					topPW.println ("function " + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray):Void {");

					bottomPW.println ("\t" + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray);");
					bottomPW.println ("}");
					bottomPW.println ("function " + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray):Void {");
					bottomPW.println ("\tvar _tempWatcher;");
				}
            }
        }

        // Execute any required bindings.
        iterator = document.bindingExpressions.iterator();
        while (iterator.hasNext())
        {
            BindingExpression bindingExpression = (BindingExpression)iterator.next();
			if (bindingExpression.executeOnCreate)
            {
				bottomPW.print("\t_barray[");
				bottomPW.print(bindingExpression.id);
				bottomPW.println("].execute();");

				if (++watcherFunctionLineCount % FUNCTION_LIMIT == 0)
				{
					topPW.println ("\t" + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray);");
					topPW.println ("}");
					topPW.println ("function " + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray):Void {");

					bottomPW.println ("\t" + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray);");
					bottomPW.println ("}");
					bottomPW.println ("function " + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray):Void {");
					bottomPW.println ("\tvar _tempWatcher;");
				}
            }
        }


        // The top chain ends by calling the first Bottom function, so creation finishes before
        // linking begins.
        topPW.println ("\t" + watcherFunctionNameBase + "Bottom" + "(_warray, _barray);");
        topPW.println ("}");
        
        // Append the new watchers and bindings to any existing ones.
        bottomPW.println("\t_watchers = (_watchers == null) ? _warray : _watchers.concat(_warray);");
        bottomPW.println("\t_bindings = (_bindings == null) ? _barray : _bindings.concat(_barray);");
        bottomPW.println("}");
        
        // Both chains go into one source text, so a single parse produces every function.
        return topSW.toString() + bottomSW.toString();
    }
    
    /**
     * Outputs the AS that will create a Watcher object, followed recursively
     * by its children.
     * 
     * @param parent null for a root watcher.
     * 
     * @param instantiationWriter receives the watcher instantiations.
     * 
     * @param additionalWriter receives the code that links the watcher to
     * its parent and its bindings.
     */
    private void writeWatcher(Watcher watcher, Watcher parent, PrintWriter instantiationWriter, PrintWriter additionalWriter)
    {
        // If we're writing self...
        if (watcher.shouldWriteSelf())
        {
            // First instantiate the watcher.
            instantiationWriter.print("\t_warray[");
            instantiationWriter.print(watcher.id);
            instantiationWriter.print("] = ");
    
            // This test comes before the PropertyWatcher test because an Item is handled as a
            // PropertyWatcher (it is cast to one below) and needs its own constructor, which reads
            // the parent's slot.
            if (watcher instanceof RepeaterWatchers.Item)
            {
                // Repeater item watchers are handled a bit differently
                instantiationWriter.print("new mx.binding.RepeaterItemWatcher(_warray[");
                instantiationWriter.print(parent.id);
                instantiationWriter.println("]);");
                // The instantiation writer goes in as the first writer argument because the
                // splitting code inside that method opens the next function in both chains.
                writePropertyWatcherAddBindings((PropertyWatcher)watcher, instantiationWriter, additionalWriter);
            }
            else if (watcher instanceof PropertyWatcher)
            {
                instantiationWriter.print("new mx.binding.PropertyWatcher(\"");
                instantiationWriter.print(((PropertyWatcher)watcher).property);
                instantiationWriter.print("\", ");
                
                // Write in the change events that this watcher will respond to
                writeWatcherChangeEvents(watcher, instantiationWriter);
        
                instantiationWriter.println(");");
        
                writePropertyWatcherAddBindings((PropertyWatcher)watcher, instantiationWriter, additionalWriter);
                
            }
            else if (watcher instanceof FunctionReturnWatcher)
            {
                FunctionReturnWatcher frw = (FunctionReturnWatcher)watcher;
    
                instantiationWriter.print("new mx.binding.FunctionReturnWatcher(\"");
                instantiationWriter.print(frw.functionName);
                instantiationWriter.print("\", this, ");
    
                instantiationWriter.print("function () { return [");
                // The generated closure returns an array built from the evaluation part of the
                // watcher, so its values can be read again at run time.
                instantiationWriter.print(frw.getEvaluationPart());
                instantiationWriter.print("]; }, ");
        
                // Write in the change events that this watcher will respond to
                writeWatcherChangeEvents(frw, instantiationWriter);
        
                instantiationWriter.println(");");
                                
                // Function return watchers listen to their binding expressions
                additionalWriter.print("\t_warray[");
                additionalWriter.print(frw.id);
                additionalWriter.print("].addListener(_barray[");
                additionalWriter.print(frw.bindingExpression.id);
                additionalWriter.println("]);");
                
                // The generated code stores the parent under the name parentWatcher.
                writeEvaluationWatcherPart(frw, "parentWatcher", additionalWriter);
            }

            // Each written watcher is attached in one of three ways: as a child of a written
            // parent, through updateParent with the parent's property path when the parent is not
            // written, or to this when it is a root.
            if (parent != null)
            {
                if (parent.shouldWriteSelf())
                {
					// Add self as child to parent.
					additionalWriter.print("\t_warray[");
					additionalWriter.print(parent.id);
					additionalWriter.print("].addChild(_warray[");
					additionalWriter.print(watcher.id);
					additionalWriter.println("]);");
                }
                else
                {
                    // Parent doesn't write itself, so update from the parent's path.
                    Assert.testAssertion(parent instanceof PropertyWatcher?true:false,
                                    "writeWatcher thinks parent shouldn't write even though it's not PropertyWatcher");

                    additionalWriter.print("\t_warray[");
                    additionalWriter.print(watcher.id);
                    additionalWriter.print("].updateParent(");
                    // The path is a dotted expression from the document, such as a.b, evaluated
                    // where the statement runs.
                    additionalWriter.print(((PropertyWatcher)parent).pathToProperty);
                    additionalWriter.println(");");
                }
            }
            else
            {
                additionalWriter.print("\t_warray[");
                additionalWriter.print(watcher.id);
                additionalWriter.println("].updateParent(this);");
            }
        }
        
        // Setting this flag to false cuts off the subtree, for example below a service result or a
        // new object.
        if (!watcher.shouldWriteChildren)
        {
            return;
        }

        Iterator children = watcher.getChildren().iterator();
        while (children.hasNext())
        {
            Watcher child = (Watcher)children.next();
            writeWatcher(child, watcher, instantiationWriter, additionalWriter);
        }
    }
    
    /**
     * The writers arrive under other names here: topPW receives the instantiation writer and
     * bottomPW receives the linking writer. Each binding of the watcher adds one addListener
     * statement and one count toward splitting.
     */
    private void writePropertyWatcherAddBindings(PropertyWatcher watcher, final PrintWriter topPW, final PrintWriter bottomPW)
    {
        String var = "_warray[" + watcher.id + "]";
        
        // If there's more than one binding, it's worth it to use a temp var
        // to cache the watcher
        if (watcher.getBindingExpressions().size() > 1)
        {
			bottomPW.print("\t_tempWatcher = ");
            bottomPW.print(var);
            bottomPW.println(";");
			// The tab is part of the prefix, so each statement printed below comes out indented.
			var = "\t_tempWatcher";
        }
        else
        {
            var = "\t" + var;
        }
        
        Iterator beIter = watcher.getBindingExpressions().iterator();
        while (beIter.hasNext())
        {
            BindingExpression be = (BindingExpression)beIter.next();
            
            // Register the binding as a listener of the watcher
            bottomPW.print(var);
            bottomPW.print(".addListener(_barray[");
            bottomPW.print(be.id);
            bottomPW.println("]);");
            
            // Bindings on this watcher must not run at creation.
            if (watcher.preventBindingExecutionOnCreate)
            {
                be.executeOnCreate = false;
            }
            
			// A split can fall between two addListener lines, so the new Bottom function sets
			// _tempWatcher to this watcher again, and the lines that follow still point at the
			// right watcher.
			if (++watcherFunctionLineCount % FUNCTION_LIMIT == 0)
			{
				topPW.println ("\t" + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray);");
				topPW.println ("}");
				topPW.println ("function " + watcherFunctionNameBase + watcherFunctionLineCount + "(_warray, _barray):Void {");

				bottomPW.println ("\t" + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray);");
				bottomPW.println ("}");
				bottomPW.println ("function " + watcherFunctionNameBase + "Bottom" + watcherFunctionLineCount + "(_warray, _barray):Void {");
                bottomPW.println("\tvar _tempWatcher = _warray[" + watcher.id + "];");
			}
        }
    }
    
    /**
     * Element watchers come out of the root trees only through this method. It writes the
     * constructor with a closure over the index expression, the parent and trigger links, and then
     * the children.
     */
    private void writeArrayElementWatcher(ArrayElementWatcher watcher, PrintWriter instantiationWriter, PrintWriter additionalWriter)
    {
        // A watcher that is either not writing children or not writing itself produces no output
        // at all, subtree included.
        if (!watcher.shouldWriteChildren)
        {
            return;
        }

        if (!watcher.shouldWriteSelf())
        {
            return;
        }
          
        instantiationWriter.print("\t_warray[");
        instantiationWriter.print(watcher.id);
        instantiationWriter.print("] = new mx.binding.ArrayElementWatcher(this, function() { return ");
        instantiationWriter.print(watcher.getEvaluationPart());
        instantiationWriter.println("; });");
        
        // The generated code stores the parent under the name arrayWatcher.
        writeEvaluationWatcherPart(watcher, "arrayWatcher", additionalWriter);
        
        // Recurse the children.
        Iterator children = watcher.getChildren().iterator();
        while (children.hasNext())
        {
            Watcher child = (Watcher)children.next();
            writeWatcher(child, watcher, instantiationWriter, additionalWriter);
        }
    }
    
    /**
     * Gives an evaluation watcher its parent reference and registers it as a child of every
     * triggering watcher, so a change in any watcher inside the index or parameters re-evaluates
     * it.
     */
    private void writeEvaluationWatcherPart(EvaluationWatcher watcher, String parentVar, PrintWriter writer)
    {
        String watcherVar = "_warray[" + watcher.id + "]";
        
        // If there is a parent watcher, reference it
        if (watcher.parentWatcher != null && watcher.parentWatcher.shouldWriteSelf())
        {
            writer.print("\t");
            writer.print(watcherVar);
            writer.print(".");
            writer.print(parentVar);
            writer.print(" = _warray[");
            writer.print(watcher.parentWatcher.id);
            writer.println("];");
        }
                    
        // Add change listeners
        String addChildString = "].addChild(" + watcherVar + ");";
        Iterator iterator = watcher.getTriggeringWatchers().iterator();
        while (iterator.hasNext())
        {
            Watcher parent = (Watcher)iterator.next();
            writer.print("\t_warray[");
            writer.print(parent.id);
            writer.println(addChildString);
        }
    }
    
	/**
	 * Writes the watcher's change events as an object literal, or null if there are none.
	 */
    private void writeWatcherChangeEvents(Watcher watcher, PrintWriter writer)
    {
        if (!watcher.changeEvents.isEmpty())
        {
            writer.print("{");
            Iterator events = watcher.changeEvents.iterator();
            while (events.hasNext())
            {
                Watcher.ChangeEvent event = (Watcher.ChangeEvent)events.next();
                writer.print(event.name);
                writer.print(" : ");
                writer.print(event.committing);
                
                if (events.hasNext())
                {
                    writer.print(", ");
                }
            }
            writer.print("}");
        }
        else
        {
            writer.print("null");
        }
    }
    
    /**
     * Builds a dotted name from nested member references. For example, a tree for mx.core.Foo
     * gives mx.core.Foo. Other node kinds add nothing, which makes the comparison with a type name
     * fail.
     */
    private void getDottedName(AsNode node, StringBuffer buf)
    {
        if (node instanceof AsArrayReference)
        {
            AsNode first = node.getChild(0);
            
            if (first instanceof AsArrayReference)
            {
                getDottedName(first, buf);
            }
            else if (first instanceof AsVariable)
            {
                buf.append(((AsString)((AsVariable)first).getVariable()).getString());
            }

            // The second child is taken as a string name, so this assumes member access with a
            // name rather than a computed index.
            buf.append(".");            
            AsString second = (AsString)node.getChild(1);
            buf.append(second.getString());
        }
        else if (node instanceof AsVariable)
        {
            buf.append(((AsString)((AsVariable)node).getVariable()).getString());
        }
        
    }

    //-----------------------------
    //
    // visitor methods
    //
    //-----------------------------
    
    private void watchExpression(AsNode expressionNode, LinkedList watcherList, boolean isInCallFunction) throws CodeGenException
    {
        switch (expressionNode.getType())
        {
            case NodeTypes.kOper:
            {
                watchExpressionOperation(expressionNode, watcherList);
                break;
            }
            case NodeTypes.kNumber:
            case NodeTypes.kString:
            case NodeTypes.kConstant:
            {
                // Nothing to watch.
                break;
            }
            // Groups and lists have no value of their own to watch; each child starts its own
            // chain.
            case NodeTypes.kGroup:
            case NodeTypes.kList:
            {
                // Walk the children without adding watchers for this node.
                watchExpressionChildren(expressionNode);
                break;
            }
            case NodeTypes.kProperty:
            {
                watchExpressionSpriteProperty(expressionNode, watcherList);
                break;
            }
            case NodeTypes.kVariable:
            {
                watchExpressionVariable(expressionNode, watcherList, isInCallFunction);
                break;
            }
            case NodeTypes.kArrayReference:
            {
                watchExpressionArray(expressionNode, watcherList, isInCallFunction);
                break;
            }
            case NodeTypes.kFunction:
            {
                // Function as a binding expression means watch the return value.
                watchExpressionStringAsFunction("__anonymousFunction__", watcherList);
                break;
            }
            case NodeTypes.kLocalVar:
            {
                // Watch the value of the local var.
                AsLocalVar localVar = ((AsLocalVar)expressionNode);
                // A local declaration is watched through its initial value.
                watchExpression(localVar.getValue(), watcherList, isInCallFunction);
                break;
            }
            case NodeTypes.kCallFunction:
            {
                watchExpressionCallFunction(expressionNode, watcherList);
                break;
            }
            default:
            {
                // Node types not listed are rejected, which stops the pass with an exception.
                throw new RuntimeException("Unexpected NodeType in watchExpression: " + expressionNode.getClass().getName());
            }
        }
    }

	/**
	 * Anonymous object graphs are recursively walked to find any values that
	 * are bindings.
	 */
	private void watchExpressionAnonymousObject(AsNode expressionNode, LinkedList watcherList)
	throws CodeGenException
	{
		PropertyWatcher watcher = new PropertyWatcher(++currentWatcherId, "__anonymousObject__");
		watcher.isPartOfAnonObjectGraph = true;
		watcherList.add(watcher);
		watchExpressionChildren(expressionNode);
	}

    private void watchExpressionOperation(AsNode expressionNode, LinkedList watcherList)
    throws CodeGenException
    {
        switch (((AsOper)expressionNode).getOperator())
        {
            // The loader's error slot is created and thrown away here, so a failed load just
            // leaves the cast package null.
            case AsOper.kToNumberOp:
                watchExpressionCast(expressionNode.getChild(0),
									document.stage.loader.loadAsPackage("Number", new int[1]),
									watcherList);
                break;
            case AsOper.kToStringOp:
                watchExpressionCast(expressionNode.getChild(0),
									document.stage.loader.loadAsPackage("String", new int[1]),
									watcherList);
                break;
			case AsOper.kInitObjectOp:
				watchExpressionAnonymousObject(expressionNode, watcherList);
				break;
            // Any other operator is treated as having independent operands, and each child gets
            // its own chain.
            default:
                watchExpressionChildren(expressionNode);
                break;
        }
    }
    
    /**
     * The cast applies to the last watcher on the chain after the walk. If the chain is still
     * empty, as when a literal is cast, nothing is cast.
     */
    private void watchExpressionCast(AsNode expressionToCast, AsPackage castPackage, LinkedList watcherList)
    throws CodeGenException
    {
        watchExpression(expressionToCast, watcherList, false);
        
        if (!watcherList.isEmpty())
        {
            // Find what the preceding watcher was and cast it to the given type
            Watcher lastWatcher = (Watcher)watcherList.getLast();
            lastWatcher.castPackage = castPackage;
        }
    }

    private void watchExpressionCallFunction(AsNode expressionNode, LinkedList watcherList)
	throws CodeGenException
    {
        AsCallFunction callNode = (AsCallFunction)expressionNode;
        AsPackage castPackage = null;
        boolean isNew = callNode.getNewFlag();

        // Only one-argument calls and constructions can name a type. The dotted callee text must
        // equal the resolved type name, so a call spelled as the type itself counts, but a call
        // that only evaluates to that type does not; for example Number(x) qualifies.
        if (callNode.getParameters().getNumChild() == 1 || isNew)
        {
            String typeName = callNode.getName().getTypeName();
            if (!"".equals(typeName))
            {
                // Make sure the type is what is being called.
                StringBuffer dotted = new StringBuffer();
                getDottedName(callNode.getName(), dotted);
        
                if (dotted.toString().equals(typeName))
                {
                    castPackage = document.stage.loader.loadAsPackage(typeName, new int[1]);
                }
            }
        }
        
        // A one-argument call to a type is handled as a cast of its argument, and the type is not
        // watched as a function.
        if (castPackage != null && !isNew)
        {
            // A one-argument call to a type is a cast.
            watchExpressionCast(callNode.getParameters().getChild(0), castPackage, watcherList);
        }
        else
        {
            // Walking the callee with isInCallFunction true ends the chain in a
            // FunctionReturnWatcher, which the cast on the next line relies on.
            watchExpression(callNode.getName(), watcherList, true);
    
            FunctionReturnWatcher frw = (FunctionReturnWatcher)watcherList.getLast();
            // A constructor call is watched like a function return typed by the class, and nothing
            // below it is written.
            if (isNew)
            {
                // Treat creating a new object like the result of a function return
                frw.castPackage = castPackage;
                frw.isNew = true;
                frw.shouldWriteChildren = false;
            }
            // The push makes watchers found in the arguments register as this watcher's triggers;
            // each argument starts its own chain, and the pop removes the entry once the arguments
            // are walked.
            currentFunctionReturnWatchers.push(frw);
            
            // Have to watch parameters, since we don't know what they are.
            AsNode paramsNode = callNode.getParameters();
            watchExpressionChildren(paramsNode);
            // Set to the parameters node so the watcher's evaluation part can produce the argument
            // values.
            frw.evaluationNode = paramsNode;
    
            currentFunctionReturnWatchers.pop();
        }
    }
    
    private void watchExpressionVariable(AsNode expressionNode, LinkedList watcherList, boolean isInCallFunction)
    throws CodeGenException
    {
        watchExpressionString(((AsVariable)expressionNode).getVariable(), watcherList, isInCallFunction);
        
        // For a repeater variable at level n, the name gains n index steps; for example r at level
        // 2 becomes r[_indices[0]][_indices[1]]. The string is recorded so execute can restore it
        // after printing. A level of -1 means the name is not a repeater.
        if (currentBindingExpression.isRepeatable())
        {
			// if this variable is one we're repeating over, replace its string
			// with the appropriate index hierarchy
			AsString varString = (AsString)(((AsVariable)expressionNode).getVariable());
			int repeaterLevel = currentBindingExpression.getRepeaterLevel(varString.getString());
			if (repeaterLevel > -1)
			{
				StringBuffer buf = new StringBuffer();
				buf.append(varString.getString());
				for (int i = 0; i < repeaterLevel; i++)
				{
					buf.append("[_indices[");
					buf.append(i);
					buf.append("]]");
				}
				
				varString.setTemporaryString(buf.toString());
				currentBindingExpression.addStringToReset(varString);
			}
        }
    }
    
    private void watchExpressionArray(AsNode expressionNode, LinkedList watcherList, boolean isInCallFunction)
		throws CodeGenException
    {
        AsArrayReference arrayNode = (AsArrayReference)expressionNode;
            
        // The object part is walked first and never as a call, because only the final member can
        // be the called function.
        AsNode variableNode = arrayNode.getVariable();
        watchExpression(variableNode, watcherList, false);
            
        AsNode indexNode = arrayNode.getIndex();
        // For array element watchers, we need to trap children to move them
        // under the array element watcher.
        LinkedList theList = watcherList;
        boolean myIsInCallFunction = isInCallFunction;
        
		boolean shouldPopArrayElementWatcher = false;
		
        // A computed index (operator '[' with a non-string index) needs an element watcher. The
        // index expression is walked on a fresh chain so its watchers do not chain onto the array.
        if (arrayNode.getOperator() == '[' && !(indexNode instanceof AsString))
        {
            theList = new LinkedList();
            myIsInCallFunction = false;
            Watcher arrayWatcher = (Watcher)watcherList.getLast();

			// don't create an ArrayElementWatcher if there's a repeater
			if (!currentBindingExpression.isRepeatable() || 
				!(arrayWatcher instanceof RepeaterWatchers.Item))
			{
				ArrayElementWatcher elementWatcher = new ArrayElementWatcher(++currentWatcherId, currentBindingExpression, indexNode);
				currentArrayElementWatchers.push(elementWatcher);
				allArrayElementWatchers.add(elementWatcher);
				// The array's watcher triggers re-evaluation, and the element watcher takes over
				// its parent role, anonymous graph flag and write-children flag.
				elementWatcher.addTriggeringWatcher(arrayWatcher);
				elementWatcher.parentWatcher = arrayWatcher; // array watchers should attach to same parent
				elementWatcher.isPartOfAnonObjectGraph = arrayWatcher.isPartOfAnonObjectGraph;
				elementWatcher.shouldWriteChildren = arrayWatcher.shouldWriteChildren;
				// Appending it to the outer chain makes later segments, such as b in a[i].b,
				// children of the element watcher.
				watcherList.addLast(elementWatcher);
				shouldPopArrayElementWatcher = true;
			}
        }

        // A string index is a named member, so it continues the current chain as the next property
        // or function segment.
        if (indexNode instanceof AsString)
        {
            watchExpressionString(indexNode, theList, myIsInCallFunction);
        }
        else
        {
            watchExpression(indexNode, theList, myIsInCallFunction);
        }

        // Pops only what this call pushed, so the stack stays balanced when no element watcher was
        // made.
        if (arrayNode.getOperator() == '[' && shouldPopArrayElementWatcher)
        {
            currentArrayElementWatchers.pop();
        }
        
        
        if (currentBindingExpression.isRepeatable())
        {
			// handle indexing syntax for repeaters here
			// check for currentItem, currentIndex
			if (indexNode instanceof AsString)
			{
				AsString indexNodeStr = (AsString)indexNode;
				
				// For a repeater variable at level n, currentItem becomes
				// dataProvider.getItemAt(_indices[n]) and currentIndex becomes
				// _echoIndex(_indices[n]). Both are recorded so execute can reset them.
				if (("currentItem".equals(indexNodeStr.getString()) || "currentIndex".equals(indexNodeStr.getString())) &&
					variableNode instanceof AsVariable)
				{
					String variable = ((AsString)(((AsVariable)variableNode).getVariable())).getString();

					int varRepeaterLevel = currentBindingExpression.getRepeaterLevel(variable);
					if (varRepeaterLevel > -1)
					{
						String indices = "_indices[" + varRepeaterLevel + "]";
						// we need to replace this with a getItemAt for currentItem
						if ("currentItem".equals(indexNodeStr.getString()))
						{
							indexNodeStr.setTemporaryString("dataProvider.getItemAt(" + indices + ")");
						}
						else
						{
							indexNodeStr.setTemporaryString("_echoIndex(" + indices + ")");
						}
						currentBindingExpression.addStringToReset(indexNodeStr);
					}
				}
			}
        }

    }
    
    private void watchExpressionChildren(AsNode expressionNode)
		throws CodeGenException
    {
        // Null children are skipped. Each child starts an empty chain outside any call position,
        // so operands are never linked to each other.
        for (int i = 0; i < expressionNode.getNumChild(); i++)
        {
            // Skip empty branches of the parse tree.
            if (expressionNode.getChild(i) != null)
            {
                watchExpression(expressionNode.getChild(i), new LinkedList(), false);
            }
        }
    }
    
    /**
     * Built-in properties have no change notification, so the watcher gets no change event and
     * takes its type from the node's resolved type. It goes only on the chain, not under a parent
     * or into rootWatchers.
     */
    private void watchExpressionSpriteProperty(AsNode expressionNode, LinkedList watcherList)
    throws CodeGenException
    {
        String propertyName = AsProperties.getInstance().getPropertyVariable(((AsProperty)expressionNode).getProperty());
        
        if (document.stage.showBindingWarnings)
        {
			MessageHandler.getThreadLocalMessageHandler().warning( 0,
																   currentBindingExpression.xmlLineNumber,
																   document.path,
																   "Changes to built-in property, " + propertyName + " will not be detected");
        }
        
        PropertyWatcher watcher = new PropertyWatcher(++currentWatcherId, propertyName);
        watcher.addNoChangeEvent();
        watcher.asPackage = document.stage.loader.getAsPackageComplete(expressionNode.getTypeName());
        watcherList.add(watcher);
    }
    
    /**
     * The string node's text is the name to resolve; call position decides between a function
     * watcher and a property watcher.
     */
    private void watchExpressionString(AsNode expressionNode, LinkedList watcherList, boolean isInCallFunction)
    throws CodeGenException
    {
        String value = ((AsString)expressionNode).getString();
        
        if (isInCallFunction)
            watchExpressionStringAsFunction(value, watcherList);
        else
            watchExpressionStringAsProperty(value, watcherList);
    }
    
    /**
     * Creates a FunctionReturnWatcher for the named function, cast to the
     * function's declared return type when it can be found.
     */
    private void watchExpressionStringAsFunction(String value, LinkedList watcherList)
	throws CodeGenException
    {
        FunctionReturnWatcher watcher = new FunctionReturnWatcher(++currentWatcherId, currentBindingExpression, value);
        Watcher parent = null;

        // We need to find the scope from the parent if present, otherwise
        // from the document.
        AsPackage packageForFunction;
        // With no chain the function belongs to the document class; otherwise it belongs to the
        // type of the last watcher on the chain.
        if (watcherList.isEmpty())
        {
            packageForFunction = docPackage;
        }
        else
        {
            parent = (Watcher)watcherList.getLast();
            packageForFunction = parent.getAsPackage();
        }
        
        // Find the AST type node for a function.  The function node has the
        // return type of the function we want to watch.
        List propertyList = null;
        if (packageForFunction != null)
        {
            AsClassScope scopeForProperty = packageForFunction.getClassScope();
            
            // The lookup climbs base classes until it finds a match or reaches a class with an
            // empty or null base type name.
            propertyList = scopeForProperty.lookupPropertyList(value);
            // Check the superclass, if any
            while (propertyList == null)
            {
                String superclassType = scopeForProperty.getBaseClassTypeName();
                if ("".equals(superclassType) || superclassType == null)
                {
                    break;
                }
                
                packageForFunction = document.stage.loader.getAsPackageComplete(superclassType, false);
                scopeForProperty = packageForFunction.getClassScope();
                
                propertyList = scopeForProperty.lookupPropertyList(value);
            }
        }
        
        AsNode propertyTypeNode =
            ((propertyList != null) && !propertyList.isEmpty()) ? (AsNode)propertyList.get(0) : null;
        
        if (propertyTypeNode != null)
        {
            // Only function nodes provide a return type; change event metadata is read from
            // whichever node was found.
            String typeName = (propertyTypeNode instanceof AsFunction) ? ((AsFunction)propertyTypeNode).getReturnTypeName() : null;

            AsList customAttrs = propertyTypeNode.getCustomAttributes();
            if (customAttrs != null)
            {
                findChangeEvents(customAttrs, watcher);
            }
            
            if (!"".equals(typeName) && typeName != null)
            {
                // Function return watchers can change the type they cast to
                watcher.castPackage = document.stage.loader.loadAsPackage(typeName, new int[1]);
                // A simple return type name that does not load directly is resolved through the
                // declaring class's import table.
                if (watcher.castPackage == null)
                {
                    String fullName = packageForFunction.getImportTable().lookupSimpleName(typeName);
                    watcher.castPackage = document.stage.loader.loadAsPackage(fullName, new int[1]);
                }
            }
        }

        if (parent != null)
        {
            watcher.parentWatcher = parent;
            parent.addChild(watcher);
        }
        else
        {
            // The id in the key keeps repeated calls to the same root function from replacing each
            // other.
            rootWatchers.put(value + watcher.id, watcher);
        }
        watcherList.addLast(watcher);
        watcher.bindingExpression = currentBindingExpression;
        storeIfUIComponentWatcher(watcher);
        
        // A watcher created inside an index or argument expression registers with the innermost
        // enclosing element or function watcher, so changes to it re-evaluate that watcher.
        if (!this.currentArrayElementWatchers.isEmpty())
        {
            ((ArrayElementWatcher)this.currentArrayElementWatchers.peek()).addTriggeringWatcher(watcher);
        }
        
        if (!this.currentFunctionReturnWatchers.isEmpty())
        {
            ((FunctionReturnWatcher)this.currentFunctionReturnWatchers.peek()).addTriggeringWatcher(watcher);
        }
    }
    
    private void watchExpressionStringAsProperty(String value, LinkedList watcherList)
    throws CodeGenException
    {
        PropertyWatcher watcher;
        
        // A root name reuses the shared top-level watcher when one exists. Otherwise the watcher
        // is created, typed against the document class and stored.
        if (watcherList.isEmpty())
        {
            // Need to find the top-level watcher
            if (rootWatchers.containsKey(value))
            {
                watcher = (PropertyWatcher)rootWatchers.get(value);
            }
            else
            {
                watcher = new PropertyWatcher(++currentWatcherId, value);
                fillInPropertyWatcher(watcher, docPackage, null, value);
                rootWatchers.put(value, watcher);
            }
        }
        else
        {
            // Check the parent watcher
            Watcher parent = (Watcher)watcherList.getLast();
            // Reusing an existing child means two expressions that share a path prefix share its
            // watchers.
            watcher = parent.getChild(value);
            
            if (watcher == null)
            {
				// This branch is for a member of a repeater variable inside a repeatable binding.
				if (currentBindingExpression.isRepeatable() &&
					(parent instanceof PropertyWatcher) &&
					currentBindingExpression.getRepeaterLevel(((PropertyWatcher)parent).property) > -1)
				{
					// dataProvider builds a DataProvider watcher with an Item child typed Object.
					// The DataProvider goes on the chain here, and the Item is appended at the end
					// as the chain's last entry.
					if (value.equals("dataProvider"))
					{
						PropertyWatcher dpWatcher = new RepeaterWatchers.DataProvider(++currentWatcherId);
						fillInPropertyWatcher(dpWatcher, parent.getAsPackage(), null, value);
						parent.addChild(dpWatcher);								
						watcherList.addLast(dpWatcher);						

						watcher = new RepeaterWatchers.Item(++currentWatcherId);
						watcher.asPackage = document.stage.loader.getAsPackageComplete("Object", true);
						dpWatcher.addChild(watcher);
					}
					else if (value.equals("currentItem") || value.equals("currentIndex"))
					{
						// attach watcher to dataprovider instead
						PropertyWatcher dpWatcher = parent.getChild("dataProvider");
						if (dpWatcher == null)
						{
							dpWatcher = new RepeaterWatchers.DataProvider(++currentWatcherId);
							fillInPropertyWatcher(dpWatcher, parent.getAsPackage(), null, "dataProvider");
							parent.addChild(dpWatcher);								
						}
						
						watcherList.addLast(dpWatcher);
						
						// the dataprovider has an item watcher
						watcher = dpWatcher.getChild("repeaterItem");
						if (watcher == null)
						{
							watcher = new RepeaterWatchers.Item(++currentWatcherId);
							watcher.asPackage = document.stage.loader.getAsPackageComplete("Object", true);
							dpWatcher.addChild(watcher);								
						}
					}
					else
					{
						watcher = new PropertyWatcher(++currentWatcherId, value);
						fillInPropertyWatcher(watcher, parent.getAsPackage(), 
							(parent instanceof PropertyWatcher) ? 
							(PropertyWatcher)parent : null, value);
						parent.addChild(watcher);
					}
				}
				else
				{
					// for operations, watch result through an "operation" sub-watcher
					if (value.equals("result") && parent.getAsPackage() != null)
					{
						Type parentType = document.stage.loader.findType(parent.getAsPackage().getPackageName());
						if (parentType.isAssignableTo("mx.servicetags.Operation") || parentType.isAssignableTo("mx.remoting.Operation"))
						{
							// for operations, the parent is "operation"
							PropertyWatcher operationWatcher = parent.getChild("operation");
							if (operationWatcher == null)
							{
								operationWatcher = new PropertyWatcher(++currentWatcherId, "operation");
								operationWatcher.addNoChangeEvent();
								operationWatcher.asPackage = parent.getAsPackage();
								parent.addChild(operationWatcher);
							}
							// redirect parent to the "operation" watcher
							parent = operationWatcher;
							// reget the watcher using the "operation" watcher as parent
							watcher = parent.getChild(value);
						}
					}
					if (watcher == null)
					{
						watcher = new PropertyWatcher(++currentWatcherId, value);
						// Children of anonymous graph members are anonymous too and get no type
						// lookup. Under a parent that does not write children, the child is cut
						// off from writing as well.
						if (parent.isPartOfAnonObjectGraph)
						{
							watcher.isPartOfAnonObjectGraph = true;
						}
						else if (!parent.shouldWriteChildren)
						{
							// We can't bind to children if we're not writing them
							watcher.shouldWriteChildren = false;
						}
						else
						{
							fillInPropertyWatcher(watcher, parent.getAsPackage(), (parent instanceof PropertyWatcher) ? 
									  (PropertyWatcher)parent : null, value);
						}
						parent.addChild(watcher);
					}				
				}
			}
            else if (currentBindingExpression.isRepeatable() &&
				value.equals("dataProvider") &&
				(parent instanceof PropertyWatcher) &&
				currentBindingExpression.getRepeaterLevel(((PropertyWatcher)parent).property) > -1)
			{
				// if there's a repeater, the binding's dataprovider watcher's repeaterItem needs to be set
				watcherList.addLast(watcher);
				// the dataprovider has an item watcher
				watcher = watcher.getChild("repeaterItem");
			}       			
        }
        // Every path ends here: the watcher goes onto the chain and gains this binding. A shared
        // watcher gathers several bindings, each of which later gets its own addListener.
        watcherList.addLast(watcher);
        watcher.addBindingExpression(currentBindingExpression);
        storeIfUIComponentWatcher(watcher);

        if (!this.currentArrayElementWatchers.isEmpty())
        {
            ((ArrayElementWatcher)this.currentArrayElementWatchers.peek()).addTriggeringWatcher(watcher);
        }
        
        if (!this.currentFunctionReturnWatchers.isEmpty())
        {
            ((FunctionReturnWatcher)this.currentFunctionReturnWatchers.peek()).addTriggeringWatcher(watcher);
        }
    }
    
	/**
	 * Add details to the property watcher from the parent packageForProperty and watcher parent.
	 */
    private void fillInPropertyWatcher(PropertyWatcher watcher, AsPackage packageForProperty, PropertyWatcher parent, String propertyName)
    throws CodeGenException
    {
        // Calculate a cache for the path to the property (from the documentClass) for later
        String pathToProperty = parent != null ? parent.pathToProperty : null;
        // The path is built from the parent's path; for example parent path a.b and property c
        // give a.b.c, and a root property c gives c.
        watcher.pathToProperty = pathToProperty == null ? propertyName : pathToProperty + "." + propertyName;

        // this gets no change event and takes the type passed in.
        if ("this".equals(propertyName))
        {
            watcher.addNoChangeEvent();
            watcher.asPackage = packageForProperty;
            return;
        }

        
        List propertyList = null;
        boolean parentIsObjectType = false;
        boolean propIsFromBuiltin = false;
        boolean propIsFromPrimitive = false;
        CompilerPackageManager loader = document.stage.loader;
        MessageHandler messageHandler = MessageHandler.getThreadLocalMessageHandler();
        
        AsPackage passedInPackageForProperty = packageForProperty;

        if (packageForProperty != null)
        {
            // A parent typed Object can have any member, so a missing lookup is not treated as an
            // unknown property.
            parentIsObjectType = "Object".equals(packageForProperty.getPackageName());
            
            AsClassScope scopeForProperty = packageForProperty.getClassScope();
            
            propertyList = scopeForProperty.lookupPropertyList(propertyName);
            // Check the superclass, if any
            while (propertyList == null)
            {
                String superclassType = scopeForProperty.getBaseClassTypeName();
                if ("".equals(superclassType) || superclassType == null)
                {
                    break;
                }
                
                packageForProperty = loader.getAsPackageComplete(superclassType, false);
                scopeForProperty = packageForProperty.getClassScope();
                
                propertyList = scopeForProperty.lookupPropertyList(propertyName);
            }
    		
            
            Type parentType = loader.findType(packageForProperty.getPackageName());
            // A type the loader cannot find counts as built-in. String, Number and Boolean are
            // also flagged as primitive, which suppresses the built-in warning below.
            propIsFromBuiltin = parentType == null || parentType.isInternal();
			if (propIsFromBuiltin)
			{
				propIsFromPrimitive = (BuiltinLoader.StringType == parentType) || 
									  (BuiltinLoader.NumberType == parentType) || 
									  (BuiltinLoader.BooleanType == parentType);
			}
        }

        // If the propertyList is still null, see if it could be a service, class or package

        if (propertyList == null && !parentIsObjectType)
        {
            // if it's a service then set the asPackage to its operation type
            if (passedInPackageForProperty != null)
            {
                Type passedInType = loader.findType(passedInPackageForProperty.getPackageName());
                boolean isService = false;

                if (passedInType != null && passedInType.isAssignableTo("mx.servicetags.RemoteObject"))
                {
                    watcher.asPackage = loader.getAsPackageComplete("mx.servicetags.Method", false);
                    isService = true;
                }
                else if (passedInType != null && passedInType.isAssignableTo("mx.servicetags.Service"))
                {
                    watcher.asPackage = loader.getAsPackageComplete("mx.servicetags.Operation", false);
                    isService = true;
                }
                else if (passedInType != null && passedInType.isAssignableTo("mx.remoting.Service"))
                {
                    watcher.asPackage = loader.getAsPackageComplete("mx.remoting.Operation", false);
                    isService = true;
                }
                if (isService)
                {
                    watcher.addNoChangeEvent();
                    return;
                }
            }

            // A path that names a class or a package is marked as a package reference with no
            // change event, and only a class gets a type.
            boolean hasClass = loader.hasClassName(watcher.pathToProperty);
            if (hasClass || loader.hasPackageName(watcher.pathToProperty))
            {
                // The path so far names a class or package.
                watcher.addNoChangeEvent();
                
                if (hasClass)
                {
                    watcher.asPackage = loader.getAsPackageComplete(watcher.pathToProperty, false);
                }

                watcher.isPackage = true;
                return;
            }
        }

        if (document.stage.showBindingWarnings &&
            propertyList == null && !parentIsObjectType)
        {
            // Type information is missing.  Just warn.
            if (parent != null && parent.loadError == AsPackageManager.kLoadErrorCircular)
            {
    			String name = (parent.typeName != null ? parent.typeName + "." : "") + watcher.property;
                messageHandler.warning(0,
									   currentBindingExpression.xmlLineNumber,
									   document.path,
									   "Changes to property, " + name + ", will not be detected due to cyclic type reference" + (parent.typeName != null ? " to " + parent.typeName : ""));
            }
            else
            {
				String name = ((parent != null && parent.typeName != null) ? parent.typeName + "." : "") + propertyName;
                messageHandler.warning(0,
									   currentBindingExpression.xmlLineNumber,
									   document.path,
                                       "Changes to unknown property, " + name + 
											", will not be detected.");
            }
        }

		AsNode propertyTypeNode =
				((propertyList != null) && !propertyList.isEmpty()) ? (AsNode)propertyList.get(0) : null;
    	// A missing property gets no change event, except under an Object parent, where its change
    	// events are left as they are.
    	if (propertyTypeNode == null)
        {
            if (!parentIsObjectType)
            {
                // If the property doesn't exist, we can't watch its changes
                watcher.addNoChangeEvent();
            }
            return;
    	}

		// Members of built-in types cannot report changes. Only non-primitive types get a warning.
		if (propIsFromBuiltin && !parentIsObjectType)
		{
            // If the property is part of a built-in object, we can't watch any of its changes
            watcher.addNoChangeEvent();

			if (!propIsFromPrimitive && document.stage.showBindingWarnings)
			{
				messageHandler.warning( 0,
										currentBindingExpression.xmlLineNumber,
										document.path,
										"Changes to property, " + propertyName + ", from built-in object, " +
											packageForProperty.getPackageName() + ", will not be detected");
			}
		    return;
		}
	
		AsList customAttrs = propertyTypeNode.getCustomAttributes();
		AsList customAttrsForSetter = null; // only used if non-null
		boolean isDynamicProperty = false;
		
    	// Try to load the class represented by the type associated to this property
		String typeName;
		if ("Function".equals(propertyTypeNode.getTypeName()) &&
			!(propertyTypeNode instanceof AsLocalVar))
		{
			// A root constructor refers to the class itself.
			if (((AsFunction)propertyTypeNode).isConstructor() && parent == null)
			{
				watcher.asPackage = passedInPackageForProperty;
				watcher.isPackage = true;
				return;
			}

			typeName = ((AsFunction)propertyTypeNode).getReturnTypeName();
			
			AsAttributes funcAttributes = ((AsFunction)propertyTypeNode).getAttributes();
			
			if (funcAttributes != null)
			{
				// A getter or setter is a dynamic property and needs declared change events.
				isDynamicProperty = funcAttributes.hasGet() || funcAttributes.hasSet();
			}
			else
			{
				// without attributes no change can be detected
				watcher.addNoChangeEvent();
			}
			if (!"Void".equals(typeName) && !"".equals(typeName))
			{
				// A typed getter takes setter metadata from the second declaration. A Void first
				// entry with a second entry is taken to be a setter, so the other entry provides
				// the type and the metadata roles are swapped.
				if (propertyList.size() > 1)
				{
					// If there is an accessor, then get the specified annotation data from it
					AsFunction setterTemp = (AsFunction)propertyList.get(1);
					customAttrsForSetter = setterTemp.getCustomAttributes();
				}
			}
			else if (propertyList.size() > 1)	// If type name is void, then it's assumed to be an accessor (get or set)
			{
				// Swap type node to the return type of the accessor.
				propertyTypeNode = (AsNode)propertyList.get(1);
				typeName = ((AsFunction)propertyTypeNode).getReturnTypeName();
				// get the set annotation
				customAttrsForSetter = customAttrs;
				// Then get the return type annotations
				customAttrs = propertyTypeNode.getCustomAttributes();
			}
		}
		else
		{
			// Regular properties
			typeName = propertyTypeNode.getTypeName();
		}
		
		// Check for any change event metadata
		if (customAttrs != null)
		{
    		findChangeEvents(customAttrs, watcher);
		}
		if (customAttrsForSetter != null)
		{
    		findChangeEvents(customAttrsForSetter, watcher);
		}

		// A dynamic property with no ChangeEvent metadata gets a warning and no change event.
		if (isDynamicProperty && watcher.changeEvents.isEmpty())
		{
			if (document.stage.showBindingWarnings)
			{
				messageHandler.warning( 0,
										currentBindingExpression.xmlLineNumber,
										document.path,
										"Changes for dynamic property, " + watcher.property +
											", with no declared [ChangeEvent] will not be detected.");
			}
			watcher.addNoChangeEvent();
		}
		
        if (!"".equals(typeName) && typeName != null)
        {
			// The load error and type name are kept on the watcher, so warnings for its children
			// can report a circular type reference.
			int[] error = new int[1]; // Is used for error return
			watcher.asPackage = document.stage.loader.loadAsPackage(typeName, error);
			watcher.loadError = error[0];
			watcher.typeName = typeName;	// Cache for later errors if the watcher can't load the type now
	        
			if (watcher.asPackage == null)
			{
				// if not found check the imports for the full name
				String fullName = packageForProperty.getImportTable().lookupSimpleName(typeName);
				if (fullName != null)
				{
					watcher.asPackage = document.stage.loader.loadAsPackage(fullName, error);
					watcher.loadError = error[0];
					watcher.typeName = fullName;	// Cache for later errors if the watcher can't load the type now
				}
			}
		}
		
		// Special rules for HTTPService and Operation subclasses
		String fullClassName = watcher.asPackage != null ? watcher.asPackage.getPackageName() : "";
		if (packageForProperty != null)
		{
			Type parentType = document.stage.loader.findType(packageForProperty.getPackageName());
			// If the declaring type cannot be found, the pass warns and stops here, so the service
			// rules and static check below are skipped.
			if (parentType == null)
			{
				messageHandler.warning( 0, currentBindingExpression.xmlLineNumber, document.path,
										"Property type '" + packageForProperty.getPackageName() + "' not loaded. Please check for circular reference problems " +
										" and workaround them if possible.");
				return;
			}
	
			if (parentType.isAssignableTo("mx.servicetags.HTTPService") ||
				parentType.isAssignableTo("mx.servicetags.Operation") ||
				parentType.isAssignableTo("mx.remoting.Operation"))
			{
				// A service result is not written below itself, and its bindings are kept from
				// running at creation.
				if ("result".equals(propertyName))
				{
					watcher.shouldWriteChildren = false;
					watcher.preventBindingExecutionOnCreate = true;
				}
				else if ("request".equals(propertyName) ||
						 ("arguments".equals(propertyName) &&
						  (parentType.isAssignableTo("mx.servicetags.Method") || parentType.isAssignableTo("mx.remoting.Operation"))))
				{
					// Request and operation arguments are treated as part of an anonymous object graph.
					watcher.isPartOfAnonObjectGraph = true;
				}
			}
		}

		// An Object-typed property carrying AnonymousObjectGraph metadata is marked as an
		// anonymous graph member.
		if ("Object".equals(fullClassName) && customAttrs != null)
        {
            // If the type is Object, check for AnonymousObjectGraph metadata.
            for (int i = 0; i < customAttrs.getNumChild(); i++)
            {
                String attr = ((AsString)customAttrs.getChild(i)).getString();
                if (attr.startsWith("AnonymousObjectGraph"))
                {
					watcher.isPartOfAnonObjectGraph = true;
                    break;
                }
            }
        }

		AsAttributes attrs = propertyTypeNode instanceof AsLocalVar ? ((AsLocalVar)propertyTypeNode).getAttributes() : ((AsFunction)propertyTypeNode).getAttributes();

		// you can't use binding on a static variable, unless there are 2 parts
        if (attrs != null)
        {
			// A null path means the property was reached without a parent, so a static property
			// there is reported as an error asking for the class prefix.
			if (attrs.hasStatic() && pathToProperty == null)
			{
				messageHandler.error(0,
									 currentBindingExpression.xmlLineNumber,
									 document.path,
									 "When binding to a static property you must prefix with the correct classname: i.e., " +
									 packageForProperty.getPackageName() + "." + propertyName);
			}
        }
	}

    /**
     * Records the watcher on the current binding when its type is mx.core.UIComponent or inherits
     * from it. Nothing is recorded when the binding already reports multiple UIComponent watchers
     * or when the watcher has no type.
     */
    private void storeIfUIComponentWatcher(Watcher watcher)
    {
        if (currentBindingExpression.hasMultipleUIComponentWatchers())
            return;
            
        AsPackage pack =  watcher.getAsPackage();
        if (pack == null)
        {
			return;
        }
        
        String typeName = pack.getPackageName();
        
        // Climbs base classes by name until UIComponent is reached or a class has an empty or null
        // base.
        while (typeName != null && !"".equals(typeName) && !"mx.core.UIComponent".equals(typeName))
        {
            pack = document.stage.loader.loadAsPackage(typeName, new int[1]);
			AsClassScope scope = pack.getClassScope();
			typeName = scope.getBaseClassTypeName();
        }

        if ("mx.core.UIComponent".equals(typeName))
        {
            currentBindingExpression.setUIComponentWatcher(watcher);
        }
    }

    /**
     * Parses each metadata string. ChangeEvent with one parameter adds a committing event, and
     * NonCommittingChangeEvent with one parameter adds a non-committing one. For example, a
     * ChangeEvent with parameter change adds change with committing true. Other parameter counts
     * warn, and strings that do not parse are skipped.
     */
    private void findChangeEvents(AsList customAttrs, Watcher watcher)
    {
        for (int i = 0; i < customAttrs.getNumChild(); i++)
        {
            String attr = ((AsString)customAttrs.getChild(i)).getString();
	        EmbedParser embedParser = new EmbedParser(attr);
	        CustomAttribute customAttribute = embedParser.getCustomAttribute();
	        
	        if (customAttribute == null)
	        {
    	        continue;
	        }

            String customAttributeName = customAttribute.getName();
            if (customAttributeName != null && customAttributeName.equals("ChangeEvent"))
            {
				if (customAttribute.getNumParameters() == 1)
				{
					watcher.addChangeEvent(customAttribute.getParameter(0), true);
				}
				else
				{
					MessageHandler messageHandler = MessageHandler.getThreadLocalMessageHandler();
					messageHandler.warning(0,
										   currentBindingExpression.xmlLineNumber,
										   document.path,
										   "ChangeEvent has the wrong number of parameters.");
				}
            }
            else if (customAttributeName != null && customAttributeName.equals("NonCommittingChangeEvent"))
            {
				if (customAttribute.getNumParameters() == 1)
				{
					watcher.addChangeEvent(customAttribute.getParameter(0), false);
				}
				else
				{
					MessageHandler messageHandler = MessageHandler.getThreadLocalMessageHandler();
					messageHandler.warning(0,
										   currentBindingExpression.xmlLineNumber,
										   document.path,
										   "NonCommittingChangeEvent has the wrong number of parameters.");
				}
            }
        }
    }
    

	/**
	 * Creates an instance of this class and calls its execute method.
	 */
	public static boolean doWatcherPass(MxmlDocument doc, boolean debug)
		throws CodeGenException
	{
		// A document without binding expressions skips the pass and counts as success.
		if (doc.bindingExpressions.isEmpty())
        {
			return true;
        }
        
        // A new visitor per document keeps watcher ids and generated names separate between
        // documents.
        WatcherVisitor visitor = new WatcherVisitor(doc, debug);
        return visitor.execute();
	}
}
