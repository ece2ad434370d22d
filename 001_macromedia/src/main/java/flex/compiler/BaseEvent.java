package flex.compiler;

import flex.compiler.parser.LineNumberMapped;

/**
 * Holds a pair of line numbers, one in the generated class and one in the MXML source, so a
 * position in one can be mapped back to the other.
 */
public class BaseEvent implements LineNumberMapped
{
    private int classLineNumber;
    private int xmlLineNumber;

    /**
     * Constructor that sets both the class and xml line numbers.
     */
    public BaseEvent(int classLineNumber, int xmlLineNumber)
    {
        this.classLineNumber = classLineNumber;
        this.xmlLineNumber = xmlLineNumber;
    }

    /**
     * Get the line number in the generated class file.
     *
     * @return Returns the line number in the generated class file.
     */
    public int getClassLineNumber()
    {
        return classLineNumber;
    }

    /**
     * Set the line number in the generated class file.
     *
     * @param classLineNumber The line number in the generated class file.
     */
    public void setClassLineNumber(int classLineNumber)
    {
        this.classLineNumber = classLineNumber;
    }

    /**
     * Get the line number in the mxml file.
     *
     * @return Returns the line number in the mxml file.
     */
    public int getXmlLineNumber()
    {
        return xmlLineNumber;
    }

    /**
     * Set the line number in the mxml file.
     *
     * @param xmlLineNumber The line number in the mxml file.
     */
    public void setXmlLineNumber(int xmlLineNumber)
    {
        this.xmlLineNumber = xmlLineNumber;
    }

    /**
     * Determines whether line number in xml should be derived from line number in java class file when
     * information on what line in the MXML caused the line in the java file doesn't exist.
     *
     * @return false if the xmlLineNumber should not be given a value when no mapping exists.
     */
    public boolean shouldAllowXmlLineOffset()
    {
        // Always allows the offset here; subclasses can override this to return false and leave
        // the xml line unset when no mapping exists.
        return true;
    }
}
