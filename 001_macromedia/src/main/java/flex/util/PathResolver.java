package flex.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds the files that a compile names. Each thread has its own resolver, set by the servlet,
 * tool or test that starts the compile.
 * <p>
 * A relative path is looked for in the local path (the folder of the document being read, for
 * includes), then in the application's folder, then in the root (the web root, or the source
 * folder of a command-line compile). A path starting with '/' is taken against the root first,
 * and then as an absolute file path.
 */
public class PathResolver
{
    /**
     * One resolver per thread, so compiles on separate threads don't see each other's paths.
     */
    private static ThreadLocal threadLocal = new ThreadLocal();

    /**
     * Any of the three folders may be null; existing skips a null folder.
     */
    private String rootPath;
    private String appPath;
    private String localPath;

    public PathResolver(String rootPath)
    {
        this.rootPath = rootPath;
    }

    /**
     * Installs r for the current thread and returns the one it replaces, or null.
     */
    public static PathResolver setThreadLocalPathResolver(PathResolver r)
    {
        // Returning the old resolver lets the caller put it back when its compile ends.
        PathResolver old = getThreadLocalPathResolver();
        threadLocal.set(r);
        return old;
    }

    /**
     * Returns the current thread's resolver, or null when none is set.
     */
    public static PathResolver getThreadLocalPathResolver()
    {
        return (PathResolver) threadLocal.get();
    }

    /**
     * Returns a <code>URL</code> when the location names one (with a protocol), else the existing
     * <code>File</code> that {@link #resolveFile resolveFile(location, true)} finds, else null.
     */
    public Object resolveLocation(String location)
    {
        if (location == null)
            return null;
        // "C:\dir" is a drive, not a protocol
        if (location.indexOf(':') > 1)
        {
            try
            {
                return new URL(location);
            }
            catch (MalformedURLException e)
            {
                // not a URL, so a file path
            }
        }
        return resolveFile(location, true);
    }

    /**
     * Returns the existing file or folder that the path names, or null.
     *
     * @param searchLocalPath whether a relative path is also looked for in the local path first;
     *                        the application's folder and the root are always searched (class
     *                        look-ups of the application pass false)
     */
    public File resolveFile(String path, boolean searchLocalPath)
    {
        if (path == null)
            return null;
        File file = new File(path);
        // "/a/b.as" is tried as root/a/b.as first. A leading backslash counts too.
        if (path.startsWith("/") || path.startsWith("\\"))
        {
            File f = existing(rootPath, path.substring(1));
            if (f != null)
                return f;
            // On Windows a path like "/a" has no drive and is not absolute, so only the root
            // lookup can find it.
            return file.isAbsolute() && file.exists() ? file : null;
        }
        // An absolute path is never looked for in the search folders.
        if (file.isAbsolute())
            return file.exists() ? file : null;

        // The first existing match wins: local, then application, then root.
        File f = searchLocalPath ? existing(localPath, path) : null;
        if (f == null)
            f = existing(appPath, path);
        if (f == null)
            f = existing(rootPath, path);
        return f;
    }

    private static File existing(String dir, String path)
    {
        if (dir == null)
            return null;
        // A path given as ".." can reach outside dir; only existence is checked.
        File f = new File(dir, path);
        return f.exists() ? f : null;
    }

    /**
     * Returns the URL path under <code>contextRoot</code> of a location inside the root, or null
     * when it does not resolve to a file there.
     */
    public String reverseResolve(String contextRoot, String location)
    {
        File file = resolveFile(location, true);
        if (file == null || rootPath == null)
            return null;
        try
        {
            // Canonical paths resolve ".." and symbolic links, so the prefix test below compares
            // real locations.
            String root = new File(rootPath).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The added separator keeps a sibling folder such as "/web2" from matching root
            // "/web". The root itself gives null.
            if (!path.startsWith(root + File.separator))
                return null;
            // A trailing '/' is dropped so the joined path has no "//". Example: root "/web", file
            // "/web/a/b.swf" and contextRoot "/app/" give "/app/a/b.swf".
            String context = contextRoot.endsWith("/")
                ? contextRoot.substring(0, contextRoot.length() - 1) : contextRoot;
            // File separators become '/' to form a URL path.
            return context + path.substring(root.length()).replace(File.separatorChar, '/');
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public String getAppPath()
    {
        return appPath;
    }

    public void setAppPath(String appPath)
    {
        this.appPath = appPath;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    public String getRootPath()
    {
        return rootPath;
    }

    /**
     * Returns the folder of the program's own files under the root: <code>WEB-INF/flex</code>,
     * or <code>bin/flex</code> when the <code>flex.platform.CLR</code> property is set.
     */
    public String getFlexReadPath()
    {
        // Needs a root; with a null root the result starts with "null". ServletPathResolver
        // overrides this for that case.
        return rootPath + File.separator + flexDir();
    }

    /**
     * Returns the folder that generated files are written under: the same as
     * {@link #getFlexReadPath()}.
     */
    public String getFlexWritePath()
    {
        // Follows getFlexReadPath, so a subclass that overrides only the read path changes this
        // too.
        return getFlexReadPath();
    }

    static String flexDir()
    {
        // Joined with File.separator, so on Windows it is "WEB-INF\flex".
        String parent = ServerUtil.isDotNet() ? "bin" : "WEB-INF";
        return parent + File.separator + "flex";
    }
}
