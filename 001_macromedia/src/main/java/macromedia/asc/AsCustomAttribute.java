package macromedia.asc;

/**
 * An AsCustomAttribute node represents a custom attribute (e.g. meta-data).
 * The name of the attribute is set upon creation (derived from AsString). The
 * parameters are stored in the children as AsStrings. Parameters may be null
 * for a flag-style custom attribute (e.g. [SWF()]).
 * 
 *  
 */
public class AsCustomAttribute extends AsString {
    private AsDocComment m_asdoc; // stores AS documentation info
	

	/**
	 * Constructor
	 * 
	 * @param astr
	 *            the attribute name
	 */
	public AsCustomAttribute(String astr) {
		super(astr);
	}

    public void setAsDocComment(AsNode doc) {
        // A node that is not an AsDocComment makes this cast throw; null is accepted and replaced
        // on the next get.
        m_asdoc = (AsDocComment)doc;
 	}

    public AsDocComment getAsDocComment() {
        // Creates an empty doc comment on first use, so this never returns null.
        if (m_asdoc == null)
            m_asdoc = new AsDocComment();
        return m_asdoc;
    }

   	
}
