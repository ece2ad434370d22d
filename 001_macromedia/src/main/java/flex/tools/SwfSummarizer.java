/*
 * Summarizes a SWF file as an XML-like report of how many bytes each tag type takes up. A
 * TagDecoder drives it as a TagHandler. header records the total file length. Each tag callback
 * funnels into processTag, which adds the most recently reported tag size to a tally kept per tag
 * name. DoInitAction tags are also tallied separately by export name. finish prints the tallies
 * largest first, with each one's share of the file. main picks the input files, skips any without
 * a SWF signature, and runs one summarizer per file on a shared writer.
 */
package flex.tools;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import macromedia.swf.Dictionary;
import macromedia.swf.Header;
import macromedia.swf.Tag;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.tags.DebugID;
import macromedia.swf.tags.DefineBits;
import macromedia.swf.tags.DefineBitsJPEG3;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineButtonCxform;
import macromedia.swf.tags.DefineButtonSound;
import macromedia.swf.tags.DefineEditText;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineFontInfo;
import macromedia.swf.tags.DefineMorphShape;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineSound;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineText;
import macromedia.swf.tags.DefineVideoStream;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.EnableDebugger;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.FrameLabel;
import macromedia.swf.tags.GenericTag;
import macromedia.swf.tags.ImportAssets;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.tags.RemoveObject;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.tags.SoundStreamHead;
import macromedia.swf.tags.StartSound;
import macromedia.swf.tags.VideoFrame;

/**
 * This class takes a swf file and produces a summary
 * of the tags and their respective byte sizes.
 * This could be useful to monitor what is using up 
 * ths bytes in a compiled file.
 * 
 */
public final class SwfSummarizer extends TagHandler
{
    public SwfSummarizer(PrintWriter out)
    {
        this.out = out;
    }
    
    private final PrintWriter out;
    /**
     * Total file length taken from the header. Every percentage in finish divides by it, so header
     * must run before finish.
     */
    private int swfSize; /* for calculating percentage */
    
    public void setDecoderDictionary(Dictionary dict)
    {
        this.dict = dict;
    }
    
    public void header(Header h)
    {
        out.println(""
            + "<swf size='" + h.length + "'" + ">");
        swfSize = (int)h.length;
    }
    
    /**
     * Used only to name DoInitAction sprites that have no name of their own. It must be set before
     * such a tag reaches doInitAction.
     */
    private Dictionary dict; // for doInitAction naming
    /**
     * Size of the tag being handled, as last passed to setOffsetAndSize; the offset is not kept.
     * processTag and doInitAction read this field, so that call has to come before each tag's
     * handler call, or the bytes are charged to the wrong tag.
     */
    private int tagSize;
    
    public void setOffsetAndSize(int offset, int size)
    {
        tagSize = size;
    }
    
    public void error(String s)
    {
        out.println("<!-- error: " + s + " -->");
    }
    
    public void unknown(GenericTag tag)
    {
        // Unknown tags are still counted under the name for their code, so their bytes appear in
        // the totals.
        out.println("<!-- unknown tag=" + tag.code + " length=" 
            + (tag.data != null ? tag.data.length : 0) + " -->");
        processTag(tag);
    }
    
    public void showFrame(ShowFrame showFrame)
    {
        processTag(showFrame);
    }
    
    public void defineShape(DefineShape tag)
    {
        processTag(tag);
    }
    
    public void placeObject(PlaceObject tag)
    {
        processTag(tag);
    }
    
    public void removeObject(RemoveObject tag)
    {
        processTag(tag);
    }
    
    public void defineBits(DefineBits tag)
    {
        processTag(tag);
    }
    
    public void defineButton(DefineButton tag)
    {
        processTag(tag);
    }
    
    public void jpegTables(GenericTag tag)
    {
        processTag(tag);
    }
    
    public void setBackgroundColor(SetBackgroundColor tag)
    {
        processTag(tag);
    }
    
    public void defineFont(DefineFont tag)
    {
        processTag(tag);
    }
    
    public void defineText(DefineText tag)
    {
        processTag(tag);
    }
    
    public void doAction(DoAction tag)
    {
        processTag(tag);
    }
    
    public void defineFontInfo(DefineFontInfo tag)
    {
        processTag(tag);
    }
    
    public void defineSound(DefineSound tag)
    {
        processTag(tag);
    }
    
    public void startSound(StartSound tag)
    {
        processTag(tag);
    }
    
    public void defineButtonSound(DefineButtonSound tag)
    {
        processTag(tag);
    }
    
    public void soundStreamHead(SoundStreamHead tag)
    {
        processTag(tag);
    }
    
    public void soundStreamBlock(GenericTag tag)
    {
        processTag(tag);
    }
    
    public void defineBitsLossless(DefineBitsLossless tag)
    {
        processTag(tag);
    }
    
    public void defineBitsJPEG2(DefineBits tag)
    {
        processTag(tag);
    }
    
    public void defineShape2(DefineShape tag)
    {
        processTag(tag);
    }
    
    public void defineButtonCxform(DefineButtonCxform tag)
    {
        processTag(tag);
    }
    
    public void protect(GenericTag tag)
    {
        processTag(tag);
    }
    
    public void placeObject2(PlaceObject tag)
    {
        processTag(tag);
    }
    
    public void removeObject2(RemoveObject tag)
    {
        processTag(tag);
    }
    
    public void defineShape3(DefineShape tag)
    {
        processTag(tag);
    }
    
    public void defineText2(DefineText tag)
    {
        processTag(tag);
    }
    
    public void defineButton2(DefineButton tag)
    {
        processTag(tag);
    }
    
    public void defineBitsJPEG3(DefineBitsJPEG3 tag)
    {
        processTag(tag);
    }
    
    public void defineBitsLossless2(DefineBitsLossless tag)
    {
        processTag(tag);
    }
    
    public void defineEditText(DefineEditText tag)
    {
        processTag(tag);
    }
    
    public void defineSprite(DefineSprite tag)
    {
        processTag(tag);
    }
    
    public void frameLabel(FrameLabel tag)
    {
        processTag(tag);
    }
    
    public void soundStreamHead2(SoundStreamHead tag)
    {
        processTag(tag);
    }
    
    public void defineMorphShape(DefineMorphShape tag)
    {
        processTag(tag);
    }
    
    public void defineFont2(DefineFont tag)
    {
        processTag(tag);
    }
    
    public void exportAssets(ExportAssets tag)
    {
        processTag(tag);
    }
    
    public void importAssets(ImportAssets tag)
    {
        processTag(tag);
    }
    
    public void enableDebugger(EnableDebugger tag)
    {
        processTag(tag);
    }
    
    /**
     * Maps an export name to a one-entry SummaryValue for each DoInitAction. The keys sort by
     * name, but finish re-sorts the values by size.
     */
    private TreeMap doInitActionMap = new TreeMap();
    public void doInitAction(DoInitAction tag)
    {
        processTag(tag);
        
        // record the size of each init action by export name
        String exportName = tag.sprite.name != null ? tag.sprite.name
            : "id_" + dict.getId(tag.sprite);
        // A later init action with the same name replaces the earlier entry instead of adding to
        // it. For example, a sprite with no name and dictionary id 12 gets the key "id_12".
        doInitActionMap.put(exportName, new SummaryValue(1, tagSize, exportName));
    }
    
    public void defineVideoStream(DefineVideoStream tag)
    {
        processTag(tag);
    }
    
    public void videoFrame(VideoFrame tag)
    {
        processTag(tag);
    }
    
    public void defineFontInfo2(DefineFontInfo tag)
    {
        processTag(tag);
    }
    
    public void enableDebugger2(EnableDebugger tag)
    {
        processTag(tag);
    }
    
    public void debugID(DebugID tag)
    {
        processTag(tag);
    }
    
    private TreeMap summaryMap = new TreeMap();
    /**
     * Running count and byte total for one tag name or export name. Values sort by size,
     * descending: compareTo returns the other size minus this one, so sizes 300 and 100 sort with
     * 300 first.
     */
    private static final class SummaryValue implements Comparable
    {
        private int count;
        private int size;
        private String name;
        
        public SummaryValue(int count, int size, String name)
        {
            this.count = count;
            this.size = size;
            this.name = name;
        }
        
        public String getName()
        {
            return name;
        }
        
        public int getCount()
        {
            return count;
        }
        
        public void setCount(int count)
        {
            this.count = count;
        }
        
        public int getSize()
        {
            return size;
        }
        
        public void setSize(int size)
        {
            this.size = size;
        }
        
        public int compareTo(Object o)
        {
            SummaryValue other = (SummaryValue)o;
            return other.size - this.size;
        }
    }
    
    /**
     * Gets the tag's display name by indexing TagValues.names with its numeric code. It then
     * either starts a tally of one tag of tagSize bytes, or raises the existing count by one and
     * the size by tagSize. For example, two tags of 40 and 60 bytes with the same name leave count
     * 2 and size 100.
     */
    private void processTag(Tag tag)
    {
        String tagName = TagValues.names[tag.code];
        Object o = summaryMap.get(tagName);
        if (o == null)
        {
            summaryMap.put(tagName, new SummaryValue(1, tagSize, tagName));
        }
        else
        {
            SummaryValue value = (SummaryValue)o;
            value.setCount(value.getCount() + 1);
            value.setSize(value.getSize() + tagSize);
        }
    }
    
    /**
     * Prints one element per tag name, largest total first, then the sum of all tallied sizes, and
     * closes the swf element that header opened. Percentages use integer division and truncate:
     * 1500 bytes of a 10000-byte file gives 100*1500/10000 = 15, and anything under 1% prints as
     * 0.
     */
    public void finish()
    {
        int totalSize = 0;
        ArrayList values = new ArrayList(summaryMap.values());
        Collections.sort(values);
        Iterator valueIt = values.iterator();
        while (valueIt.hasNext())
        {
            SummaryValue value = (SummaryValue)valueIt.next();
            int count = value.getCount();
            int size = value.getSize();
            String tagName = value.getName();
            out.print(""
                + "\t<" + tagName 
                + " count='" + count
                + "' size='" + size
                + "' percent='" + (100 * size / swfSize) + "'");
            // The DoInitAction entry opens an element with one child per export name, sorted by
            // size the same way. Every other tag name gets a self-closing element.
            if (tagName == "DoInitAction")
            {
                out.println(">");
                ArrayList blocks = new ArrayList(doInitActionMap.values());
                Collections.sort(blocks);
                Iterator blockIt = blocks.iterator();
                while (blockIt.hasNext())
                {
                    SummaryValue exp = (SummaryValue)blockIt.next();
                    String exportName = exp.getName();
                    int size2 = exp.getSize();
                    out.println(""
                        + "\t\t<" + exportName
                        + " size='" + size2 + "'"
                        + " percent='" + (100 * size2 / swfSize) + "'/>");
                }
                out.println("\t</DoInitAction>");
            }
            else
            {
                out.println("/>");
            }
            // This total covers only tags routed through processTag, so it is printed on its own
            // and can differ from the size on the swf element.
            totalSize += size;
        }
        out.println("\t<!-- total tag size: " + totalSize + " -->");
        out.println("</swf>");
    }
    
    /**
     * Prints a summary for a swf file, or for each swf file in a directory.
     */
    public static void main(String args[]) throws IOException
    {
        // With no argument, prints usage and exits with status 1.
        if (args.length == 0)
        {
            System.err.println("Usage: java tools.SwfSummarizer file.swf");
            System.exit(1);
        }
        File f = new File(args[0]);
        File[] list;
        // A directory is summarized file by file from listFiles. A single path is wrapped in a
        // one-element array, so the loop below handles both cases.
        if (f.isDirectory())
            list = f.listFiles();
        else
        {
            list = new File[1];
            list[0] = f;
        }
        // One auto-flushing writer is shared by every summarizer, so the reports for all files
        // reach standard output in order.
        PrintWriter out = new PrintWriter(System.out, true);
        for (int i = 0; i < list.length; i++)
        {
            URL url = list[i].toURL();
            // Files that fail the signature check are skipped without a message. The stream opened
            // for the check is separate from the one the decoder parses.
            boolean isSwf = isSwf(url);
            if (isSwf)
            {
                out.println("<!-- Parsing swf " + url + " -->");
                InputStream in = url.openStream();
                SwfSummarizer swfSummarizer = new SwfSummarizer(out);
                TagDecoder decoder = new TagDecoder(in, url);
                decoder.parse(swfSummarizer);
            }
            out.flush();
        }
    }
    
    /**
     * Reads only the first three bytes and accepts "CWS" or "FWS". A file shorter than three bytes
     * raises EOFException and counts as not a SWF. The stream is closed on every path.
     */
    private static boolean isSwf(URL url) throws IOException
    {
        DataInputStream in = new DataInputStream(url.openStream());
        try
        {
            byte[] signature = new byte[3];
            in.readFully(signature); // "CWS" or "FWS"
            if ((signature[0] == 'C' || signature[0] == 'F') &&
                (signature[1] == 'W') &&
                (signature[2] == 'S'))
                return true;
        }
        catch (EOFException eof)
        {
        }
        finally
        {
            in.close();
        }
        return false;
    }
}
