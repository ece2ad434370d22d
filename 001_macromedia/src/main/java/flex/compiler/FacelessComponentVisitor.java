package flex.compiler;

import flex.compiler.parser.AnonymousObjectGraph;
import flex.compiler.parser.Array;
import flex.compiler.parser.BindingExpression;
import flex.compiler.parser.BuiltinLoader;
import flex.compiler.parser.Color;
import flex.compiler.parser.Model;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.MxmlParser;
import flex.compiler.parser.Primitive;
import flex.compiler.parser.Script;
import flex.compiler.parser.XML;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;

import java.util.Iterator;
import java.util.LinkedList;

import macromedia.util.StringUtils;

/**
 * Emits ActionScript setup code for a document's faceless components into document.scripts. Long
 * output is split into chained functions so that no single generated function grows past
 * LINES_PER_FUNCTION lines.
 */
public class FacelessComponentVisitor
{
    /**
     * Shared across every component and nesting level, so each temp name is unique within the
     * generated code. It is never reset in this class.
     */
    private int tempCounter = 0;
    /**
     * Lines added since the current generated function was opened. Each addScript call adds one
     * line on top of the lines in its contents.
     */
    private int functionLineCount = 0;
    private int functionCount = 0;
    /**
     * Temps whose closing "prefix = temp" line has not been added yet, outermost first. When the
     * code is split, these are passed to the next chained function, so pushes and pops must stay
     * paired.
     */
    private LinkedList tempStack = new LinkedList();

    public String functionName = "instantiateFaceless";
    private static final int LINES_PER_FUNCTION = 100;

    public void doFacelessComponents(MxmlDocument document)
    {
        // With no faceless components, neither the startup call nor the setup function is
        // generated.
        if (document.facelessComponents.isEmpty())
            return;

        // For example, class "a.b.Main" gives "_a_b_Main_facelessSetup". Chained functions append
        // a number, as in "_a_b_Main_facelessSetup1".
        this.functionName = "_" + StringUtils.substitute(document.getClassName(), ".", "_") + "_facelessSetup";

        // Call the setup function from the startup code
        document.startupCode.append("\t\t" + functionName + "();\n");

        // Build the setup function
        document.scripts.add(new Script("\tfunction " + functionName + "():Void\n\t{", true));

        // Each top-level component is written through addScript. The returned string is not needed
        // here.
        Iterator iterator = document.facelessComponents.iterator();
        while (iterator.hasNext()) 
        {
            Model component = (Model)iterator.next();

            // The component is registered by id before its code is generated.
            document.ids.put(component.id, component);
            instantiateComponent(component, null, document, true, false);
        }

        document.scripts.add(new Script("\t}\n", true));
    }


    /**
     * Recursive routine to build all the components into temp variables
     *
     * This method returns the script lines it creates as a string. Its contract is that its output
     * it is ready to be added as a Script() object. This means that the string:
     *
     *     1. must start with the appropriate number of tabs
     *     2. must end with a newline
     *     3. must end in a semicolon IF it is not a multi-line statement.
     */
    public String instantiateComponent(Model component, String prefix, MxmlDocument document,
                                boolean addScript, boolean writeNulls)
    {
        StringBuffer completeBuffer = new StringBuffer();
        completeBuffer.append("\t\t");

        // A null prefix means the result is assigned straight to the component's id.
        if (prefix == null)
            prefix = component.id;

        if (component instanceof XML)
        {
            // Handle XMLs as a special case
            completeBuffer.append(prefix);
            completeBuffer.append(" = ");
            completeBuffer.append(asCreateXML(((XML)component).getLiteralXML()));
            completeBuffer.append(";");
            if (addScript)
                this.addScript(document, component.getXmlLineNumber(), completeBuffer.toString());
            // The newline is appended after addScript, so the script gets the line without it but
            // the returned string keeps the contract.
            completeBuffer.append("\n");
        }
        else if (component instanceof Primitive)
        {
            Primitive p = (Primitive)component;
            if (!p.isEmpty())
            {
                // Only if the primitive has properties do we need to build it into a temporary variable.
                // Primitive definitions(like 'true' or '"hello"') with no properties(attributes) can be
                // handled as a single line of code.
                String tempVar = "temp" + (++tempCounter);
                completeBuffer.append("var ");
                completeBuffer.append(tempVar);
                completeBuffer.append(" = new ");
                completeBuffer.append(p.getType().getClassName());
                completeBuffer.append("(");
                completeBuffer.append(SwcBuilder.formatExpr(p.getType(), p.getValue()));
                // The constructor line and the property lines are only added to the script
                // together, in one addScript call at the end.
                completeBuffer.append(");\n");

                Iterator properties = p.orderedPropertyNames();
                while (properties.hasNext())
                {
                    String propertyName = (String)properties.next();
                    Object propertyValue = component.getProperty(propertyName);

                    // Binding expressions are written only when writeNulls is set. Otherwise they
                    // are left out of the setup code.
                    if (propertyValue instanceof BindingExpression && writeNulls)
                    {
                        // Build a dummy property
                        Property property = new Property(propertyName, "Object", null);
                        property.setOwner(p.getType());

                        formatPropertyAssignment(completeBuffer, property, tempVar, propertyValue);
                    }

                    else if (!(propertyValue instanceof BindingExpression))
                    {
                        // The runtime class of the value picks the type: Boolean gives Boolean,
                        // Double gives Number, and anything else gives String.
                        Type propType = getPrimitiveType(propertyValue);

                        // Build a dummy property                        
                        Property property = new Property(propertyName, propType.getClassName(), null);
                        property.setOwner(p.getType());

                        formatPropertyAssignment(completeBuffer, property, tempVar, propertyValue);
                    }
                }

                completeBuffer.append("\n\t\t");
                completeBuffer.append(prefix);
                completeBuffer.append(" = ");
                completeBuffer.append(tempVar);
                completeBuffer.append(";");

                if (addScript)
                    this.addScript(document, component.getXmlLineNumber(), completeBuffer.toString());
                completeBuffer.append("\n");
            }
            else if (p.getValue() != null)
            {
                completeBuffer.append(prefix);
                completeBuffer.append(" = ");
                completeBuffer.append(SwcBuilder.formatExpr(component.getType(), p.getValue()));
                completeBuffer.append(";");

                if (addScript)
                    this.addScript(document, component.getXmlLineNumber(), completeBuffer.toString());
                completeBuffer.append("\n");
            }
        }
        else if (component instanceof Array)
        {
            // Handle arrays as a special case
            String tempVar = "temp" + (++tempCounter);
            completeBuffer.append("var ");
            completeBuffer.append(tempVar);
            completeBuffer.append(" = new Array();");

            if (addScript)
            {
                // The array temp is pushed before its elements are generated. A split triggered
                // inside an element can then pass it on to the next function.
                tempStack.addLast(new TempComponent(tempVar, component));
                this.addScript(document, component.getXmlLineNumber(), completeBuffer.toString());
            }
            completeBuffer.append("\n");

            int index = 0;

            Iterator iterator = ((Array)component).iterator();
        	while (iterator.hasNext())
            {
        		Object o = iterator.next();
        		// For example "temp4[0]", then "temp4[1]", and so on.
        		String var = tempVar + "[" + index + "]";

        		if (o instanceof Model)
                {
        			completeBuffer.append(
                        instantiateComponent((Model)o, var, document, addScript, writeNulls));
        		}
                else
                {
        			StringBuffer lineBuf = new StringBuffer();
        			lineBuf.append(var);
        			lineBuf.append(" = ");
        			lineBuf.append(SwcBuilder.formatExpr(o));
        			lineBuf.append(";");

                    if (addScript)
                        this.addScript(document, component.getXmlLineNumber(), lineBuf.toString());

        			completeBuffer.append(lineBuf.toString());
                    completeBuffer.append("\n");
        		}

        		index++;
    		}

            StringBuffer tempBuf = new StringBuffer("\t\t");
            tempBuf.append(prefix);
            tempBuf.append(" = ");
            tempBuf.append(tempVar);
            tempBuf.append(";");

            if (addScript)
            {
                // The temp is popped before its final assignment is added. A split caused by that
                // line happens after the line, when the temp is no longer used.
                tempStack.removeLast();
                this.addScript(document, component.getXmlLineNumber(), tempBuf.toString());
            }

            completeBuffer.append(tempBuf.toString());
            completeBuffer.append("\n");
        }
        else
        {
            // If the component is AnonymousObjectGraph, pass writeNulls = true so that
            // empty property values are set to null in the generated code
            if (component instanceof AnonymousObjectGraph)
            {
                // The root is replaced by the value of its first property. That value must be a
                // Model, and there must be at least one property, or next() throws.
                if (((AnonymousObjectGraph)component).shouldIgnoreRoot())
                {
                    String rootKey = (String)component.propertyNames().next();
                    component = (Model)component.getProperty(rootKey);
                }

                // Once set, writeNulls is passed down to every nested component of this graph.
                if (!component.isEmpty())
                    writeNulls = true;
            }

            // generate code that instantiates the instance and assigns to a temp variable
            String tempVar = "temp" + (++tempCounter);
            StringBuffer tempBuf = new StringBuffer();
            tempBuf.append("\t\t");
            tempBuf.append("var ");
            tempBuf.append(tempVar);
            tempBuf.append(":");
            tempBuf.append(component.getType().getClassName());
            tempBuf.append(" = ");

            // This should handle set *to null* values in object literals.
            // If the flag writeNulls is true and the Type is Object and
            // there are no properties, then just write 'null'.
            if (writeNulls && component.getType() == BuiltinLoader.ObjectType
                && component.isEmpty())
            {
                tempBuf.append("null;");
            }
            else
            {
                tempBuf.append("new ");
                tempBuf.append(component.getType().getClassName());
                tempBuf.append("();");
            }

            if (addScript)
            {
                // The push is matched by the pop before the final assignment, and both only happen
                // when addScript is set.
                tempStack.addLast(new TempComponent(tempVar, component));
                this.addScript(document, component.getXmlLineNumber(), tempBuf.toString());
            }

            completeBuffer.append(tempBuf.toString());
            completeBuffer.append("\n");

            // set properties using codegen also.
            Iterator properties = component.orderedPropertyNames();
            while (properties.hasNext())
            {
                tempBuf = new StringBuffer();
                String propertyName = (String)properties.next();
                Object propertyValue = component.getProperty(propertyName);

                if (propertyValue instanceof Model)
                {
                    // For example "temp5.name" for a valid identifier, and "temp5['my-prop']" for
                    // any other name.
                    String varToPass = MxmlParser.isValidIdentifier(propertyName) ? tempVar + "." + propertyName :
                        tempVar + "['" + propertyName + "']";
                    completeBuffer.append(instantiateComponent((Model)propertyValue, varToPass, document, addScript,
                                                   writeNulls));
                    // A nested component adds its own script lines. The continue keeps them from
                    // being added a second time below.
                    continue;
                }

                else
                {
                    // handle the special case of id.
                    // This basically skips all ids that were not setup by
                    // initializing an AnonymousObjectGraph
                    if (propertyName.equals("id"))
                    {
                        // If no ancestor of 'component' is an AnonymousObjectGraph,
                        // throw it away, and move on...
                        Model model = component;
                        // The search walks up through parents until it reaches an
                        // AnonymousObjectGraph or runs out of ancestors.
                        while (model != null && !(model instanceof AnonymousObjectGraph))
                            model = model.getParent();

                        if (!(model instanceof AnonymousObjectGraph))
                            continue;
                    }

                    // A property the type does not declare gets a dummy Property whose type comes
                    // from the value.
                    Property property = component.getType().getProperty(propertyName);

                    if (property == null)
                    {
                        // Account for the possibility that the given property is not
                        // part of the Type from which 'component' is derived, in which
                        // case:
                        //
                        //   - if the property value is a component, use the component's
                        //     type
                        //
                        //   - otherwise, if the property value is primitive, use the
                        //     appropriate primitive type

                        Type propType;

                        if (propertyValue instanceof Model)
                            propType = ((Model)propertyValue).getType();
                        else if (propertyValue instanceof Color)
                            propType = BuiltinLoader.ColorType;
                        else
                            propType = getPrimitiveType(propertyValue);

                        property = new Property(propertyName, propType.getClassName(), null);
                        property.setOwner(component.getType());
                    }

                    if (property.getType().isAssignableTo("Function"))
                    {
                        // An Event-typed property becomes an addEventListener call. Any other
                        // Function-typed property is assigned a delegate to this.<value>, so the
                        // value must name a method on the document.
                        if (property.getTypeName().equals("Event"))
                        {
                            tempBuf.append("\t\t");
                            tempBuf.append(tempVar);
                            tempBuf.append(".addEventListener(\"");
                            tempBuf.append(property.getName());
                            tempBuf.append("\", mx.utils.Delegate.create(this, ");
                            tempBuf.append(SwcBuilder.formatExpr(property.getType(),
                                                                 propertyValue));
                            tempBuf.append("));");
                        }
                        else
                        {
                            // The method name is recorded against the component that uses it.
                            document.callbackFunctions.put(propertyValue, component);

                            tempBuf.append("\t\t");
                            tempBuf.append(tempVar);
                            tempBuf.append(".");
                            tempBuf.append(property.getName());
                            tempBuf.append("= mx.utils.Delegate.create(this, this.");
                            tempBuf.append(propertyValue);
                            tempBuf.append(");");
                        }
                    }

                    else if (!(propertyValue instanceof BindingExpression) ||
                             writeNulls)
                    {
                        // A UIComponent may have properties which aren't
                        // explicitly declared in ActionScript, but can show
                        // up in MXML as style properties of the form:
                        // attributeName="attributeValue".  Therefore,
                        // isValidIdentifier should be false if the given
                        // property is declared as a CSS style

                        Type componentType = component.getType();

                        // Style attributes are always written with bracket notation, even when the
                        // name is a valid identifier.
                        if (componentType.hasAttribute("Style", propertyName))
                            formatPropertyAssignment(tempBuf, property, tempVar, propertyValue, true);
                        else
                            formatPropertyAssignment(tempBuf, property, tempVar, propertyValue, false);
                    }
                }

                if (addScript)
                    this.addScript(document, component.getXmlLineNumber(), tempBuf.toString());

                completeBuffer.append(tempBuf.toString());
                completeBuffer.append("\n");
            }
            
            // If passed a prefix other than the component's actual id, use it instead.
            // This allows us to instantiate the object into a temp variable as well as
            // the actual object(see the call in doFacelessComponents() above)
            tempBuf.setLength(0);
            tempBuf.append("\t\t");
            tempBuf.append(prefix);
            tempBuf.append(" = ");
            tempBuf.append(tempVar);
            tempBuf.append(";");
            // MXMLObject instances are told their document and name, using the component's id.
            // A component without an id gets null.
            if (component.getType().isAssignableTo("mx.core.MXMLObject"))
            {
                tempBuf.append("\n\t\t");
                tempBuf.append(tempVar); 
                tempBuf.append(".initialized(this, ");
                if (component.id != null)
                {
                    tempBuf.append("\"");
                    tempBuf.append(component.id);
                    tempBuf.append("\"");
                }
                else
                {
                    tempBuf.append("null");
                }
                tempBuf.append(");");
            }

            if (addScript)
            {
                tempStack.removeLast();
                this.addScript(document, component.getXmlLineNumber(), tempBuf.toString());
            }

            // Append results to the given buffer
            completeBuffer.append(tempBuf.toString());
            completeBuffer.append("\n");
        }

        return completeBuffer.toString();
    }


    private void formatPropertyAssignment(StringBuffer buf, Property property, String parentVar,
                                          Object propertyValue)
    {
        formatPropertyAssignment(buf, property, parentVar, propertyValue, false);
    }

    /**
     * Pairs a temp variable with its model, so that a split can declare the typed parameter, as in
     * "temp2:Array".
     */
    private class TempComponent
    {
        public String varName;
        public Model component;

        public TempComponent(String varName, Model component)
        {
            this.varName = varName;
            this.component = component;
        }
    }

    private void formatPropertyAssignment(StringBuffer buf, Property property, String parentVar,
                                          Object propertyValue, boolean isStyle)
    {
        StringBuffer b = new StringBuffer("\t\t");

        // A UIComponent may have properties which aren't explicitly declared in ActionScript,
        // but can show up in MXML as style properties of the form: attributeName="attributeValue"
        if (MxmlParser.isValidIdentifier(property.getName()) && !isStyle)
        {
            b.append(SwcBuilder.formatPropertyLval(parentVar, property));
        }
        else
        {
            b.append(parentVar);
            b.append("['");
            b.append(property.getName());
            b.append("']");
        }

        b.append(" = ");

        // A ClassReference on an Object property makes the value be written verbatim as an
        // expression, not formatted as a literal.
        if (property.getType() == BuiltinLoader.ObjectType
                && property.getAttribute("ClassReference") != null)
        {
            b.append(propertyValue);
        }
        else
        {
            String expr = SwcBuilder.formatExpr(property.getType(), propertyValue);
            b.append(expr);
        }

        b.append(";");
        buf.append(b.toString());
    }

    /**
     * Replace all newlines with "\\n", and escape the double quotes inside the XML so we can generated
      a string of the xml from the literal so we can create it in AS
     */
    public static StringBuffer fixupXMLString(String orig)
    {
        StringBuffer result = new StringBuffer();

        for (int i=0; i<orig.length(); i++)
        {
            if (orig.charAt(i) == '\r')
                continue;
            if (orig.charAt(i) == '\n')
                result.append("\\n");
            else
            {
                if (orig.charAt(i) == '\"' || orig.charAt(i) == '\\')
                    result.append('\\');
                result.append(orig.charAt(i));
            }
        }

        return result;
    }

    /**
     * For example "<a/>" gives mx.utils.XMLUtil.createXML("<a/>").firstChild.
     */
    public static String asCreateXML(String xml)
    {
        StringBuffer buf = new StringBuffer("mx.utils.XMLUtil.createXML(\"");
        buf.append(fixupXMLString(xml).toString());
        buf.append("\").firstChild");
        return buf.toString();
    }

    /**
     * A null value, or any other non-Boolean, non-Double value, maps to String.
     */
    public static Type getPrimitiveType(Object o)
    {
        if (o instanceof Boolean)
            return BuiltinLoader.BooleanType;
        else if (o instanceof Double)
            return BuiltinLoader.NumberType;
        else
            return BuiltinLoader.StringType;
    }


    private void addScript(MxmlDocument doc, int linenumber, String contents)
    {
        Script script = new Script(contents, true);
        script.setXmlLineNumber(linenumber, false);
        doc.scripts.add(script);
        int count = StringUtils.countLines(contents);
        // A 3-line contents string adds 4 to the count.
        functionLineCount += (count + 1);

        // Split long setup code into chained functions, passing the open temp variables along
        if (functionLineCount >= LINES_PER_FUNCTION)
        {
            StringBuffer passBuf = new StringBuffer();
            StringBuffer declareBuf = new StringBuffer();
            Iterator iterator = tempStack.iterator();
            while (iterator.hasNext())
            {
                TempComponent tc = (TempComponent)iterator.next();
                passBuf.append(tc.varName);
                declareBuf.append(tc.varName);
                declareBuf.append(":");
                declareBuf.append(tc.component.getType().getClassName());

                if (iterator.hasNext())
                {
                    passBuf.append(", ");
                    declareBuf.append(", ");
                }
            }

            StringBuffer scriptBuf = new StringBuffer();
            scriptBuf.append("\t\t").append(functionName).append(++functionCount).
                append("(").append(passBuf.toString()).append(");\n");
            scriptBuf.append("\t}\n");
            scriptBuf.append("\tfunction ").append(functionName).append(functionCount).
                append("(").append(declareBuf.toString()).append("):Void\n");
            scriptBuf.append("\t{");
            doc.scripts.add(new Script(scriptBuf.toString(), true));

            // The split code itself is not counted, so the new function starts at zero.
            functionLineCount = 0;
        }
    }
}
