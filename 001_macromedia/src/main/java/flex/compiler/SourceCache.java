package flex.compiler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The MXML sources written inline in the JSP pages of a web application,
 * kept until their SWF is asked for. A source's key is a number made from
 * its text, so the last segment of the SWF's path starts with a digit.
 */
public class SourceCache
{
    private static final String ATTRIBUTE = SourceCache.class.getName();

    private Map entries = new HashMap();

    /**
     * The cache of the web application, made on first use.
     */
    public static SourceCache getInstance(ServletContext context)
    {
        // Locking the context makes the check and the set one step among callers of this method,
        // so only one cache is made.
        synchronized (context)
        {
            SourceCache cache = (SourceCache) context.getAttribute(ATTRIBUTE);
            if (cache == null)
            {
                cache = new SourceCache();
                context.setAttribute(ATTRIBUTE, cache);
            }
            return cache;
        }
    }

    public static String sourceToKey(String source)
    {
        // Masked to unsigned, so the key is all digits with no "-": a hash of -1 gives
        // "4294967295". Sources with equal hashes share a key.
        return String.valueOf(source.hashCode() & 0xffffffffL);
    }

    /**
     * The key in the last segment of a SWF's path: its leading digits.
     */
    public static String uriToKey(String uri)
    {
        // Without a slash the whole uri is used. A name with no leading digits gives "".
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int end = 0;
        while (end < name.length() && Character.isDigit(name.charAt(end)))
            end++;
        return name.substring(0, end);
    }

    public synchronized SourceCacheEntry getEntry(String dependencyKey)
    {
        return (SourceCacheEntry) entries.get(dependencyKey);
    }

    public synchronized void addEntry(SourceCacheEntry entry)
    {
        entries.put(entry.dependencyKey, entry);
    }
}
