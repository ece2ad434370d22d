package flex.compiler.parser;

/**
 *  The Script Class.
 *  This class represents a script in an MXML file.
 */
public class Script implements LineNumberMapped
{
	/**
	 * Both line numbers stay 0 until set.
	 */
	private int classLineNumber;
	private int xmlLineNumber;
    private String text;
    private boolean internal;
    // For some LineNumberMapped objects, we keep track of whether or not we
    // should skip any line offset required to account for existing white
    // space in the Flex MXML source file.  Scripts allow the offset by default.
    private boolean allowXmlLineOffset;

    /**
     * The no-argument constructors leave text null until setText is called.
     */
    public Script()
    {
	    this( false );
    }

	public Script( boolean internal )
	{
        this.internal = internal;
        // Offsets are allowed by default, matching the text constructors.
        this.allowXmlLineOffset = true;
	}

    public Script( String text )
    {
        this( text, false );
    }

	public Script( String text, boolean internal )
	{
		this.text = text;
        this.internal = internal;
		this.allowXmlLineOffset = true;
	}

    public boolean isInternal()
    {
        return internal;
    }

	public int getClassLineNumber()
	{
		return classLineNumber;
	}

	public String getText()
	{
	    return text;
	}

	public int getXmlLineNumber()
	{
		return xmlLineNumber;
	}

    public void setClassLineNumber( int n )
    {
        classLineNumber = n;
    }

    public void setText( String text )
    {
        this.text = text;
    }

	/**
	 * Leaves the offset flag unchanged; use the two-argument form to change both.
	 */
	public void setXmlLineNumber( int n )
	{
		xmlLineNumber = n;
	}

    public void setXmlLineNumber( int n, boolean allowXmlLineOffset )
    {
        this.setXmlLineNumber(n);
        this.setAllowXmlLineOffset(allowXmlLineOffset);
    }

    public boolean shouldAllowXmlLineOffset()
    {
        return this.allowXmlLineOffset;
    }

    public void setAllowXmlLineOffset( boolean allowXmlLineOffset )
    {
        this.allowXmlLineOffset = allowXmlLineOffset;
    }
}
