package flex.util;

import java.io.File;
import java.net.MalformedURLException;

import javax.servlet.ServletContext;

/**
 * Path resolver whose root is the web application's folder. Where the application is not
 * unpacked on disk, a location starting with '/' resolves to the resource's URL, and generated
 * files go to the container's temporary folder.
 */
public class ServletPathResolver extends PathResolver
{
    private ServletContext context;

    public ServletPathResolver(ServletContext context)
    {
        // getRealPath gives null when the application is not unpacked on disk. The root is then
        // null and root lookups are skipped.
        super(context.getRealPath("/"));
        this.context = context;
    }

    public Object resolveLocation(String location)
    {
        Object resolved = super.resolveLocation(location);
        // Tried only after file and URL resolution find nothing; getResource gives null for a
        // missing resource.
        if (resolved == null && location != null && location.startsWith("/"))
        {
            try
            {
                resolved = context.getResource(location);
            }
            catch (MalformedURLException e)
            {
                // not found
            }
        }
        return resolved;
    }

    public String getFlexReadPath()
    {
        // Without a root, the folder is named from the application's top, e.g. "/WEB-INF/flex".
        return (getRootPath() != null) ? super.getFlexReadPath() : File.separator + flexDir();
    }

    public String getFlexWritePath()
    {
        if (getRootPath() != null)
            return super.getFlexWritePath();
        // The servlet container's temporary folder attribute; null when the container sets none.
        File tempDir = (File) context.getAttribute("javax.servlet.context.tempdir");
        return (tempDir != null) ? tempDir.getPath() : null;
    }
}
