/*
 * Builds XML text describing an ActionScript class from its package's syntax tree and symbol
 * table, limited to the members a bit filter selects. The getXML overload taking a package name
 * looks the package up through the manager stored by init. The class overload then writes a class
 * element, its custom attributes as child elements, and a property or method element for each
 * matching scope member. Each element is assembled in m_xmlCurrent and copied to m_xmlOutput,
 * which accumulates until getXMLString reads it. With the extends bit set, base classes follow as
 * further class elements.
 */
package macromedia.asc;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import macromedia.util.Assert;

public class SwcXMLGenerator
{

    /**
     * Filter bits are distinct powers of two OR-ed into m_filter; kExtractAll sets all low 16
     * bits, so it covers every flag listed here.
     */
    static final int kExtractPublic = 0x0001;
    static final int kExtractPrivate = 0x0002;
    static final int kExtractStatic = 0x0004;
    static final int kExtractGet = 0x0008;
    static final int kExtractSet = 0x0010;
    static final int kExtractCustom = 0x0020;
    static final int kExtractFunctions = 0x0040;
    static final int kExtractVariables = 0x0080;
    static final int kExtractExtends = 0x0100;
    static final int kExtractImplements = 0x0200;  // TODO: implement
    static final int kExtractAll = 0xFFFF;

    AsPackageManager m_asPackageManager = null;
    /**
     * Only public members are selected until a getXML call replaces the filter.
     */
    int m_filter = kExtractPublic;

    /**
     * Both buffers must hold StringBuffers before any getXML call, because every overload calls
     * setLength or append on them; m_xmlCurrent is per-element scratch and m_xmlOutput the running
     * result.
     */
    StringBuffer m_xmlCurrent = null;
    StringBuffer m_xmlOutput = null;

    boolean init(AsPackageManager manager)
    {
        // Only stores the manager and always reports success; the package-name overload of getXML
        // depends on it.
        boolean result = true;
        m_asPackageManager = manager;

        return result;
    }

    boolean getXML(String packageName, int filter) throws IOException {
        return getXML(packageName, filter, false);
    }

    boolean getXML(String packageName, int filter, boolean append) throws IOException
    {
        // Stays false unless the package exists and its node is an AsClass, in which case the
        // class overload decides.
        boolean result = false;
        m_filter = filter;

        AsPackage pkg = m_asPackageManager.getAsPackageComplete(packageName,true);

        // Output is cleared even when the lookup then fails, so a failed non-append call leaves
        // getXMLString empty.
        if(!append) m_xmlOutput.setLength(0);
        if( pkg!=null )
        {
            AsNode node;
            AsClass classNode = (node = pkg.getPackageNode()) instanceof AsClass ? (AsClass) node : null;
            AsSymbolTable symbolTable = pkg.getSymbolTable();

            if( classNode != null )
            {
                result = getXML(classNode, symbolTable);
            }
        }

        return result;
    }

    String getXMLString()
    {
        return m_xmlOutput.toString();
    }

    boolean getXML(AsClass classNode, AsSymbolTable symbolTable) throws IOException
    {

        if(null == classNode)
        {
            return false;
        }

        // Each later getXML call overwrites result, so the return value reflects only the last
        // member or base class processed.
        boolean result = true;

        String className = classNode.getClassName();

        m_xmlCurrent.setLength(0);
        m_xmlCurrent.append("<class id=\"");
        m_xmlCurrent.append(className);
        m_xmlCurrent.append("\" >\n");

        m_xmlOutput.append(m_xmlCurrent.toString());

        // Extract Class Attributes
        AsNode node;
        AsList classAttributes = (node = classNode.getCustomAttributes()) instanceof AsList ? (AsList)node : null;

        if( classAttributes != null )
            result = getXML(classAttributes);

        // Extract Class Methods and Variables
        AsTypeTable typeTable = null;
        AsClassScopeMap classMap = null;
        AsScope classScope = null;

        if(symbolTable != null)
        {
            classMap = symbolTable.getClassScopeMap();
            typeTable = symbolTable.getTypeTable();
        }

        if( classMap != null && typeTable != null )
        {
            // Maps the class name to its type ID, then to the class's own scope; the assertion
            // expects such a scope to exist whenever both tables are present.
            int tempID = typeTable.lookupType(classNode.getClassName());
            classScope = classMap.lookupClassScope(tempID);
            Assert.testAssertion(classScope != null);
        }

        if( classScope != null )
        {
            MultiMap scopeMap = classScope.getScopeMap();

            if(scopeMap != null)
            {
                Iterator it = scopeMap.entryIterator();

                while(it.hasNext())
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    AsNode property = (AsNode)entry.getValue();
                    // Only variables and functions produce output; other node kinds in the scope
                    // are passed over.
                    if(property.getType() == NodeTypes.kLocalVar)
                    {
                          result = getXML((AsLocalVar) property);
                    }
                    else if(property.getType() == NodeTypes.kFunction)
                    {
                          result = getXML((AsFunction) property);
                    }
                }
            }
        }

        // The class element closes before base classes are handled, so they appear as sibling
        // class elements after it, not nested inside.
        m_xmlOutput.append("</class>\n");

        // If we have been directed to extract base class info
        if( classNode!=null && 0!=(m_filter & kExtractExtends) )
        {
            String extendsName = null;

            AsNode nameNode = classNode.getExtends();
            if( nameNode != null )
                extendsName = nameNode.getTypeName();

            if( extendsName != null && extendsName.length()!=0 )
            {
                // Recurses with append set so earlier output is kept; for C extends B extends A,
                // the output holds class elements C, B, A in that order, stopping at a class with
                // no extends name or a package that is not found.
                result = getXML(extendsName, m_filter, true);
            }
        }

        return result;
    }

    /**
     * Lexes one custom attribute's text, such as Foo(a=b, c), into a self-closing element indented
     * by six spaces: <Foo a="b" param2="c" />.
     */
    boolean convertAttributeToXML(String attrStr) throws IOException
    {
        String attribute = attrStr;

        if( attribute==null || attribute.length()==0 )
            return false;

        AsScan lex = new AsScan(null);
        lex.pushStream(new AsStrStream(attribute));

        m_xmlCurrent.setLength(0);

        Token token = lex.getToken();

        // Catch inputs consisting of just whitespace (end of input)
        if( token.type == 100079 )
        {
            return true;
        }

        // The first token should ALWAYS be an identifier
        if( token.type != 100000 )
        {
            Assert.testAssertion(false);
            return false;
        }

        m_xmlCurrent.append("      <");
        String tokenStr = token.strval;
        m_xmlCurrent.append(tokenStr);

        // Read the next token
        token = lex.getToken();

        // If the next token is an opening paren....
        if( token.type == '(' )
        {
            // Reached only when '(' directly follows the name; otherwise the element is just the
            // name, and any later text is ignored.
            int paramCount = 0;
            boolean bDoneParsing = false;
            boolean bExplicitIdentifier = false;

            // Keep reading parameters and storing them until we hit a close paren
            while( !bDoneParsing )
            {
                token = lex.getToken();

                switch(token.type)
                {
                case 100000: // identifier
                    // An identifier followed by '=' names the parameter explicitly
                    if( lex.peekChar() == '=' )
                    {
                        // Suppresses the generated paramN name for the next value; the '=' token
                        // itself lands in the default case and is skipped.
                        bExplicitIdentifier = true;

                        m_xmlCurrent.append(" ");
                        m_xmlCurrent.append(token.strval); // Explicit identifier
                        break;
                    }
                // An identifier not followed by '=' falls through to here and is written as a
                // value, the same as a literal.
                case 100003: // literal values
                case 100004:
                    // Counts every value, named or not, so paramN reflects position: in Foo(a=b,
                    // c), b is value 1 written under the name a, and c becomes param2.
                    paramCount++;
                    // Generate a paramN= ... identifier for implicit param naming.
                    if( !bExplicitIdentifier )
                    {
                        m_xmlCurrent.append(" ");
                        m_xmlCurrent.append("param"+paramCount);
                    }

                    // Reset so an explicit name applies to one value only.
                    bExplicitIdentifier = false;

                    tokenStr = token.strval;
                    m_xmlCurrent.append("=\"");
                    m_xmlCurrent.append(tokenStr);
                    m_xmlCurrent.append("\"");
                    break;

                case ')':
                case 100079: // end of input
                    // Without a closing ')', end of input still ends the loop, so the element is
                    // always closed.
                    bDoneParsing = true;
                    break;

                default:
                    // Just skip
                    break;
                }
            }
        }// if next token is '('

        m_xmlCurrent.append(" />\n");

        m_xmlOutput.append(m_xmlCurrent.toString());

        return true;
    }

    boolean getXML(AsList attributes) throws IOException
    {
        if( attributes == null )
            return false;

        // Check if we have been directed to extract definition information.
        if( 0 != (m_filter & kExtractCustom) )
        {

        }

        int count = attributes.getNumChild();
        // Converts each AsString element in order and skips other element types; the first failed
        // conversion returns false, and an empty list gives true.
        for( int i = 0; i < count; i++ )
        {
            AsNode node;
            AsString attr = (node = attributes.getElement(i)) instanceof AsString ? (AsString)node : null;

            if( attr != null && !convertAttributeToXML(attr.getString()) )
            {
               return false;
            }
        }
        return true;
    }

    /**
     * True when any attribute the member has matches its filter bit, and a member with no
     * attributes node counts as public. For example, with kExtractStatic|kExtractFunctions, a
     * public static method passes through static, while a public instance method fails.
     */
    boolean shouldExtract(AsAttributes attributes)
    {
        if( attributes != null )
        {
            if( attributes.hasPrivate() && 0!=(m_filter & kExtractPrivate) )
                return true;
            if( attributes.hasStatic() && 0!=(m_filter & kExtractStatic) )
                return true;
            if( attributes.hasPublic() && 0!=(m_filter & kExtractPublic) )
                return true;
            if( attributes.hasGet() && 0!=(m_filter & kExtractGet) )
                return true;
            if( attributes.hasSet() && 0!=(m_filter & kExtractSet) )
                return true;
        }
        else if( 0!=(m_filter & kExtractPublic))
        {
            return true;
        }
        return false;
    }

    boolean getXML(AsLocalVar localVar) throws IOException
    {
        if( localVar == null )
            return false;

        boolean result = true;

        // With the variables bit clear, the variable is skipped but still counts as success.
        if( 0==(m_filter & kExtractVariables) )
            return result;

        String typeName = localVar.getTypeName();
        // An unnamed variable is written with an empty id.
        String varName = "";

        AsNode node;
        AsString nameNode = (node = localVar.getName()) instanceof AsString ? (AsString)node : null;
        if(nameNode != null)
            varName = nameNode.getString();

        AsAttributes attributes = (node = localVar.getAttributes()) instanceof AsAttributes ? (AsAttributes)node : null;
        AsList customAttributes = null;
        // The instanceof test also rejects null; an empty list leaves bExtractCustom false.
        if( localVar.getCustomAttributes() instanceof AsList )
            customAttributes = localVar.getCustomAttributes();

        boolean bExtractCustom = (m_filter & kExtractCustom) != 0 &&
            (customAttributes != null && customAttributes.getCount() > 0);

        // Emitted when its attributes pass the filter or it carries custom attributes the filter
        // asks for.
        if( shouldExtract(attributes) || bExtractCustom )
        {
            m_xmlCurrent.setLength(0);
            m_xmlCurrent.append("   <property id=\"");
            m_xmlCurrent.append(varName);
            m_xmlCurrent.append("\" ");

            if(typeName != null && typeName.length() > 0)
            {
                m_xmlCurrent.append("type=\"");
                m_xmlCurrent.append(typeName);
                m_xmlCurrent.append("\" ");
            }

            // getDefaultValue returns null for other initialisers, and StringBuffer.append writes
            // a null String as the text null, so the attribute then reads defaultValue="null".
            String str = getDefaultValue(localVar);
            m_xmlCurrent.append("defaultValue=\"");
            m_xmlCurrent.append(str);
            m_xmlCurrent.append("\"");

            m_xmlCurrent.append(">\n");

            m_xmlOutput.append(m_xmlCurrent.toString());

            // Custom attributes are written whenever present, even with kExtractCustom clear, and
            // their conversion result becomes this method's result.
            if(customAttributes != null)
            {
                result = getXML(customAttributes);
            }

            m_xmlOutput.append("   </property>\n");
        }

        return result;
    }

    /**
     * Stateless helper: returns a string value as is, turns a number or constant into text by
     * string concatenation, and returns null for any other value or a missing one.
     */
    public static String getDefaultValue(AsLocalVar localVar)
    {
        String str = null;
        AsNode node;
        AsNode valueNode = localVar.getValue();
        AsString valueStr = null;
        valueStr = (node = valueNode) instanceof AsString ? (AsString)node : null;
        if(valueStr != null)
        {
            str = valueStr.getString();
        }
        else
        {
            AsNumber valueNum = (node = valueNode) instanceof AsNumber ? (AsNumber)node : null;
            if(valueNum != null)
            {
                str = valueNum.getNumber()+"";
            }
            else
            {
                AsConstant valueConstant = (node = valueNode) instanceof AsConstant ? (AsConstant)node : null;
                if( valueConstant != null )
                {
                    str = valueConstant.getConstant()+"";
                }
            }
        }
        return str;
    }

    boolean getXML(AsFunction function) throws IOException
    {
        if( function == null )
            return false;

        boolean result = true;

        // As with variables, a clear functions bit skips the method but still returns success.
        if( 0==(m_filter & kExtractFunctions) )
            return result;

        String functionName = "";
        AsString nameNode = function.getName();
        if( nameNode != null )
            functionName = nameNode.getString();

        AsAttributes attributes = function.getAttributes();
        AsList customAttributes = null;
        if(function.getCustomAttributes() instanceof AsList)
            customAttributes = function.getCustomAttributes();
        boolean bExtractCustom = (m_filter & kExtractCustom) != 0 &&
            customAttributes != null && customAttributes.getCount() > 0;

        if( shouldExtract(attributes) || bExtractCustom )
        {
            m_xmlCurrent.setLength(0);
            m_xmlCurrent.append("   <method id=\"");
            m_xmlCurrent.append(functionName);
            m_xmlCurrent.append("\" ");
            String returnTypeName = function.getReturnTypeName();
            // A null or empty return type omits the returnType attribute entirely.
            if(returnTypeName != null && returnTypeName.length()!=0)
            {
                m_xmlCurrent.append("returnType=\"");
                m_xmlCurrent.append(returnTypeName);
                m_xmlCurrent.append("\"");
            }
            m_xmlCurrent.append(">\n");

            m_xmlOutput.append(m_xmlCurrent.toString());

            // Extract parameter information
            if(function.getParameters() instanceof AsList)
            {
                AsList functionArgs = function.getParameters();
                if( functionArgs != null && functionArgs.getCount()>0 )
                {
                    m_xmlCurrent.setLength(0);
                    // All param elements are gathered in m_xmlCurrent and copied to the output
                    // once; a parameter x typed Number gets both id and type, while an untyped one
                    // gets no type attribute.
                    for(int i=0; i<functionArgs.getCount(); i++)
                    {
                        m_xmlCurrent.append("      <param id=\"");
                        // A parameter element that is not an AsString still produces a param
                        // element, with an empty id.
                        if( functionArgs.getElement(i) instanceof AsString  )
                        {
                            AsString paramStr = (AsString) functionArgs.getElement(i);
                            m_xmlCurrent.append(paramStr.getString());
                        }
                        m_xmlCurrent.append("\" ");
                        String typeName = functionArgs.getElement(i).getTypeName();
                        if(typeName != null && typeName.length()>0)
                        {
                            m_xmlCurrent.append("type=\"");
                            m_xmlCurrent.append(typeName);
                            m_xmlCurrent.append("\"");
                        }
                        m_xmlCurrent.append(" />\n");
                    }

                    m_xmlOutput.append(m_xmlCurrent.toString());

                }
            }
            // As with variables, custom attributes are written whenever present, and their result
            // is returned.
            if( customAttributes != null )
            {
                result = getXML(customAttributes);
            }
            m_xmlOutput.append("   </method>\n");
        }
        return result;
    }

    boolean getXML(AsInterface interfaceNode)
    {
        return true;
    }
}
