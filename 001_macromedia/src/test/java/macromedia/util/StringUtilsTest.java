package macromedia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest
{
    @Test
    public void formatStringMakesAnActionScriptLiteral()
    {
        assertEquals("\"Hi \"", StringUtils.formatString("Hi "));
        assertEquals("\"a\\\\b \\\"q\\\" \\n\\r\\t \\x01\"", StringUtils.formatString("a\\b \"q\" \n\r\t \u0001"));
    }

    @Test
    public void bindingBracesAreFoundPastDoubledEscapes()
    {
        String s = "{{x}} {a + {b:1}.b} z";
        int open = StringUtils.findNthUnescaped('{', 1, s);
        assertEquals(6, open);
        assertEquals(18, StringUtils.findClosingToken('{', '}', s, open));
        assertEquals(-1, StringUtils.findNextUnescaped('{', 18, s));
        assertEquals("{x} ", StringUtils.cleanupEscapedChar('}', StringUtils.cleanupEscapedChar('{', "{{x}} ")));
    }

    @Test
    public void wildcardMatchesTheWholeString()
    {
        assertTrue(StringUtils.findMatchWithWildcard("http://localhost/flex/x.swf", "http://localhost/*"));
        assertTrue(StringUtils.findMatchWithWildcard("com.acme.Svc", "*"));
        assertTrue(StringUtils.findMatchWithWildcard("com.acme.Svc".toCharArray(), "com.*.S*c".toCharArray()));
        assertTrue(StringUtils.findMatchWithWildcard("abcbc", "a*bc"));
        assertFalse(StringUtils.findMatchWithWildcard("com.acme.Svc", "com.acme"));
        assertFalse(StringUtils.findMatchWithWildcard("xcom.acme", "com.*"));
        assertFalse(StringUtils.findMatchWithWildcard("http://a".toCharArray(), null));
    }
}
