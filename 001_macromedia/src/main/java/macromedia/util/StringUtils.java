package macromedia.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers shared by the compilers, the servlets and the configuration.
 */
public class StringUtils
{
    /**
     * Replaces every occurrence of <code>from</code> (taken literally) by <code>to</code>. A null
     * string is returned as is.
     */
    public static String substitute(String s, String from, String to)
    {
        if (s == null || from.length() == 0)
            return s;
        int i = s.indexOf(from);
        if (i == -1)
            return s;
        StringBuffer buf = new StringBuffer(s.length());
        int start = 0;
        for (; i != -1; i = s.indexOf(from, start))
        {
            buf.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return buf.append(s.substring(start)).toString();
    }

    /**
     * Replaces each match of the regular expression, as <code>String.replaceAll</code> does.
     */
    public static String replaceAll(String s, String regex, String replacement)
    {
        return s.replaceAll(regex, replacement);
    }

    /**
     * Splits at each occurrence of <code>delimiter</code> (taken literally); empty pieces are
     * kept, except that an empty string gives no pieces.
     */
    public static String[] split(String s, String delimiter)
    {
        ArrayList list = new ArrayList();
        if (s.length() > 0)
        {
            int start = 0;
            int i;
            while ((i = s.indexOf(delimiter, start)) != -1)
            {
                list.add(s.substring(start, i));
                start = i + delimiter.length();
            }
            list.add(s.substring(start));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Counts the line terminators ("\n", "\r\n" or "\r"), that is the number of complete lines.
     */
    public static int countLines(String s)
    {
        int count = 0;
        for (int i = 0, n = s.length(); i < n; i++)
        {
            char c = s.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 == n || s.charAt(i + 1) != '\n')))
                count++;
        }
        return count;
    }

    /**
     * Escapes the characters that have a meaning in HTML text and attributes.
     */
    public static String entitizeHtml(String s)
    {
        if (s == null)
            return null;
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the string as an ActionScript string literal in double quotes, with backslash,
     * quote and control characters escaped.
     */
    public static String formatString(String s)
    {
        StringBuffer buf = new StringBuffer(s.length() + 2);
        buf.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': buf.append("\\\\"); break;
                case '"': buf.append("\\\""); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                case '\b': buf.append("\\b"); break;
                case '\f': buf.append("\\f"); break;
                default:
                    if (c < 0x20)
                    {
                        String hex = Integer.toHexString(c);
                        buf.append("\\x").append(hex.length() == 1 ? "0" : "").append(hex);
                    }
                    else
                    {
                        buf.append(c);
                    }
            }
        }
        return buf.append('"').toString();
    }

    /**
     * Trims the string and replaces each run of whitespace inside it by one
     * <code>replacement</code> character.
     */
    public static String collapseWhitespace(String s, char replacement)
    {
        StringBuffer buf = new StringBuffer(s.length());
        boolean inSpace = false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
            {
                inSpace = true;
            }
            else
            {
                if (inSpace && buf.length() > 0)
                    buf.append(replacement);
                inSpace = false;
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Tells whether <code>value</code> is one of the trimmed tokens of the delimited list.
     */
    public static boolean isEnumerationToken(String enumeration, String value, String delimiter)
    {
        StringTokenizer tokens = new StringTokenizer(enumeration, delimiter);
        while (tokens.hasMoreTokens())
        {
            if (tokens.nextToken().trim().equals(value))
                return true;
        }
        return false;
    }

    /**
     * Replaces each escaped (doubled) <code>c</code> by a single one.
     */
    public static String cleanupEscapedChar(char c, String s)
    {
        String doubled = new String(new char[] {c, c});
        return substitute(s, doubled, String.valueOf(c));
    }

    /**
     * Returns the index of the n-th (from 1) occurrence of <code>c</code> that is not escaped by
     * doubling, or -1.
     */
    public static int findNthUnescaped(char c, int n, String s)
    {
        int i = -1;
        for (int found = 0; found < n; found++)
        {
            i = findNextUnescaped(c, i, s);
            if (i == -1)
                break;
        }
        return i;
    }

    /**
     * Returns the index of the first occurrence of <code>c</code> after <code>from</code> that is
     * not escaped by doubling, or -1. A doubled <code>c</code> is skipped as a pair.
     */
    public static int findNextUnescaped(char c, int from, String s)
    {
        for (int i = from + 1; i < s.length(); i++)
        {
            if (s.charAt(i) == c)
            {
                if (i + 1 < s.length() && s.charAt(i + 1) == c)
                    i++;
                else
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the <code>close</code> that matches the <code>open</code> at
     * <code>openIndex</code>, counting nested pairs, or -1.
     */
    public static int findClosingToken(char open, char close, String s, int openIndex)
    {
        int depth = 0;
        for (int i = openIndex; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == open)
            {
                depth++;
            }
            else if (c == close && --depth == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether the whole string matches the pattern, where '*' stands for any run of
     * characters (also none). A null string or pattern matches nothing.
     */
    public static boolean findMatchWithWildcard(String s, String pattern)
    {
        if (s == null || pattern == null)
            return false;
        return findMatchWithWildcard(s.toCharArray(), pattern.toCharArray());
    }

    public static boolean findMatchWithWildcard(char[] s, char[] pattern)
    {
        if (s == null || pattern == null)
            return false;
        int si = 0;
        int pi = 0;
        int star = -1;
        int mark = 0;
        while (si < s.length)
        {
            if (pi < pattern.length && pattern[pi] == '*')
            {
                star = pi++;
                mark = si;
            }
            else if (pi < pattern.length && pattern[pi] == s[si])
            {
                pi++;
                si++;
            }
            else if (star != -1)
            {
                pi = star + 1;
                si = ++mark;
            }
            else
            {
                return false;
            }
        }
        while (pi < pattern.length && pattern[pi] == '*')
            pi++;
        return pi == pattern.length;
    }
}
