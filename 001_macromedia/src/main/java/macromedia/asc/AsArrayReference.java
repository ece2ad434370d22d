/*
 * Parse node for a member access such as a[i] or a.b: child 0 is the accessed value, child 1 is
 * the index or name, and the operator char records which form was used. It also carries a
 * prototype flag and two node links that other code sets.
 */
package macromedia.asc;

public final class AsArrayReference
    extends AsParentNode
{
    public static final char kBrackets = '[';
    public static final char kDot = '.';

    public AsArrayReference( AsNode variable, AsNode index, char op )
    {
        addChild( variable );
        addChild( index );
        m_operator = op;
        m_isPrototype = false;
    }
    
    //
    // Methods
    //
    
    public AsNode getVariable() { return getChild(0); }
    public AsNode getIndex() { return getChild(1); }
    
    public char getOperator() { return m_operator; }
    
    public int getType() { return kArrayReference; }
    
    boolean isPrototype() { return m_isPrototype; }
    
    void setPrototype( boolean m_isPrototype ) { this.m_isPrototype = m_isPrototype; }
    
    /**
     * Both setters replace a child in place, so getVariable and getIndex see the new node at once.
     */
    void setVariable( AsNode v ) { setChild( 0, v ); }
    void setIndex( AsNode i ) { setChild( 1, i ); }

    public void setDefinition( AsNode definition ) { m_definition = definition; }
	public AsNode getDefinition() { return m_definition; }

	AsNode getOriginal() { return m_original; }
	
	void setOriginal( AsNode n ) 
	{
	    if ( n != this.m_original ) {
	        this.m_original = n;
	    }	    
	}
    
    private char m_operator;
    private boolean m_isPrototype;
    private AsNode m_definition;
    private AsNode m_original;
}
