/*
 * Converts an SVG file into a SWF movie with one frame. The SVG is built into a graphics tree and
 * painted onto a SpriteGraphics2D, which records tags. Those tags are split into definition tags,
 * exported by name, and control tags, kept in order. Both go into the single frame of a fixed
 * movie, which is encoded to the output stream. main parses the command line, sets the target
 * player version and writes the result to a file.
 */
package flex.tools;

import flex.compiler.optimizer.Frame;
import flex.compiler.optimizer.Movie;
import flex.compiler.optimizer.MovieEncoder;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import macromedia.graphics.g2d.SpriteGraphics2D;
import macromedia.svg.SpriteTranscoder;
import macromedia.swf.TagEncoder;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.types.Rect;
import macromedia.swf.types.TagList;
import macromedia.util.SwfUtils;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.dom.svg.ExtensibleSVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.resources.Messages;
import org.w3c.dom.Document;

/**
 * SVG to SWF converter.
 */
public final class SwfTranscoder extends SpriteTranscoder
{
    /** Whether main calls System.exit on argument errors */
    public static boolean exit = true;
    
    /**
     * These hints configure parsing and rendering: the root must be an svg element in the SVG
     * namespace, onload scripts are not run, and the background defaults to white.
     */
    public SwfTranscoder()
    {
        hints.put(KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg");
        hints.put(KEY_DOCUMENT_ELEMENT, "svg");
        hints.put(KEY_DOM_IMPLEMENTATION, ExtensibleSVGDOMImplementation.getDOMImplementation());

        hints.put(KEY_MEDIA, "screen");
        hints.put(KEY_EXECUTE_ONLOAD, Boolean.FALSE);
        hints.put(KEY_ALLOWED_SCRIPT_TYPES, "text/ecmascript, application/java-archive");
        hints.put(KEY_BACKGROUND_COLOR, Color.white); 
    }
    
    /** set version of Flash Player being compiled for */
    public void setVersion(int v)
    {
        version = v;
    }
    
    /**
     * Player version written into the movie. It stays 7 unless setVersion is called before
     * transcoding.
     */
    private int version = 7;
    
    /**
     * Rejects with a TranscoderException any document that is not an SVG DOM document. IO failures
     * during encoding are wrapped in the same exception type.
     */
    @Override
    protected void transcode(Document document, String uri, TranscoderOutput output)
        throws TranscoderException
    {
        // is it an SVG document?
        if (!(document instanceof SVGOMDocument))
            throw new TranscoderException(Messages.formatMessage("notsvg", null));
        // Build ctx
        BridgeContext ctx = new BridgeContext(userAgent);
        SVGOMDocument svgDoc = (SVGOMDocument)document;
        GraphicsNode gvtRoot = buildGVT(ctx, svgDoc);
        // Document size
        int w = (int)(ctx.getDocumentSize().getWidth() + 0.5);
        // Dimensions are rounded to the nearest pixel by adding 0.5 before truncating, so a width
        // of 99.6 becomes 100 and 99.4 becomes 99.
        int h = (int)(ctx.getDocumentSize().getHeight() + 0.5);
    
        try
        {
            // Build SWF
            SpriteGraphics2D swf2d = new SpriteGraphics2D(w, h);
            gvtRoot.paint(swf2d); // simple!
    
            // filter defineds/control then encode swf
            Movie m = getMovie(w, h, version);
            // getMovie always creates exactly one frame, so index 0 exists here.
            Frame frame1 = (Frame)m.frames.get(0);
            frame1.setExports(getDefinitions(swf2d.getTags()));
            // Control tags keep the order in which painting recorded them.
            frame1.controlTags = getControlTags(swf2d.getTags());
            TagEncoder tagEncoder = new TagEncoder();
            MovieEncoder movieEncoder = new MovieEncoder(tagEncoder);
            movieEncoder.export(m);
            // The encoded bytes reach the caller's stream only here, after the whole movie has
            // been exported into the encoder.
            tagEncoder.writeTo(output.getOutputStream());
        }
        catch (IOException e)
        {
            throw new TranscoderException(e);
        }
    }
    
    /** compile swf */
    public static void main(String[] args)  throws Exception
    {
        // process args
        if (args == null || args.length < 2)
        {
            System.err.println("Usage: SwfTranscoder [-version n] infile.svg outfile.swf");
            if (exit)
                System.exit(1);
        }
        int version = 7;
        String svgPath; 
        String swfPath; 
        // Four arguments mean a version flag and its value come first. The flag is checked only by
        // prefix, and the last two arguments are taken as the paths even when it does not match.
        if (args.length == 4)
        {
            if (args[0].startsWith("-version"))
            {
                try
                {
                    // A value that does not parse is ignored, and the version stays 7.
                    version = Integer.parseInt(args[1]);
                }
                catch (Throwable t)
                {
                }
            }
            svgPath = args[2];
            swfPath = args[3];
        }
        else
        {
            svgPath = args[0];
            swfPath = args[1];
        }
        if (!new File(svgPath).isFile())
        {
            System.err.println("no such file: " + svgPath);
            if (exit)
                System.exit(1);
        }

        SwfTranscoder t = new SwfTranscoder();
        t.setVersion(version);
        String svgURI = new File(svgPath).toURL().toString();
        TranscoderInput input = new TranscoderInput(svgURI);
        // The output file is created before transcoding and closed in finally, whether or not
        // transcoding succeeds.
        OutputStream ostream = new FileOutputStream(swfPath);
        try
        {
            TranscoderOutput output = new TranscoderOutput(ostream);
            t.transcode(input, output);
        }
        finally
        {
            ostream.close();
        }
    }
    
    /** Extract defined tags */
    private static Map getDefinitions(TagList tagList)
    {
        // Maps each definition tag by name. An unnamed tag first has its own name field set to
        // "def_" plus its id, so id 5 becomes "def_5". Tags with equal names overwrite each other,
        // and the last one wins.
        List tags = tagList.tags;
        Map map = new HashMap(tags.size()/2);
        for (Iterator it = tags.iterator(); it.hasNext(); )
        {
            Object next = it.next();
            if (next instanceof DefineTag)
            {
                DefineTag dt = (DefineTag)next;
                // give unnamed definitions a name based on their id
                if (dt.name == null)
                    dt.name = "def_" + dt.getID();
                map.put(dt.name, dt);
            }
        }
        return map;
    }

    /** Extract control (non-define) tags */
    private static List getControlTags(TagList tagList)
    {
        List tags = tagList.tags;
        // Keeps every tag that is not a DefineTag, in list order. The starting capacity of half
        // the list only affects sizing.
        List controlTags = new ArrayList(tags.size()/2);
        for (Iterator it = tags.iterator(); it.hasNext(); )
        {
            Object next = it.next();
            if (next instanceof DefineTag == false)
                controlTags.add(next);
        }
        return controlTags;
    }
    
    /** Construct movie and tune */
    private static Movie getMovie(int width, int height, int version)
    {
        // Fixed movie settings: white background, 12 frames per second and a single empty frame.
        // The stage size is converted from pixels to twips by multiplying each side by
        // TWIPS_PER_PIXEL.
        Movie m = new Movie();
        m.version = version;
        m.bgcolor = new SetBackgroundColor(SwfUtils.colorToInt(255, 255, 255));
        m.framerate = 12;
        m.frames = new ArrayList(1);
        m.frames.add(new Frame());
        m.size = new Rect(width * SwfUtils.TWIPS_PER_PIXEL, height * SwfUtils.TWIPS_PER_PIXEL);
        return m;
    }
}
