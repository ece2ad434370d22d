package macromedia.util;

import java.io.File;

/**
 * File operations whose platform behaviour needs care.
 */
public class PlatformFileUtils
{
    /**
     * Removes "." segments and resolves ".." against the segment before it, in a path with '/'
     * separators. A ".." never climbs above the start of the path, so the result stays inside the
     * folder the path is resolved against.
     */
    public static String normalize(String path)
    {
        String[] segments = StringUtils.split(path, "/");
        String[] kept = new String[segments.length];
        int n = 0;
        for (int i = 0; i < segments.length; i++)
        {
            if (segments[i].equals(".."))
            {
                if (n > 0)
                    n--;
            }
            else if (segments[i].length() > 0 && !segments[i].equals("."))
            {
                kept[n++] = segments[i];
            }
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < n; i++)
        {
            if (i > 0 || path.startsWith("/"))
                buf.append('/');
            buf.append(kept[i]);
        }
        if (n > 0 && path.endsWith("/"))
            buf.append('/');
        return (buf.length() == 0 && path.startsWith("/")) ? "/" : buf.toString();
    }

    public static boolean setLastModified(File f, long time)
    {
        return f.setLastModified(time);
    }
}
