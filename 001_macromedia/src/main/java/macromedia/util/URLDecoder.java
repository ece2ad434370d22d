/*
 * Decodes form-encoded text as UTF-8, which every Java platform supports, so the checked encoding
 * exception is only rethrown unchecked.
 */
package macromedia.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes <code>application/x-www-form-urlencoded</code> text as UTF-8.
 */
public class URLDecoder
{
    public static String decode(String s)
    {
        try
        {
            return java.net.URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
