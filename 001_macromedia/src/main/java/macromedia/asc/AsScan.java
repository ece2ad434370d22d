package macromedia.asc;

import java.io.File;
import java.io.IOException;

import macromedia.util.FileUtils;

/**
 * This class provides a simple lexical scanner for AcionScript
 * source text.
 */

public final class AsScan implements TokenConstants
{
	private final StringInt m_pushback = new StringInt();

	/*
	* Interface to lexical scanner.
	*/
	private AsStrStream m_stream;
	private boolean m_noPrefixMode;
	private final AsCompiler m_compiler;
	private int m_initClipDepth; // Nesting depth of #initclip blocks.

	/**
	* The most recent comment encountered by the scanner.
	*/
	public String lastComment;

	/**
	 * Scratch buffers reused by getToken2 and cleared before each use, so scanning on one instance
	 * must not overlap.
	 */
	private StringInt str = new StringInt();
	private StringInt newResult = new StringInt();

	private static final int kMaxIncludeDepth = 256;

	/**
	* Constructor for scanner.
	*
	* @param compiler null for simple scanning, or the appropriate AsCompiler object.
	*/
	public AsScan(AsCompiler compiler)
	{
		m_compiler         = compiler;
		m_noPrefixMode     = false;
		m_initClipDepth    = 0;
	}

	/**
	* Finish scanning of existing input streams.
	*/
	public void clearStreamStack()
	{
		m_stream = null;
	}

	/**
	* Get a char from the top of the module stack.
	*/
	public int getChar()
	{
		if (!m_pushback.isEmpty())
		{
			int ch = m_pushback.pop();
			if (isLineBreak(ch) && m_stream != null)
			{
				// pushBack decremented the line count for this line break, so popping it must
				// count it again to keep the number balanced.
				m_stream.incLineNumber();
			}
			return ch;
		}

		AsStrStream in = m_stream;
		if (in == null)
		{
			return -1;
		}

		int ch;
		do
		{
			ch = in.getChar();
		} while (ch == '\r');
		if (isLineBreak(ch))
			in.incLineNumber();
		return ch;
	}

	/**
	* Peek at the next char on the current module without
	* advancing the character pointer.
	*/
	int peekChar()
	{
		if (!m_pushback.isEmpty())
			return m_pushback.peek();

		int ch = getChar();
		// getChar followed by pushBack leaves the line count unchanged, so peeking at a line break
		// does not move the line number.
		pushBack(ch);
		return ch;
	}

	/**
	* Push a char back onto the current module stack,
	* effectively decrementing the character pointer.
	*/
	void pushBack(int ch)
	{
		if (isLineBreak(ch) && m_stream != null)
			m_stream.decLineNumber();
		m_pushback.add(ch);
	}

	/**
	* Push a string back onto the current module stack,
	* effectively decrementing the character pointer
	* by the number of chars in the string.
	*/
	void pushBack(String str)
	{
		// Characters are pushed last to first so that getChar returns them in their original
		// order.
		int ptr = str.length();
		while (ptr > 0)
		{
			pushBack(str.charAt(--ptr));
		}
	}

	/**
	* Determine if a character marks the start on a new EOL.
	*/
	public static final boolean isLineBreak(int ch)
	{
		return ch == '\n';
	}

	/**
	* @param ch first letter
	* @param ch2 second letter
	* @return false if slash followed by dot; otherwise true if the first letter is a prefix-style character.
	*/
	private boolean isPrefixFirstChar(char ch, int ch2)
	{
		// slash-dot should be parsed as an operator rather than starting a prefix
		if (ch == '/' && ch2 == '.')
			return false;

		return isPrefixChar(ch);
	}

	/**
	* @param noPrefixMode if true, treats prefixed identifiers exactly like other identifiers.
	*/
	public void setNoPrefixMode(boolean noPrefixMode)
	{
		m_noPrefixMode = noPrefixMode;
	}

	private boolean isNoPrefixMode()
	{
		// ActionScript 2 and later never scan slash/dot prefixes, whatever setNoPrefixMode was
		// given.
		if ((m_compiler != null) && (m_compiler.getActionScriptVersion() >= 2))
		{
			return true;
		}

		return m_noPrefixMode;
	}

	/**
	* @return true if the given character is a prefix-style character.
	*/
	private boolean isPrefixChar(char ch)
	{
		if (isNoPrefixMode())
			return false;

		return Character.isJavaIdentifierPart(ch) || ch == '/' || ch == '.' || ch == '_';
	}

	/**
	* @return true if the given character is an identifier-style character.
	*/
	public static boolean isIdentifierFirstChar(char ch)
	{
		return Character.isJavaIdentifierStart(ch);
	}

	public static boolean isIdentifierChar(int ch)
	{
		// -1 is end of input and must be excluded before it is cast to char.
		return ch != -1 && Character.isJavaIdentifierPart((char)ch);
	}

	/**
	* Replace escape characters in strings recognized by ANSI C and ECMA
	* strings with their alternatives.
	*/
	private static String unescapeStringLiteral(Token result)
	{
		return unescapeStringLiteral(result.strval);
	}

	private static String unescapeStringLiteral(String src)
	{
		StringBuffer buffer = new StringBuffer(src != null ? src.length() : 0);
		for (int i = 0; src != null && i < src.length(); i++)
		{
			char c = src.charAt(i);
			if (c == '\\')
			{
				i++;
				//If nothing was escaped, write out the backslash.  This will happen if we have
				//a string literal that ends in a '\' character.
				if (i == src.length())
				{
					buffer.append('\\');
					break;
				}
				c = src.charAt(i);
				if (c >= '0' && c <= '7')
				{
					// one, two, or three octal digits
					int maxDigits = (c >= '0' && c <= '3') ? 3 : 2;
					char result = 0;
					for (int j = 0; j < maxDigits && i < src.length(); j++)
					{
						int v = octalChar(src.charAt(i));
						if (v == -1)
							break;
						result = (char)((result << 3) | v);
						i++;
					}
					buffer.append(result);
					// The loop stops one past the last digit, and the outer for loop's i++ would
					// skip a character without this step back.
					i--;
				}
				else
				{
					switch (c)
					{
						case 'f':
							buffer.append('\f');
							break;
						case 'n':
							buffer.append('\n');
							break;
						case 'r':
							buffer.append('\r');
							break;
						case 't':
							buffer.append('\t');
							break;
						case 'b':
							buffer.append('\b');
							break;
						case '\\':
						case '\'':
						case '"':
							buffer.append(c);
							break;
						case 'u':
						case 'x':
							boolean bHexChar = c == 'x';
							int count = bHexChar ? 2 : 4;
							int result = 0, j;
							for (j = 0; j < count && i + 1 < src.length(); j++)
							{
								i++;
								int v = hexChar(src.charAt(i));
								if (v == -1)
									break;
								result = (result << 4) | v;
							}
							// With fewer valid digits than required, the digits read so far are
							// dropped and the character at the stopping position is written
							// instead. For example "\x41" gives 'A' and "\xZ" gives 'Z'.
							if (j == count)
								buffer.append((char)result);
							else
								buffer.append(src.charAt(i));
							break;
						default:
							buffer.append('\\');
							buffer.append(c);
							break;
					}
				}
			}
			else
			{
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	private static int octalChar(int ch)
	{
		if (ch >= '0' && ch <= '7')
			return ch - '0';
		return -1;
	}

	private static int hexChar(int ch)
	{
		if (ch >= '0' && ch <= '9')
			return ch - '0';
		if (ch >= 'A' && ch <= 'F')
			return ch - 'A' + 10;
		if (ch >= 'a' && ch <= 'f')
			return ch - 'a' + 10;
		return -1;
	}

	private void parseHex(Token token)
	{
		token.strval = "0x";

		long result = 0;
		boolean gotOne = false;
		for (;;)
		{
			int ch = getChar();
			int v = hexChar(ch);
			if (v == -1)
			{
				pushBack(ch);
				// Error 1003 means "0x" had no hex digit after it; the value stays 0.
				if (!gotOne && m_compiler != null)
					m_compiler.reportError(1003, token);
				token.dblval = result;
				return;
			}
			token.strval += (char)ch;
			gotOne = true;
			// Digits accumulate four bits each, e.g. "0x1F" gives 31, while strval keeps the
			// source text "0x1F".
			result = (result << 4) | v;
		}
	}

	private long parseOctal(String str)
	{
		str = "0";

		long result = 0;
		int ch;
		while ((ch = getChar()) != -1)
		{
			int v = octalChar(ch);
			if (v == -1)
			{
				pushBack(ch);
				break;
			}
			result = (result << 3) | v;
			str += (char)ch;
		}
		return result;
	}

	/**
	* Begin handling a file reference fund in a #include directive.
	*
	* @param includePathToken the token for the predicate expression
	* @return the name of the file found, return null if include was not established for any reason.
	*/
	String startInclude(Token includePathToken)
	{
		String parentIncludePath = (m_stream != null) ? m_stream.getModuleName() : null;
		String path = includePathToken.strval;
		if (m_compiler != null && m_compiler.expandIncludes())
		{
			AsStrStream currentStream = m_stream;
			String filename = null;

			// Backslash separators are converted on platforms where the separator is not a
			// backslash.
			String correctedPath = (File.separatorChar != '\\') ? path.replace('\\', File.separatorChar) : path;
			filename = m_compiler.resolveInclude(correctedPath, parentIncludePath, currentStream);
			// This limits how deeply includes can nest, to 256 streams on the stack.
			if (m_stream.size() >= kMaxIncludeDepth)
			{
				m_compiler.reportError(1043, includePathToken, path);
				return null;
			}

			try
			{
				String string = FileUtils.readFile(filename, m_compiler.getEncoding());
				AsStrStream pStream = new AsStrStream(string, filename, (int)(Math.random() * Integer.MAX_VALUE), m_compiler.getBitmap());
				pStream.setFileName(filename);
				pushStream(pStream);
				return filename;
			}
			catch (IOException ie)
			{
				if (m_compiler != null)
					m_compiler.reportError(2013, includePathToken, filename, ie.getMessage());
			}
		}

		return null;
	}

	/**
	* End current #include directive.
	*
	* @return false if there is nothing left to include.
	*/
	boolean endInclude()
	{
		// The last stream in the chain is never popped here, so scanning keeps a current stream.
		if (m_stream.next != null)
		{
			m_stream = m_stream.next;
			return true;
		}
		return false;
	}

	private String readStringLiteral(char delimiter, StringBuffer buffer)
	{
		int ch;
		while ((ch = getChar()) != -1 && ch != delimiter && !isLineBreak(ch))
		{
			if (ch == '\\')
			{
				// The backslash and the escaped character are kept raw so an escaped delimiter
				// does not end the literal; unescapeStringLiteral decodes them later.
				buffer.append('\\');
				buffer.append((char)getChar());
			}
			else
			{
				buffer.append((char)ch);
			}
		}
		// Returns null when the literal hits end of input or a line break before its closing
		// delimiter.
		return ch == delimiter ? buffer.toString() : null;
	}

	/**
	* Scan and return the next token.  #initclip & #endinitclip declarations are
	* automatically stripped based on where we are in the init clip.
	*
	* @return the next valid token.
	*/
	Token getToken()
	{
		Token result = null;

		if (m_compiler != null && m_compiler.keepInitClip())
		{
			result = getToken2();
			if (result.type == 100079)
			{
				// Input that ends while m_initClipDepth is above zero means an #initclip was never
				// closed.
				if (m_compiler.allowInitClip() && m_initClipDepth > 0)
					m_compiler.reportError(1090, result);
			}
			return result;
		}

		// Action list type 4 keeps only tokens inside #initclip blocks. Other types keep only
		// tokens outside them. 100079 is the end-of-input type, and it stops either skip loop.
		boolean initActions = m_compiler != null && m_compiler.getActionListType() == ActionType.kInitActions;

		result = getToken2();
		if (m_compiler != null && !m_compiler.parseInitClip())
		{
			if (initActions)
			{
				while (m_initClipDepth == 0 && result.type != 100079)
				{
					result = getToken2();
				}
			}
			else
			{
				while (m_initClipDepth != 0 && result.type != 100079)
				{
					result = getToken2();
				}
			}
		}

		if (result.type == 100079)
		{
			if (m_compiler != null && m_compiler.allowInitClip() && m_initClipDepth > 0)
				m_compiler.reportError(1090, result);
		}

		return result;
	}

	private static boolean newisspace(int ch)
	{
		// Covers tab, line feed, vertical tab, form feed, carriage return and space.
		return (ch >= '\011' && ch <= '\015') || ch == ' ';
	}

	private Token getToken2()
	{
		Token result = new Token();

		while (true)
		{
			// Fields are reset on each pass because comments and consumed directives loop back
			// here to scan the token that follows.
			result.type = 100079;
			result.strval = "";
			result.dblval = 0.0;
			result.atLineStart = false;

			int ch;
			while (newisspace(ch = getChar()))
				if (isLineBreak(ch))
					result.atLineStart = true;
			// Position is recorded after leading whitespace, so it belongs to the token itself.
			result.lineno = m_stream.getLineNumber();
			result.offset = m_stream.getCharOffset();
			result.stream = m_stream;
			if (ch == -1)
			{
				result.type = 100079;
				return result;
			}

			if (ch == '#' && Character.isLetter((char)peekChar()))
			{
				// Optional integer order argument of #initclip
				int initClipOrder = 0;

				// special directive
				StringBuffer buffer = new StringBuffer();
				while (Character.isLetter((char)(ch = getChar())))
					buffer.append((char)ch);

				String directive = buffer.toString();
				if (directive.equals("import"))
				{
					if (m_compiler != null)
						m_compiler.reportError(1149, result);
				}

				if (directive.equals("initclip"))
				{
					if (m_compiler != null)
					{
						if (m_compiler.getVersion() < 6)
							m_compiler.reportError(1059, result);

						// Skip leading whitespace.
						while (ch == ' ' || ch == '\t')
							ch = getChar();

						// Obtain the possible order argument.
						StringBuffer orderStr = new StringBuffer();
						while (Character.isDigit((char)ch))
						{
							orderStr.append((char)ch);
							ch = getChar();
						}

						// Skip trailing whitespace.
						while (ch == ' ' || ch == '\t')
							ch = getChar();

						// The directive must be followed by a line break.
						if (m_compiler.allowInitClip() && (ch != '\r') && (ch != '\n'))
							m_compiler.reportError(1078, result);

						if (orderStr.toString().length() > 0)
						{
							// For example "#initclip 3" gives order 3; without digits the order
							// stays 0.
							initClipOrder = Integer.parseInt(orderStr.toString());
						}

						result.dblval = initClipOrder;
						m_compiler.setInitClipOrder(initClipOrder);

						if (m_compiler.keepInitClip()) // Return the initclip type and order value.
						{
							result.type = 100069;
							return result;
						}
						else if (!m_compiler.allowInitClip())
						{
							m_compiler.reportError(1058, result);
						}
						else if (m_initClipDepth > 0)
						{
							m_compiler.reportError(1092, result);
						}
					}

					// The depth changes even without a compiler, so getToken's filtering follows
					// block nesting.
					m_initClipDepth++;
					continue;
				}

				if (directive.equals("endinitclip"))
				{
					if (m_compiler != null)
					{
						if (m_compiler.getVersion() < 6)
							m_compiler.reportError(1059, result);

						if (m_compiler.keepInitClip()) // Return the endinitclip type.
						{
							result.type = 100070;
							return result;
						}
						else if (!m_compiler.allowInitClip())
							m_compiler.reportError(1058, result);
						else if (m_initClipDepth <= 0)
							m_compiler.reportError(1091, result);
					}

					// The depth is clamped at zero, so an unmatched #endinitclip cannot make it
					// negative.
					if (m_initClipDepth > 0)
						m_initClipDepth--;
					continue;
				}

				if (directive.equals("strict"))
				{
					result.type = 100083;
					result.strval = directive;
					return result;
				}

				if (directive.equals("include"))
				{
					if (newisspace(ch))
					{
						while (newisspace(ch))
							ch = getChar();
						if (ch == '\"')
						{
							result.type = 100052;
							result.strval = readStringLiteral('\"', new StringBuffer());
							if (result.strval != null)
							{
								// Only whitespace may follow the path on the same line.
								for (;;)
								{
									int ch1 = getChar();
									if (ch1 == -1 || isLineBreak(ch1))
										return result;
									if (!newisspace(ch1))
										break;
								}
							}
						}
					}
					// Reached when whitespace, a quoted path, or an end of line with only
					// whitespace after the path is missing. An include token with an empty path is
					// returned.
					if (m_compiler != null)
						m_compiler.reportError(1001, result);
					result.type = 100052;
					result.strval = "";
					return result;
				}

				// Unknown directive: push it back so it is scanned normally.
				pushBack(ch);
				for (int i = directive.length(); --i >= 0; )
					pushBack(directive.charAt(i));
				ch = '#';
			}

			if (ch == '[')
			{
				result.type = 100084;
				return result;
			}

			if (ch == '/' && peekChar() == '/')
			{
				// C++ style comment.
				getChar();
				while ((ch = getChar()) != -1)
				{
					if (isLineBreak(ch))
						break;
				}
				// The line break is returned to the input so that the next token still sees it for
				// atLineStart and the line count.
				if (isLineBreak(ch))
					pushBack(ch);
				continue;
			}

			if (ch == '/' && peekChar() == '*')
			{
				// C style comment.
				getChar();

				// A comment starting with '/**' is a doc comment and may be saved.
				boolean bAsDocComment = false;
				if (peekChar() == '*')
				{
					getChar(); // Consume the '*', we already consumed the '/'
					if (peekChar() == '/') // Special case for the empty comment "/**/" (it's not ASDoc)
					{
						pushBack('*'); // Put the '*' back so it closes the comment
					}
					else
					{
						bAsDocComment = true; // This is AS3 doc-comment
					}
				}

				if (m_compiler != null && !m_compiler.retainComments())
				{
					while ((ch = getChar()) != -1)
					{
						if (ch == '*' && peekChar() == '/')
						{
							getChar();
							break;
						}
					}
				}
				else
				{
					StringBuffer b = new StringBuffer(result.strval);
					while ((ch = getChar()) != -1)
					{
						if (ch == '*' && peekChar() == '/')
						{
							getChar();
							break;
						}
						else
							b.append((char)ch);
					}
					// Doc comments are stored only when comments are retained; the discarding
					// branch above never sets lastComment.
					if (bAsDocComment)
						lastComment = b.toString();
				}
				if (ch == -1)
				{
					if (m_compiler != null)
						m_compiler.reportError(1026, result);
				}
				continue;
			}

			if (ch == '\"')
			{
				result.type      = 100003;
				result.quoteChar = '\"';
				StringBuffer b = new StringBuffer();
				result.strval = readStringLiteral('\"', b);
				if (result.strval == null)
				{
					if (m_compiler != null)
						m_compiler.reportError(1002, result);
					result.strval = b.toString();
				}
				result.strval = unescapeStringLiteral(result);
				return result;
			}

			if (ch == '\'')
			{
				result.type      = 100003;
				result.quoteChar = '\'';
				StringBuffer b = new StringBuffer();
				result.strval = readStringLiteral('\'', b);
				if (result.strval == null)
				{
					if (m_compiler != null)
						m_compiler.reportError(1002, result);
					result.strval = b.toString();
				}
				result.strval = unescapeStringLiteral(result);
				return result;
			}

			if (ch == '#' && peekChar() == '\'')
			{
				result.type = 100004;
				getChar();
				String strval = readStringLiteral('\'', new StringBuffer());
				if (strval == null && m_compiler != null)
					m_compiler.reportError(1002, result);
				result.strval = "#\'" + strval + "'";
				strval = unescapeStringLiteral(strval);
				int dblval = 0;
				// dblval is the code of the first character after unescaping, e.g. #'A' gives 65;
				// an empty or unterminated literal gives 0.
				if (strval.length() > 0)
					dblval = strval.charAt(0);
				result.dblval = dblval;
				return result;
			}

			if (ch == '&' && peekChar() == '&')
			{
				getChar();
				result.type = 100020;
				return result;
			}

			if (ch == '|' && peekChar() == '|')
			{
				getChar();
				result.type = 100021;
				return result;
			}

			// Two-character operators are matched before single characters, and longer forms are
			// peeked for first. For example "===" gives 100067 rather than "==" followed by "=".
			if (ch == '=' && peekChar() == '=')
			{
				getChar();
				if (peekChar() == '=')
				{
					getChar();
					result.type = 100067;
				}
				else
					result.type = 100011;
				return result;
			}

			if (ch == '!' && peekChar() == '=')
			{
				getChar();
				if (peekChar() == '=')
				{
					getChar();
					result.type = 100068;
				}
				else
					result.type = 100010;
				return result;
			}

			if (ch == '<' && peekChar() == '=')
			{
				getChar();
				result.type = 100007;
				return result;
			}

			if (ch == '<' && peekChar() == '<')
			{
				getChar();
				if (peekChar() == '=')
				{
					getChar();
					result.type = 100062;
				}
				else
					result.type = 100059;
				return result;
			}

			// ">>>=" gives 100064, ">>>" gives 100061, ">>=" gives 100063 and ">>" gives 100060.
			if (ch == '>' && peekChar() == '>')
			{
				getChar();
				if (peekChar() == '=')
				{
					getChar();
					result.type = 100063;
				}
				else if (peekChar() == '>')
				{
					getChar();
					if (peekChar() == '=')
					{
						getChar();
						result.type = 100064;
					}
					else
						result.type = 100061;
				}
				else
					result.type = 100060;
				return result;
			}

			if (ch == '<' && peekChar() == '>')
			{
				getChar();
				result.type = 100009;
				return result;
			}

			if (ch == '>' && peekChar() == '=')
			{
				getChar();
				result.type = 100008;
				return result;
			}

			if (ch == '+' && peekChar() == '=')
			{
				getChar();
				result.type = 100012;
				return result;
			}

			if (ch == '&' && peekChar() == '=')
			{
				getChar();
				result.type = 100017;
				return result;
			}

			if (ch == '|' && peekChar() == '=')
			{
				getChar();
				result.type = 100018;
				return result;
			}

			if (ch == '^' && peekChar() == '=')
			{
				getChar();
				result.type = 100019;
				return result;
			}

			if (ch == '-' && peekChar() == '=')
			{
				getChar();
				result.type = 100013;
				return result;
			}

			if (ch == '*' && peekChar() == '=')
			{
				getChar();
				result.type = 100014;
				return result;
			}

			if (ch == '/' && peekChar() == '=')
			{
				getChar();
				result.type = 100015;
				return result;
			}

			if (ch == '%' && peekChar() == '=')
			{
				getChar();
				result.type = 100016;
				return result;
			}

			if (ch == '+' && peekChar() == '+')
			{
				getChar();
				result.type = 100005;
				return result;
			}

			if (ch == '-' && peekChar() == '-')
			{
				getChar();
				result.type = 100006;
				return result;
			}

			str.clear();
			str.add(ch);

			if (isIdentifierFirstChar((char)ch) || isPrefixFirstChar((char)ch, peekChar()))
			{
				newResult.clear();
				if (!isNoPrefixMode())
				{
					// In prefix mode a run of identifier characters, '/', '.' and '_' is gathered
					// first to see whether it forms a path prefix.
					do
					{
						newResult.append(str);
						str.clear();
						str.add(getChar());
					} while (isPrefixChar(str.charAt(0)));

					char nextChar = (char)getChar();
					// A prefix run is kept only when it ends in ':' followed by an identifier
					// start, e.g. "/a/b:c" scans as one identifier.
					if (str.charAt(0) == ':' && isIdentifierFirstChar(nextChar))
					{
						pushBack(nextChar);
						newResult.append(str);
					}
					else
					{
						pushBack(nextChar);
						// Nothing matched as a prefix, so the lookahead and every collected
						// character go back and are rescanned as an ordinary identifier.
						str.pushBackBytes(this);
						newResult.pushBackBytes(this);
						result.strval = "";
					}
					str.clear();
					str.add(getChar());
				}

				result.strval = newResult.getString();

				if (isIdentifierFirstChar(str.charAt(0)))
				{
					int ch1;
					do
					{
						newResult.append(str);
						str.clear();
						ch1 = getChar();
						str.add(ch1);
					} while (isIdentifierChar(ch1));

					// The character that ended the identifier goes back to the input for the next
					// token.
					str.pushBackBytes(this);

					int keyword = lookupKeyword(newResult.getString());
					// lookupKeyword returns -1 for words that are not keywords in the current
					// language mode, so those become identifiers.
					if (keyword > 0)
					{
						result.type = keyword;
						result.strval = "";
						return result;
					}
					else
					{
						result.type = 100000;
						result.strval = newResult.getString();
						return result;
					}
				}
			}

			// The first character is returned to the input so the number checks below read it
			// again through getChar.
			str.pushBackBytes(this);
			ch = getChar();

			// is it an octal constant?
			if (ch == '0' && Character.isDigit((char)peekChar()))
			{
				result.type = 100004;
				// The leading '0' is already consumed, so "017" gives 15.
				result.dblval = parseOctal(result.strval);
				return result;
			}
			else if (ch == '0' && peekChar() == 'x')
			{
				getChar();
				result.type = 100004;
				parseHex(result);
				return result;
			}
			else if ((ch == '.' && Character.isDigit((char)peekChar())) ||
					(Character.isDigit((char)ch)))
			{                          // handle scanning of constant
				StringBuffer strval = new StringBuffer();

				// A leading '.' is accepted, e.g. ".5" gives 0.5, and "1.5e3" gives 1500.0.
				while (Character.isDigit((char)ch))
				{              // integer part
					strval.append((char)ch);
					ch = getChar();
				}

				if (ch == '.')
				{                       // fractional part
					strval.append((char)ch);
					while (Character.isDigit((char)(ch = getChar())))
						strval.append((char)ch);
				}

				if (ch == 'e' || ch == 'E')
				{                       // exponent part
					int expStart = strval.length();
					strval.append((char)ch);
					ch = getChar();
					if (ch == '+' || ch == '-')
					{
						strval.append((char)ch);
						ch = getChar();
					}
					boolean expDigits = false;
					while (Character.isDigit((char)ch))
					{
						strval.append((char)ch);
						ch = getChar();
						expDigits = true;
					}
					if (!expDigits)
					{
						// Without exponent digits the marker and any sign go back to the input.
						pushBack(ch);
						pushBack(strval.substring(expStart + 1));
						ch = strval.charAt(expStart);
						strval.setLength(expStart);
					}
				}

				result.type   = 100004;
				result.dblval = Double.parseDouble(strval.toString());
				result.strval = strval.toString();
				pushBack(ch);
				return result;
			}
			// Any other character becomes its own token, with its character code as the type;
			// getTokenStr relies on this for printable codes.
			result.type = ch;
			return result;
		}
	}

	/**
	* Bind a new module to the current module stack.
	*/
	void pushStream(AsStrStream stream)
	{
		// The new stream goes on top, and the previous one becomes its next, which endInclude and
		// popStream return to.
		stream.setNext(m_stream);
		m_stream = stream;

		// Scripts are registered with the compiler only when flag 1024 is set and the stream
		// allows debugging.
		if (m_compiler != null && m_compiler.isFlagSet(CompileFlags.kCompileExportDebug) && stream.canDebug())
		{
			m_compiler.addScript(stream.getModule(), stream.getModuleName(), stream.getBuffer(), stream.getBitmap());
		}
	}

	/**
	* Remove first module from the stream stack.
	*/
	void popStream()
	{
		if (m_stream != null)
		{
			m_stream = m_stream.next;
		}
	}

	/**
	* @return a printable string representation of the given token.
	*/
	public static String getTokenStr(Token token)
	{
		String result;
		// Single-character tokens use their character code as the type, so printable codes print
		// as themselves.
		if ((char)token.type >= ' ' && (char)token.type <= '~')
		{
			result = String.valueOf((char)token.type);
			return result;
		}

		result = AsKeywords.getInstance().getKeyword(token.type);
		if (result != null)
			return result;

		switch (token.type)
		{
			case 100069                    : return "#initclip";
			case 100070                    : return "#endinitclip";

			case 100011                    : return "==";
			case 100010                    : return "!=";
			case 100007                    : return "<=";
			case 100008                    : return ">=";
			case 100009                    : return "<>";
			case 100012                    : return "+=";
			case 100013                    : return "-=";
			case 100014                    : return "*=";
			case 100017                    : return "&=";
			case 100018                    : return "|=";
			case 100019                    : return "^=";
			case 100015                    : return "/=";
			case 100016                    : return "%=";
			case 100005                    : return "++";
			case 100006                    : return "--";
			case 100022                    : return "and";
			case 100023                    : return "or";
			case 100020                    : return "&&";
			case 100021                    : return "||";
			case 100035                    : return "ne";
			case 100036                    : return "le";
			case 100037                    : return "ge";
			case 100038                    : return "lt";
			case 100039                    : return "gt";
			case 100034                    : return "eq";
			case 100040                    : return "not";
			case 100067                    : return "===";
			case 100068                    : return "!==";

			default                        : return "";
		}
	}

	/**
	* Lookup the token representation of the given string as
	* a keyword or declaration modifier, if it exists.
	*/
	private int lookupKeyword(String str)
	{
		int keyword = AsKeywords.getInstance().lookupKeyword(str);

		if ((keyword != -1) && (m_compiler != null))
		{
			// In this mode only the word operators (and, or, eq, ne, le, ge, lt, gt, not) stay
			// keywords; every other word is an identifier.
			if (m_compiler.useF4Keywords())
			{
				switch (keyword)
				{
					case 100022 :
					case 100023 :
					case 100034 :
					case 100035 :
					case 100036 :
					case 100037 :
					case 100038 :
					case 100039 :
					case 100040 :
						break;

					default :
						keyword = -1;
						break;
				}
			}
			else if (m_compiler.getActionScriptVersion() < 2)
			{
				switch (keyword)
				{
					case 100072 :
					case 100073 :
					case 100074 :
					case 100075 :
					case 100076 :
					case 100077 :
					case 100078 :
					case 100080 :
					case 100081 :
					case 100085 :
					case 199999 :
						keyword = -1;
						break;
				}
			}

			if (m_compiler.getVersion() < 7)
			{
				switch (keyword)
				{
					case 100082 : // treat as Identifier not keyword
						keyword = -1;
						break;
				}
			}
		}

		return keyword;
	}
}
