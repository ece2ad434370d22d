/*
 * Tokenizes and parses metadata text with one token of lookahead. pos and line track the scanner,
 * and token holds the current token. Each public entry point calls next() to load the first token,
 * then attribute() descends through the tokens with accept and expect. A mismatch goes to fail,
 * which reports through the overridable error() hook and then throws SyntaxError, and the entry
 * points catch it to stop quietly. Subclasses see results through parsedCustomAttribute, and they
 * can report errors without throwing by overriding error.
 */
package flex.compiler.swc;

import flex.compiler.parser.Token;
import flex.compiler.reflect.CustomAttribute;

/**
 * Parses metadata text: one attribute <code>Name(key="value", "value", ...)</code>,
 * with or without brackets, or a list of bracketed attributes. Values are
 * quoted strings or bare words. Errors go to error(), which throws an
 * IllegalStateException unless a subclass overrides it; parsing stops at
 * the first error.
 */
public class IntrinsicsParser
{
    /**
     * Token kinds; an EOF token has empty text and the line where the text ended.
     */
    protected static final int EOF = 0;
    protected static final int WORD = 1;
    protected static final int STRING = 2;
    protected static final int PUNCT = 3;

    private final String text;
    /**
     * Index of the next unread character; line counts newlines passed, starting at 1.
     */
    private int pos;
    private int line = 1;
    private Token token;

    public IntrinsicsParser(String text)
    {
        this.text = text;
    }

    /**
     * Called with each attribute parsed.
     */
    public void parsedCustomAttribute(CustomAttribute attribute)
    {
    }

    /**
     * Called on a syntax error, with the token where it was found.
     */
    public void error(String message, Token t)
    {
        // An IllegalStateException is not the SyntaxError the entry points catch, so by default
        // the first error escapes to the caller.
        throw new IllegalStateException(message);
    }

    /**
     * Parses one attribute; null when the text holds none or after an error.
     */
    public CustomAttribute parseCustomAttribute()
    {
        try
        {
            next();
            // The bracket is optional, so both [Bindable] and Bindable parse; any text after the
            // attribute is not read.
            boolean bracket = accept('[');
            // An empty text, or one holding only comments or a lone '[', gives null.
            if (token.kind == EOF)
                return null;
            CustomAttribute attribute = attribute();
            if (bracket)
                expect(']');
            parsedCustomAttribute(attribute);
            return attribute;
        }
        catch (SyntaxError e)
        {
            return null;
        }
    }

    /**
     * Parses a list of bracketed attributes up to the end of the text.
     */
    public void parseMetaDataList()
    {
        try
        {
            next();
            // Every attribute here must be bracketed, and those reported before an error stay
            // reported.
            while (token.kind != EOF)
            {
                expect('[');
                CustomAttribute attribute = attribute();
                expect(']');
                parsedCustomAttribute(attribute);
            }
        }
        catch (SyntaxError e)
        {
        }
    }

    protected CustomAttribute attribute()
    {
        if (token.kind != WORD)
            fail("Metadata name expected");
        CustomAttribute attribute = new CustomAttribute(token.text);
        next();
        // Trace of Event(name="x", y): after '(' the word name is followed by '=', giving
        // name="x"; ',' is accepted, y has no '=' so it is added as a bare value, and the missing
        // ',' makes expect consume ')'.
        if (accept('('))
        {
            // Testing ')' at the top of the loop lets "()" and a trailing comma such as "(a,)" end
            // cleanly.
            while (!accept(')'))
            {
                if (token.kind != WORD && token.kind != STRING)
                    fail("Metadata value expected");
                Token value = token;
                next();
                // Only a bare word can be a key; a quoted string followed by '=' is taken as a
                // value, and the '=' then fails at expect(')').
                if (value.kind == WORD && accept('='))
                {
                    if (token.kind != WORD && token.kind != STRING)
                        fail("Metadata value expected after '" + value.text + "='");
                    attribute.addParameter(value.text, token.text);
                    next();
                }
                else
                {
                    attribute.addParameter(value.text);
                }
                if (!accept(','))
                {
                    expect(')');
                    break;
                }
            }
        }
        return attribute;
    }

    /**
     * The current token; the parser of a subclass reads on with next().
     */
    protected Token current()
    {
        return token;
    }

    protected boolean accept(char c)
    {
        // PUNCT tokens are always one character, so the first character is the whole token.
        if (token.kind == PUNCT && token.text.charAt(0) == c)
        {
            next();
            return true;
        }
        return false;
    }

    protected void expect(char c)
    {
        if (!accept(c))
            fail("'" + c + "' expected" + (token.kind == EOF ? " at end of metadata" : " before '" + token.text + "'"));
    }

    protected void fail(String message)
    {
        error(message, token);
        // Thrown even when an overriding error returns, so parsing always stops at the first
        // error.
        throw new SyntaxError();
    }

    /**
     * Reads the next token; comments and white space are skipped.
     */
    protected void next()
    {
        while (pos < text.length())
        {
            char c = text.charAt(pos);
            // Line counting happens only on '\n'; a // comment stops before its newline, which the
            // next pass then counts.
            if (c == '\n')
            {
                line++;
                pos++;
            }
            else if (Character.isWhitespace(c))
                pos++;
            else if (text.startsWith("//", pos))
            {
                while (pos < text.length() && text.charAt(pos) != '\n')
                    pos++;
            }
            else if (text.startsWith("/*", pos))
            {
                int end = text.indexOf("*/", pos + 2);
                end = end < 0 ? text.length() : end + 2;
                for (; pos < end; pos++)
                {
                    if (text.charAt(pos) == '\n')
                        line++;
                }
            }
            else
                break;
        }
        if (pos >= text.length())
        {
            token = new Token(EOF, "", line);
            return;
        }
        int start = pos;
        int startLine = line;
        char c = text.charAt(pos);
        // Either quote can open a string, and only the same quote closes it; \n and \t become
        // control characters, and any other escaped character is kept as is, so \" gives a quote.
        if (c == '"' || c == '\'')
        {
            StringBuffer value = new StringBuffer();
            pos++;
            while (pos < text.length() && text.charAt(pos) != c)
            {
                char ch = text.charAt(pos++);
                if (ch == '\n')
                    line++;
                if (ch == '\\' && pos < text.length())
                {
                    ch = text.charAt(pos++);
                    if (ch == 'n')
                        ch = '\n';
                    else if (ch == 't')
                        ch = '\t';
                }
                value.append(ch);
            }
            // Reaching the end without the closing quote reports the partial string at its start
            // line, then stops parsing.
            if (pos >= text.length())
            {
                token = new Token(STRING, value.toString(), startLine);
                error("Unterminated string", token);
                throw new SyntaxError();
            }
            pos++;
            token = new Token(STRING, value.toString(), startLine);
        }
        else if (isWordChar(c))
        {
            while (pos < text.length() && isWordChar(text.charAt(pos)))
                pos++;
            // Word characters include . # - % $ _, so a.b.C and 100% are each a single WORD.
            token = new Token(WORD, text.substring(start, pos), startLine);
        }
        else
        {
            pos++;
            // Any other character, such as '=' or ',', is its own PUNCT token.
            token = new Token(PUNCT, String.valueOf(c), startLine);
        }
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '#' || c == '-' || c == '%';
    }

    /**
     * Ends parsing after an error was reported.
     */
    protected static class SyntaxError extends RuntimeException
    {
    }
}
