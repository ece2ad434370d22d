/*
 * Encodes text for form data as UTF-8; because every Java platform must support UTF-8, the checked
 * encoding exception is rethrown unchecked.
 */
package macromedia.util;

import java.io.UnsupportedEncodingException;

/**
 * Encodes text as <code>application/x-www-form-urlencoded</code> in UTF-8.
 */
public class URLEncoder
{
    public static String encode(String s)
    {
        try
        {
            return java.net.URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
