/*
 * Node holding a string value, typed as String, whose text is interned whenever it is set through
 * the constructor or setString. It can swap in a replacement string and keep the previous one so
 * it can be restored. It also carries a source offset, a resolve-get/set flag, a definition node
 * and an original node.
 */
package macromedia.asc;

import macromedia.util.Assert;

public class AsString extends AsNode 
{

    /**
     * A null string fails the assertion. The one-argument constructor passes -1 as the offset when
     * no source position is known.
     */
    public AsString(String str, int offset)
    {
        Assert.testAssertion(str != null );
        m_string = str.intern();
        setTypeName("String");
        setTypeID(AsType.kStringType);
        m_resolveGetSet = false;
        this.offset = offset;
    }

    public AsString(String str)
    {
        this(str, -1);
    }

    public int getSourceOffset() {return offset;}
    
    public boolean getResolveGetSet()   { return m_resolveGetSet; }
    public final String getString()       { return m_string; }
    public final int getType()            { return kString; }

    public void setResolveGetSet(boolean resolveGetSet) { m_resolveGetSet = resolveGetSet; }

    public final void setString(String string) 
    {
        Assert.testAssertion(string != null );
        m_string = string.intern();        
    }

    public String toString()
    {
        return "AsString[ m_string = " + m_string + "]";
    }
    
    public boolean shouldForceIdentifier() { return forceIdentifier; }
    /**
     * Saves the current string and installs the replacement as given, without interning it.
     * shouldForceIdentifier then returns true until resetFromTemporaryString is called.
     */
    public void setTemporaryString(String str) { temporaryString = m_string; m_string = str; forceIdentifier = true; }
    public String getOriginalString() { return (temporaryString != null) ? temporaryString : m_string; }
    /**
     * Only meaningful after setTemporaryString; without a saved string, m_string is set to null.
     */
    public void resetFromTemporaryString() { m_string = temporaryString; temporaryString = null; forceIdentifier = false; }

    AsNode getOriginal()                     { return m_original; }

    void setOriginal(AsNode original)
    {
        if( original != m_original )
        {
            m_original = original;
        }
    }

    public void setDefinition(AsNode d) { m_definition = d; }
    public AsNode getDefinition() { return m_definition; }

    private String m_string;
    private boolean m_resolveGetSet;
    private AsNode m_definition;
    private AsNode m_original; 
    private boolean forceIdentifier;
    private String temporaryString;
    private int offset;

}
