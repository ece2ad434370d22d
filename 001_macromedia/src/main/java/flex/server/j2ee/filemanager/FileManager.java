package flex.server.j2ee.filemanager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import macromedia.util.FileUtils;

/**
 * Base of the managers of the built-in files FileManagerServlet serves. The static files are
 * class-path resources below this package (for example "about/aboutFlex.swf").
 */
abstract class FileManager
{
    /**
     * Adds the static files to the map, keyed as the servlet looks them up.
     */
    abstract void init(Map internalFiles) throws IOException;

    /**
     * Adds the files that are built from the first request (its context path).
     */
    abstract void initializeDynamicFiles(HttpServletRequest request, Map internalFiles);

    /**
     * Reads a built-in file whole.
     */
    ByteArrayOutputStream getFile(String relativeName) throws IOException
    {
        // A name without a leading '/' is resolved against this class's package.
        InputStream in = FileManager.class.getResourceAsStream(relativeName);
        if (in == null)
            throw new FileNotFoundException(relativeName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole resource is read into memory, so this suits small files. A missing resource is
        // reported above as FileNotFoundException.
        out.write(FileUtils.readBytes(in));
        return out;
    }
}
