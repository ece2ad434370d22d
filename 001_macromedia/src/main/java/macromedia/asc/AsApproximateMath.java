/*
 * Maps math function names to operation codes and turns each operation into a parsed expression
 * tree taken from XML text. getNode fetches that XML through the AsCodeGen given to setAsCodeGen
 * and its parent compiler. It then finds the function element whose name maps to the requested
 * code, expands the shorthand in its text, parses it with a fresh AsCompiler and caches the
 * resulting node per code. Name lookups ignore case because lookupMathFunc lowercases its input
 * and the table keys are lowercase.
 */
package macromedia.asc;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import macromedia.util.Trace;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class AsApproximateMath
{
    public static final int kSineOp = 0;
    public static final int kCosineOp = 1; 
    public static final int kTangentOp = 2;
    public static final int kArcTangentOp = 3;
    public static final int kArcSineOp = 4;
    public static final int kArcCosineOp = 5;
    public static final int kArcTan2Op = 6;
    public static final int kSquareRootOp = 7;
    public static final int kExponentOp = 8;
    public static final int kLogarithmOp = 9;
    public static final int kAbsoluteOp = 10;
    public static final int kMinOp = 11;
    public static final int kMaxOp = 12;
    public static final int kRoundOp = 13;
    public static final int kPowOp = 14;
    public static final int kFloorOp = 15;
    public static final int kCeilOp = 16;           /* an integer value represents the operation to do */
    public static final int kRandomOp = 17;    


    /**
     * Parsed trees keyed by Integer operation code.
     */
    private final Map m_nodes;
    /**
     * XML text from the compiler, fetched lazily by getNode.
     */
    private String m_xml;
    private AsCodeGen m_pAsCodeGen;

    /**
     * These are the variable paths that expandExpr produces for X, X1 and X2.
     */
    public static String getX() { return "/:$X"; }
    public static String getX1() { return "/:$X1"; }
    public static String getX2()  { return "/:$X2"; }
    
    public AsApproximateMath() 
    {
        m_nodes = new HashMap();
    }

    MathFunc lookupMathFunc( String name )
    {
        String key = name.toLowerCase();
        // Returns null for names that are not in the table.
        return (MathFunc)mathFuncMap.get( key );
    }

    private static int factorial( int n )
    {
        // Example: factorial(3) computes 3*2*1 and returns 6, and an n of 0 or less returns 1.
        int sum = 1;
        while ( n > 0 ) {
            sum *= n--;
        }
        return sum;
    }

    // Expands the shorthand used in the math XML:
    //
    //  X   -> eval("/:$X"),  x  -> "/:$X"
    //  X1  -> eval("/:$X1"), x1 -> "/:$X1"
    //  2PI -> 6.28318530717958
    //  PI  -> 3.1415926535897923
    //  RF3 -> (1/6)
    //
    private static String expandExpr( String in )
    {
        StringBuffer out = new StringBuffer();
        
        int i = 0;
        while ( i < in.length() ) {
            int c = in.charAt( i );
            // p and q peek one and two characters ahead, and are -1 past the end.
            int p = i+1 < in.length() ? in.charAt( i+1 ) : -1;
            int q = i+2 < in.length() ? in.charAt( i+2 ) : -1;
                
            if ( (c == 'X') || (c == 'x') ) {
                boolean eval = false;                
                if ( c == 'X' ) {
                    out.append( "eval(" );
                    eval = true;
                }
                // Only one digit is taken, so X12 becomes eval("/:$X1") followed by 2.
                if ( p != -1 && Character.isDigit( (char) p ) ) {
                    out.append( "\"/:$X" );
                    out.append( (char) p );
                    out.append( "\"" );
                    i += 2;
                } else {
                    out.append( "\"/:$X\"" );
                    i += 1;
                }
                if ( eval ) {
                    out.append( ")" );
                }
            } 
            else if ( (c == '2') && (p == 'P') && (q == 'I')) {
                i += 3;
                out.append( "6.28318530717958" );
            }
            else if ( (c == 'P') && (p == 'I') ) {
                i += 2;
                out.append( "3.1415926535897923" );
            }
            else if ( (c == 'R') && (p == 'F') ) {
                i+=2;
                int n = 0;
                while( i < in.length() && Character.isDigit( (char) (c = in.charAt(i)) ) ) {
                    n = (( n*10) + (c - '0'));
                    i += 1;
                }
                String rf  =  "(1/"+ factorial(n) + ")";
                out.append( rf );
            }
            else {
                out.append( (char) c );
                i += 1;
            }
        }
                
        return out.toString();
    }

    private static AsNode parseExpr( String line )
    {
        AsNode[] pnode = new AsNode[1];
        String expr = expandExpr( line );

        AsCompiler compiler = new AsCompiler();
        pnode[0] = compiler.parseString( 0, expr, 1, 5, 0 );

        // A parse error makes the result null even when a tree was built.
        if ( pnode[0] == null || compiler.errorsExist() )
            return null;

        return pnode[0];
    }

    public AsNode getNode( int oper )
    {
        // The XML is fetched only while nothing is cached and no text is held. Without an
        // AsCodeGen, a parent compiler or XML text, the call returns null.
        if ( m_nodes.size() == 0 && (m_xml == null || m_xml.length() == 0) ) {
            // load the math XML lazily from the compiler
            if ( m_pAsCodeGen == null ) {
                return null;
            }
            ActionScriptCompiler compiler = m_pAsCodeGen.getParent();

            if ( compiler == null ) {
                return null;
            }
            m_xml = compiler.getMathXML();

            if ( m_xml == null ) {
                return null;
            }
        }

        // Cached trees are returned without touching the XML.
        AsNode oldnode = (AsNode) m_nodes.get( new Integer(oper) );

        if (oldnode != null) {
            return oldnode;
        }

        try {
            // Otherwise the whole document is parsed again on each uncached call.
            InputSource xmlinput = new InputSource( new StringReader( m_xml ) );

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off for this DOM parse.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();

            Document document = documentBuilder.parse( xmlinput );
            Element root = document.getDocumentElement();
            NodeList functions = root.getElementsByTagName( "function" );

            AsNode node;
            for ( int i = 0; i < functions.getLength(); i++ ) {
                Node n = functions.item( i );
                NamedNodeMap attrs = n.getAttributes();
                String functionName = attrs.getNamedItem( "name" ).getNodeValue();
                MathFunc mathFunc = lookupMathFunc( functionName );

                // Skips elements whose name is unknown or maps to another code.
                if (mathFunc == null || mathFunc.oper != oper) {
                    continue;
                }
                StringBuffer comment = new StringBuffer();

                NodeList children = n.getChildNodes();

                // Child text is appended cumulatively, and a parse is tried after each child. The
                // first text that parses is cached and returned, so any children after it are
                // ignored.
                for (int j = 0; j < children.getLength(); j++ ) {
                    Node child = children.item( j );
                    comment.append( child.getNodeValue() );  // accumulate the expression text
                    
                    node = parseExpr( comment.toString() );
                    if ( node != null ) {
                        int numChildren = node.getNumChild();
                        if ( numChildren > 0 ) {
                            AsNode lastNode = node.getChild( numChildren-1 );
                            if ( lastNode != null ) {
                                // Only the last top-level child is re-marked, and earlier ones
                                // keep the usage the parser gave them.
                                lastNode.setUsage( NodeTypes.kUsageNormal );
                            }
                        }
                        m_nodes.put( new Integer( oper ), node );
                        return node;
                    }
                }
            }

        }
        catch ( ParserConfigurationException pce ) {
            // Parser and I/O failures print a trace only when Trace.error is set, then fall
            // through to return null.
            if ( Trace.error ) {
                pce.printStackTrace();
            }
        }
        catch ( DOMException dome ) {
            if ( Trace.error ) {
                dome.printStackTrace();
            }
        }
        catch (SAXException se )  {
            if ( Trace.error ) {
                se.printStackTrace();
            }
        }
        catch (IOException ie ) {
            if ( Trace.error ) {
                ie.printStackTrace();
            }
        }

        return null;
    }

    public static boolean requireX2( int oper ){
        // Returns false for exp, abs, sin and cos, and true for every other code, including values
        // outside the constants above.
        if (oper == AsApproximateMath.kExponentOp ||
            oper == AsApproximateMath.kAbsoluteOp)
            return false;
        else if ((oper == AsApproximateMath.kSineOp) || (oper == AsApproximateMath.kCosineOp) )
            return false;
        else
            return true;
    }
    
    /**
     * The keys are lowercase to match lookupMathFunc. The second MathFunc value is 2 for atan2,
     * min, max and pow, 0 for random and 1 for the rest.
     */
    private static final Map mathFuncMap = new HashMap();
    static {
        mathFuncMap.put( "sin", new MathFunc( kSineOp, 1 ) );
        mathFuncMap.put( "cos", new MathFunc( kCosineOp, 1 ) );
        mathFuncMap.put( "tan", new MathFunc( kTangentOp, 1 ) );
        mathFuncMap.put( "atan", new MathFunc( kArcTangentOp, 1 ) );
        mathFuncMap.put( "asin", new MathFunc( kArcSineOp, 1 ) );
        mathFuncMap.put( "acos", new MathFunc( kArcCosineOp, 1 ) );
        mathFuncMap.put( "atan2", new MathFunc( kArcTan2Op, 2 ) );
        mathFuncMap.put( "sqrt", new MathFunc( kSquareRootOp, 1 ) );
        mathFuncMap.put( "exp", new MathFunc( kExponentOp, 1 ) );
        mathFuncMap.put( "log", new MathFunc( kLogarithmOp, 1 ) );
        mathFuncMap.put( "abs", new MathFunc( kAbsoluteOp, 1 ) );
        mathFuncMap.put( "min", new MathFunc( kMinOp, 2 ) );
        mathFuncMap.put( "max", new MathFunc( kMaxOp, 2 ) );
        mathFuncMap.put( "floor", new MathFunc( kFloorOp, 1 ) );
        mathFuncMap.put( "ceil", new MathFunc( kCeilOp, 1 ) );
        mathFuncMap.put( "round", new MathFunc( kRoundOp, 1 ) );
        mathFuncMap.put( "pow", new MathFunc( kPowOp, 2 ) );
        mathFuncMap.put( "random", new MathFunc( kRandomOp, 0 ) );        
    }
    
    void setAsCodeGen( AsCodeGen pAsCodeGen )
    {
        // Must be set before getNode can load the XML.
        m_pAsCodeGen = pAsCodeGen;
    }
}
