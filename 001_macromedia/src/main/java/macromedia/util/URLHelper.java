package macromedia.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query string helpers.
 */
public class URLHelper
{
    /**
     * Encodes the map as <code>name=value&amp;...</code> in the map's order; a value may be a
     * String or a String[] (one pair per element). Returns null for an empty map.
     */
    public static String encode(Map params)
    {
        StringBuffer buf = new StringBuffer();
        for (Iterator i = params.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            String name = URLEncoder.encode(String.valueOf(e.getKey()));
            Object value = e.getValue();
            String[] values = (value instanceof String[]) ? (String[]) value
                    : new String[] {(value == null) ? "" : value.toString()};
            for (int v = 0; v < values.length; v++)
            {
                if (buf.length() > 0)
                    buf.append('&');
                buf.append(name).append('=').append(URLEncoder.encode(values[v]));
            }
        }
        return (buf.length() == 0) ? null : buf.toString();
    }

    /**
     * Decodes a query string into a modifiable map, in the order of the string, of names to a
     * String, or a String[] for a name given more than once. A null query gives an empty map.
     */
    public static Map getParameterMap(String query)
    {
        Map map = new LinkedHashMap();
        if (query == null)
            return map;
        String[] pairs = StringUtils.split(query, "&");
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].length() == 0)
                continue;
            int eq = pairs[i].indexOf('=');
            String name = URLDecoder.decode((eq == -1) ? pairs[i] : pairs[i].substring(0, eq));
            String value = (eq == -1) ? "" : URLDecoder.decode(pairs[i].substring(eq + 1));
            Object old = map.get(name);
            if (old == null)
            {
                map.put(name, value);
            }
            else
            {
                String[] oldValues = (old instanceof String[]) ? (String[]) old : new String[] {(String) old};
                String[] values = new String[oldValues.length + 1];
                System.arraycopy(oldValues, 0, values, 0, oldValues.length);
                values[oldValues.length] = value;
                map.put(name, values);
            }
        }
        return map;
    }
}
