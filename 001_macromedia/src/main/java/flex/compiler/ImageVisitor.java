/*
 * Converts one image file named on the command line into a single-frame SWF movie. main turns the
 * input file into a URL, loads it through the AWT toolkit and grabs its pixels only to learn the
 * width and height. It then draws the image into a SpriteGraphics2D. The resulting tags are split
 * into named definitions, which the frame exports, and control tags for that frame. MovieEncoder
 * writes the movie through a TagEncoder to the output file.
 */
package flex.compiler;

import flex.compiler.optimizer.Frame;
import flex.compiler.optimizer.Movie;
import flex.compiler.optimizer.MovieEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.graphics.g2d.SpriteGraphics2D;
import macromedia.swf.TagEncoder;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.types.Rect;
import macromedia.swf.types.TagList;
import macromedia.util.FileUtils;
import macromedia.util.SwfUtils;


public class ImageVisitor
{

    /**
     * Returns a URL when the string parses as one; otherwise it resolves the string against the
     * directory of sourcePath and returns an absolute path String, so callers must test the
     * result's type. For example, sourcePath "/a/b/x.mxml" with url "img.png" resolves to
     * "/a/b/img.png"; with no separator in sourcePath the directory part is empty.
     */
    private static Object getURL(String url, String sourcePath)
	throws IOException
    {
	try
        {
            return new URL(url);
        }
	catch (MalformedURLException ex)
	{
	    // If this is not a protocol specification, need to coerce a
	    //   relative path to the source path.
	    String dir = sourcePath.substring(0, sourcePath.lastIndexOf(File.separatorChar)+1); 
	    File file = new File(dir+url);
            if (file.exists())
                return file.getAbsolutePath();
            else
		throw new IOException("File does not exist.");
	}
    }

    private static Image getImage(String url, String sourcePath)
	throws IOException
    {
	// The Toolkit overload is chosen by whether getURL produced a URL or a path string.
	Object urlobj = getURL(url, sourcePath);

	try {
	    // create the image loader
	    Image img = null;
	    if (urlobj instanceof URL)
            {
                // Images from URLs are loaded asynchronously by the toolkit.
		img = Toolkit.getDefaultToolkit().getImage((URL)urlobj);
            }
	    else
		img = Toolkit.getDefaultToolkit().getImage(
		    (String)urlobj);
	    return img;
	}
        catch (InternalError ie)
            { throw new InternalError("An error occurred because there is no graphics environment available.  Please set the headless-server setting in the configuration file to true."); }
        catch (NoClassDefFoundError e)
            { throw new InternalError("An error occurred because there is no graphics environment available.  Please set the headless-server setting in the configuration file to true."); }
    }

    private ImageVisitor()
    {
    }

    /**
     * When true, argument errors end the JVM with status 1.
     */
    private static boolean exit = true;

    /**
     * Converts an image file into a SWF movie.
     **/
    public static void main(String[] args)
	throws Exception
    {
	if (args == null || args.length < 2)
	{
	    System.err.println("Usage: ImageVisitor infile.(png|jpg) outfile.swf");
	    if (exit)
		System.exit(1);
	}
	
	String infilename = args[0];
	String outfilename = args[1];
	
	File infile = new File(infilename);
	if (!infile.isFile())
	{
	    System.err.println("no such file: " + infilename);
	    if (exit)
		System.exit(1);
        }

	// Passing a file URL means getURL takes its URL branch, so the empty sourcePath given to
	// getImage is never used for resolution.
	String sourceURL = FileUtils.toURL(infile).toString();
	OutputStream out = new FileOutputStream(outfilename);

	try
	{
            Image image = getImage(sourceURL, "");
		
	    // Dots become underscores behind a leading underscore, so "file:/x/a.png" yields
	    // "_file:/x/a_png".
	    String className = '_' + sourceURL.replace('.', '_');
		
	    // The -1 extents grab the whole image, and grabPixels blocks until it is loaded, which is
	    // what makes getWidth and getHeight valid below.
	    PixelGrabber pixelgrabber = new PixelGrabber( image, 0, 0, -1, -1, true);
	    try
	    {
		pixelgrabber.grabPixels();
	    }
	    catch (InterruptedException e)
	    {
		throw new IOException("Failed to grab pixels.");
	    }	
	    int width = pixelgrabber.getWidth();
	    int height = pixelgrabber.getHeight();
	    
	    // The canvas size here is fixed; the movie's stage size comes from the grabbed width and
	    // height instead.
	    SpriteGraphics2D g = new SpriteGraphics2D(100,100);
	    g.drawNamedImage(image, className);
            Movie m = getMovie(width, height);
            // getMovie always creates exactly one frame, so index 0 is that frame.
            Frame frame = (Frame) m.frames.get(0);
            // The same tag list is split twice: DefineTags are exported by name, and every other
            // tag becomes a control tag of the frame.
            frame.setExports(getDefinitions(g.getTags()));
            frame.controlTags = getControlTags(g.getTags());
            TagEncoder pool = new TagEncoder();
            MovieEncoder movieEnc = new MovieEncoder(pool);
            movieEnc.export(m);
            pool.writeTo(out);
	}
	finally
	{
	    // The output stream is closed even when loading or encoding fails.
	    out.close();
	}
    }

    /**
     * Unnamed DefineTags are renamed in place to "def_" plus their ID, for example "def_3". When
     * two tags share a name, the later one replaces the earlier in the map.
     */
    private static Map getDefinitions(TagList list)
    {
        List s = list.tags;
        Map definitions = new HashMap(s.size() / 2);
        for (Iterator s_p = s.iterator(); s_p.hasNext(); ) {
            Object tag = s_p.next();
            if (tag instanceof DefineTag) {
                DefineTag def = (DefineTag)tag;
                if (def.name == null)
                    def.name = "def_" + def.getID();
                definitions.put(def.name, def);
            }
        }
        return definitions;
    }


    /**
     * Keeps the non-definition tags in their original order, the complement of getDefinitions.
     */
    private static List getControlTags(TagList list)
    {
        List t = list.tags;
        List copy = new ArrayList(t.size() / 2);
        for (Iterator t_p = t.iterator(); t_p.hasNext(); ) {
            Object tag = t_p.next();
            if (!(tag instanceof DefineTag))
                copy.add(tag);
        }
        return copy;
    }

    
    /*
     * Standard movie properties
     */
    private static Movie getMovie(int width, int height)
    {
        // Builds a version 7 movie with a white background at 12 frames per second.
        Movie m = new Movie();
        m.version = 7;
        m.bgcolor = new SetBackgroundColor(SwfUtils.colorToInt(255,255,255));
        m.framerate = 12;
        m.frames = new ArrayList(1);
        m.frames.add(new Frame());
        // Rect is measured in twips, so the pixel dimensions are scaled by TWIPS_PER_PIXEL.
        m.size = new Rect(width * SwfUtils.TWIPS_PER_PIXEL, height * SwfUtils.TWIPS_PER_PIXEL);
        return m;
    }
}
