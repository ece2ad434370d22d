package macromedia.svg;

import java.awt.geom.Dimension2D;

import macromedia.graphics.g2d.SpriteGraphics2D;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.TagList;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.dom.svg.ExtensibleSVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.resources.Messages;
import org.w3c.dom.Document;

/**
 * Transcodes an SVG document into SWF tags: the document is painted into a
 * <code>SpriteGraphics2D</code>, whose tags are then kept for <code>getTags()</code>. The
 * transcoder output is not used and may be null. Onload scripts are not run.
 */
public class SpriteTranscoder extends SVGAbstractTranscoder
{
    /** The background colour hint, as for image transcoders. */
    public static final TranscodingHints.Key KEY_BACKGROUND_COLOR = ImageTranscoder.KEY_BACKGROUND_COLOR;

    /**
     * Null until the first transcode, and replaced by each later one.
     */
    private TagList tags;

    public SpriteTranscoder()
    {
        hints.put(KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg");
        hints.put(KEY_DOCUMENT_ELEMENT, "svg");
        hints.put(KEY_DOM_IMPLEMENTATION, ExtensibleSVGDOMImplementation.getDOMImplementation());
        // Batik's own default is a parser that is not on the class path
        hints.put(KEY_XML_PARSER_CLASSNAME, "org.apache.xerces.parsers.SAXParser");
        hints.put(KEY_EXECUTE_ONLOAD, Boolean.FALSE);
    }

    /**
     * Returns the tags of the last document transcoded, as one frame: definitions, the tags that
     * place them, and a ShowFrame.
     */
    public TagList getTags()
    {
        return tags;
    }

    protected GraphicsNode buildGVT(BridgeContext ctx, SVGOMDocument document)
    {
        return new GVTBuilder().build(ctx, document);
    }

    protected void transcode(Document document, String uri, TranscoderOutput output)
        throws TranscoderException
    {
        if (!(document instanceof SVGOMDocument))
            throw new TranscoderException(Messages.formatMessage("notsvg", null));
        // The BridgeContext uses the user agent of SVGAbstractTranscoder.
        BridgeContext ctx = new BridgeContext(userAgent);
        GraphicsNode root = buildGVT(ctx, (SVGOMDocument) document);
        Dimension2D size = ctx.getDocumentSize();
        // The document size is rounded to the nearest pixel, e.g. 99.5 gives 100.
        SpriteGraphics2D g = new SpriteGraphics2D((int) (size.getWidth() + 0.5), (int) (size.getHeight() + 0.5));
        // Every tag is recorded during this paint.
        root.paint(g);
        tags = g.getTags();
        // Added last, so definitions and placements all belong to this one frame.
        tags.showFrame(new ShowFrame());
    }
}
