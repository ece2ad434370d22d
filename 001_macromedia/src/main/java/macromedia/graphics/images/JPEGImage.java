package macromedia.graphics.images;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import macromedia.util.FileUtils;

/**
 * A JPEG file, kept as its bytes, with the size read from its header. A file that cannot be read
 * or is no JPEG gives an <code>IllegalArgumentException</code>.
 */
public class JPEGImage
{
    private final String location;
    private final long modified;
    private byte[] data;
    private int width;
    private int height;

    public JPEGImage(File file)
    {
        location = file.getAbsolutePath();
        // File.lastModified gives 0 when the file does not exist.
        modified = file.lastModified();
        try
        {
            read(new FileInputStream(file));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Unable to read JPEG " + location + ": " + e.getMessage());
        }
    }

    public JPEGImage(URL url)
    {
        location = url.toString();
        try
        {
            URLConnection connection = url.openConnection();
            // Taken before reading; URLConnection gives 0 when the time is unknown.
            modified = connection.getLastModified();
            read(connection.getInputStream());
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Unable to read JPEG " + location + ": " + e.getMessage());
        }
    }

    private void read(InputStream in) throws IOException
    {
        // The bytes are kept whole; only the size is read from them.
        data = FileUtils.readBytes(in);

        ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
        ImageReader reader = (ImageReader) readers.next();
        try
        {
            reader.setInput(iis);
            // Reads only the header of the first image; data that is not JPEG throws an
            // IOException, which becomes an IllegalArgumentException.
            width = reader.getWidth(0);
            height = reader.getHeight(0);
        }
        finally
        {
            // Released even when the header cannot be read.
            reader.dispose();
        }
    }

    /** Returns the time the file was last changed, in milliseconds. */
    public long getModified()
    {
        return modified;
    }

    /** Returns the absolute path of the file, or the URL. */
    public String getLocation()
    {
        return location;
    }

    /** Returns the JPEG stream. */
    public byte[] getData()
    {
        return data;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
