/*
 * Parse node that wraps a single expression as child 0, with a flag that selects multi-byte
 * conversion.
 */
package macromedia.asc;

public class AsAsciiToChar 
    extends AsParentNode
{
    //
    // Constructors
    //
    
    public AsAsciiToChar( AsNode expr, boolean multiByte  ) 
    {
        addChild( expr );
        m_multiByte = multiByte;
    }
    
    public int getType()  { return kAsciiToChar; }
    public AsNode getExpr()  { return getChild( 0 ); }
    public boolean getMultibyte() { return m_multiByte; }
    
    private boolean m_multiByte;
}
