package macromedia.asc;

/* A token of action code, produced during lexing. */

class Token
{
	int		type	 = -1;
	String	strval;		// String value of token, e.g. string quote contents w/o quotes
	double	dblval;		// Double value of token, valid if type == kNumberToken
	boolean atLineStart;// Flag is true if token is the first on line (e.g. type kFunctionToken)
	char	quoteChar;	// The quote character (type kStringToken) or 0 (not type kStringToken)
	AsStrStream			stream;			// Stream of the origin of the token
	int					lineno;			// line number of the token
	int					offset;			// offset into src line

	public String toString()
	{
		return "type = " + type +
			   ", strval = " + strval +
			   ", dblval = " + dblval +
			   ", atLineStart = " + atLineStart +
			   ", quoteChar = " + quoteChar;
	}
	
	/**
	 * Copies only the source position, meaning stream, line and offset; type and values are kept.
	 */
	public void setLocation(Token token)
	{
		stream = token.stream;
		lineno = token.lineno;
		offset = token.offset;
	}
}
