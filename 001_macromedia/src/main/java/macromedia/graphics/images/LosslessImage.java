package macromedia.graphics.images;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

/**
 * A PNG or GIF image decoded to ARGB pixels. A file that cannot be read or decoded gives an
 * <code>IllegalArgumentException</code>.
 */
public class LosslessImage
{
    private final String location;
    private final long modified;
    private int width;
    private int height;
    private int[] pixels;

    public LosslessImage(File file)
    {
        location = file.getAbsolutePath();
        modified = file.lastModified();
        try
        {
            // ImageIO.read returns null when no reader knows the format; decode turns that into an
            // IllegalArgumentException.
            decode(ImageIO.read(file));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Unable to read image " + location + ": " + e.getMessage());
        }
    }

    public LosslessImage(URL url)
    {
        location = url.toString();
        try
        {
            URLConnection connection = url.openConnection();
            // URLConnection gives 0 when the time is unknown.
            modified = connection.getLastModified();
            decode(ImageIO.read(connection.getInputStream()));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Unable to read image " + location + ": " + e.getMessage());
        }
    }

    private void decode(BufferedImage image)
    {
        if (image == null)
            throw new IllegalArgumentException("Unsupported image format: " + location);
        width = image.getWidth();
        height = image.getHeight();
        // getRGB converts any colour model to non-premultiplied ARGB; the pixel at x, y is at
        // index y * width + x.
        pixels = image.getRGB(0, 0, width, height, null, 0, width);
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

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** Returns the pixels row by row, as non-premultiplied ARGB. */
    public int[] getPixels()
    {
        return pixels;
    }
}
