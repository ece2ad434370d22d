package flex.compiler.parser;

/**
 * A token of the metadata scanner (flex.compiler.swc.IntrinsicsParser):
 * its kind, its text and the line it starts on, counted from 1.
 */
public class Token
{
	/**
	 * One of IntrinsicsParser's EOF, WORD, STRING or PUNCT constants.
	 */
	public int kind;
	public String text;
	public int line;

	public Token(int kind, String text, int line)
	{
		this.kind = kind;
		this.text = text;
		this.line = line;
	}
}
