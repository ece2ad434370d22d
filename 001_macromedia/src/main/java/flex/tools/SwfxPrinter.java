/*
 * Writes a decoded movie as XML as tags arrive through the TagHandler callbacks. header opens the
 * swf element, any prints each top-level tag two spaces in, error writes an XML comment, and
 * finish closes the element and flushes. For each tag, print picks attributes by the tag's class
 * and first writes any children to a buffer, so a tag with nothing nested can close itself with
 * "/>". Sprites recurse through print with a deeper indent, and action lists go through
 * Disassembler into CDATA. Character ids come from the dictionary given to setDecoderDictionary.
 */
package flex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import macromedia.swf.Dictionary;
import macromedia.swf.Header;
import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.FrameLabel;
import macromedia.swf.tags.GenericTag;
import macromedia.swf.tags.ImportAssets;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.tags.RemoveObject;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.tags.StartSound;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.ClipActionRecord;
import macromedia.swf.types.ImportRecord;

/**
 * Prints a movie as XML: an element per tag, named after the tag, with its
 * character id and the ids it refers to, and the actions disassembled.
 */
public class SwfxPrinter extends TagHandler
{
    /**
     * Swapped for a buffer while a sprite's tags are printed, then restored.
     */
    private PrintWriter out;
    /**
     * Must be set before any tag that carries a character id is printed, because id reads it for
     * every non-null tag.
     */
    private Dictionary dict;

    public SwfxPrinter(PrintWriter out)
    {
        this.out = out;
    }

    /**
     * Whether the stream starts with a SWF signature. The stream must
     * support mark, and is reset to where it was.
     */
    public static boolean isSwf(InputStream in) throws IOException
    {
        // Reads three bytes after marking, so the caller's stream position is unchanged.
        in.mark(3);
        int f = in.read(), w = in.read(), s = in.read();
        in.reset();
        // Both the plain signature FWS and the compressed CWS are accepted; a stream shorter than
        // three bytes gives -1 and false.
        return (f == 'F' || f == 'C') && w == 'W' && s == 'S';
    }

    public void setDecoderDictionary(Dictionary dict)
    {
        this.dict = dict;
    }

    public void header(Header h)
    {
        out.println("<swf version='" + h.version + "' framerate='" + h.rate + "' size='" + h.size.getWidth()
                + "x" + h.size.getHeight() + "' framecount='" + h.framecount + "' compressed='" + h.compressed
                + "'>");
    }

    public void error(String message)
    {
        out.println("<!-- error: " + escape(message) + " -->");
    }

    public void any(Tag tag)
    {
        print(tag, "  ");
    }

    public void finish()
    {
        out.println("</swf>");
        out.flush();
    }

    private void print(Tag tag, String indent)
    {
        // A tag code beyond the name table is printed as a generic Tag element.
        String name = tag.code < TagValues.names.length ? TagValues.names[tag.code] : "Tag";
        StringBuffer a = new StringBuffer();
        if (tag instanceof DefineTag)
            a.append(" id='").append(id((DefineTag) tag)).append("'");
        // Only the first matching branch of this chain adds its attributes; a background color is
        // joined with 0x1000000 before the leading digit is dropped, so 0xFF becomes "10000ff" and
        // prints as "#0000ff".
        if (tag instanceof PlaceObject)
        {
            PlaceObject p = (PlaceObject) tag;
            a.append(p.hasCharID() ? " idref='" + id(p.ref) + "'" : "").append(" depth='" + p.depth + "'");
            a.append(p.name != null ? " name='" + escape(p.name) + "'" : "");
        }
        else if (tag instanceof RemoveObject)
            a.append(((RemoveObject) tag).ref != null ? " idref='" + id(((RemoveObject) tag).ref) + "'" : "")
                    .append(" depth='" + ((RemoveObject) tag).depth + "'");
        else if (tag instanceof StartSound)
            a.append(" idref='" + id(((StartSound) tag).sound) + "'");
        else if (tag instanceof DoInitAction)
            a.append(" idref='" + id(((DoInitAction) tag).sprite) + "'");
        else if (tag instanceof FrameLabel)
            a.append(" label='" + escape(((FrameLabel) tag).label) + "'");
        else if (tag instanceof SetBackgroundColor)
            a.append(" color='#" + Integer.toHexString(((SetBackgroundColor) tag).color | 0x1000000).substring(1) + "'");
        else if (tag instanceof DefineFont && ((DefineFont) tag).fontName != null)
            a.append(" fontName='" + escape(((DefineFont) tag).fontName) + "'");
        else if (tag instanceof ImportAssets)
            a.append(" url='" + escape(((ImportAssets) tag).url) + "'");
        else if (tag instanceof GenericTag)
            a.append(" length='" + (((GenericTag) tag).data != null ? ((GenericTag) tag).data.length : 0) + "'");

        // The start tag is left open here, because whether it ends with "/>" or ">" depends on the
        // body built below.
        out.print(indent + "<" + name + a);
        String inner = indent + "  ";
        // Children are written to this buffer rather than to out, so the body's length decides the
        // tag's form.
        StringWriter body = new StringWriter();
        PrintWriter p = new PrintWriter(body);
        if (tag instanceof DefineSprite)
        {
            // While the sprite's tags are printed, out points at the buffer so the recursive calls
            // write into this element's body.
            PrintWriter o = out;
            out = p;
            for (Iterator i = ((DefineSprite) tag).tagList.tags.iterator(); i.hasNext();)
                print((Tag) i.next(), inner);
            // Restoring out before the end tag makes the closing text go to the writer the caller
            // gave.
            out = o;
        }
        else if (tag instanceof ExportAssets)
        {
            for (Iterator i = ((ExportAssets) tag).exports.iterator(); i.hasNext();)
            {
                DefineTag d = (DefineTag) i.next();
                p.println(inner + "<Export idref='" + id(d) + "' name='" + escape(d.name) + "'/>");
            }
        }
        else if (tag instanceof ImportAssets)
        {
            for (Iterator i = ((ImportAssets) tag).importRecords.iterator(); i.hasNext();)
            {
                ImportRecord r = (ImportRecord) i.next();
                p.println(inner + "<Import id='" + id(r) + "' name='" + escape(r.name) + "'/>");
            }
        }
        else if (tag instanceof DoAction)
            actions(p, ((DoAction) tag).actionList, inner);
        else if (tag instanceof DoInitAction)
            actions(p, ((DoInitAction) tag).actionList, inner);
        else if (tag instanceof DefineButton)
        {
            for (int i = 0; i < ((DefineButton) tag).condActions.length; i++)
                actions(p, ((DefineButton) tag).condActions[i].actionList, inner);
        }
        else if (tag instanceof PlaceObject && ((PlaceObject) tag).clipActions != null)
        {
            for (Iterator i = ((PlaceObject) tag).clipActions.clipActionRecords.iterator(); i.hasNext();)
                actions(p, ((ClipActionRecord) i.next()).actionList, inner);
        }
        p.flush();
        // An empty buffer means nothing nested, so the element closes itself.
        if (body.getBuffer().length() == 0)
        {
            out.println("/>");
        }
        else
        {
            out.println(">");
            out.print(body);
            out.println(indent + "</" + name + ">");
        }
    }

    private void actions(PrintWriter p, ActionList list, String indent)
    {
        StringWriter s = new StringWriter();
        // Each action list gets a fresh Disassembler with no constant pool, indented two spaces
        // past the actions element.
        list.visitAll(new Disassembler(new PrintWriter(s, true), null, indent + "  "));
        p.println(indent + "<actions><![CDATA[");
        // Any "]]>" in the listing would end the CDATA early, so it is split across two sections:
        // "a]]>b" becomes "a]]]]><![CDATA[>b".
        p.print(s.toString().replaceAll("]]>", "]]]]><![CDATA[>"));
        p.println(indent + "]]></actions>");
    }

    private int id(DefineTag t)
    {
        // A null tag, or one the dictionary does not hold, prints id 0.
        return t != null && dict.contains(t) ? dict.getId(t) : 0;
    }

    private static String escape(String s)
    {
        // Null prints as an empty value; the double quote is left alone since every attribute here
        // uses single quotes.
        if (s == null)
            return "";
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '&':
                b.append("&amp;");
                break;
            case '\'':
                b.append("&apos;");
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }
}
