package flex.compiler.parser;

/**
 * Something of an MXML document that is written into the generated class,
 * so that a line of the class can be mapped back to a line of the document.
 */
public interface LineNumberMapped
{
	/**
	 * The line in the generated class where this object's code starts.
	 */
	int getClassLineNumber();

	/**
	 * The line of the MXML document where this object starts.
	 */
	int getXmlLineNumber();

	/**
	 * True when the distance from the start line inside the element counts,
	 * as for a script block; false when every class line maps to the start line.
	 */
	boolean shouldAllowXmlLineOffset();
}
