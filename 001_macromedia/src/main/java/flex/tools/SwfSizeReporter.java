/*
 * Builds an XML-style report of how many bytes each symbol of a SWF file takes, split by tag type.
 * As a TagHandler it is handed decoded tags: each define tag adds the size last given to
 * setOffsetAndSize to an entry keyed by its dictionary id, while export and init-action tags split
 * their bytes among the symbols they refer to. finish regroups the entries by symbol name, totals
 * them and prints one Symbol element per entry between the swf element opened by header and the
 * closing tag. main picks SWF files by their signature and runs a fresh reporter over each,
 * optionally adding per-function action lengths gathered by FunctionDisassembler.
 */
package flex.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import macromedia.swf.Action;
import macromedia.swf.Dictionary;
import macromedia.swf.Header;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.actions.Branch;
import macromedia.swf.actions.ConstantPool;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.actions.GetURL;
import macromedia.swf.actions.GetURL2;
import macromedia.swf.actions.GotoFrame;
import macromedia.swf.actions.GotoFrame2;
import macromedia.swf.actions.GotoLabel;
import macromedia.swf.actions.Label;
import macromedia.swf.actions.Push;
import macromedia.swf.actions.SetTarget;
import macromedia.swf.actions.StoreRegister;
import macromedia.swf.actions.WaitForFrame;
import macromedia.swf.actions.With;
import macromedia.swf.tags.DefineBits;
import macromedia.swf.tags.DefineBitsJPEG3;
import macromedia.swf.tags.DefineBitsLossless;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineEditText;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.tags.DefineMorphShape;
import macromedia.swf.tags.DefineShape;
import macromedia.swf.tags.DefineSound;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DefineText;
import macromedia.swf.tags.DefineVideoStream;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.GenericTag;
import macromedia.swf.types.ActionList;

/**
 *  Reports on the size of each tag in each symbol.
 *
 *  
 */
public final class SwfSizeReporter extends TagHandler
{

    // --------------------------------------------------------------------------
    //
    // Constructor
    //
    // --------------------------------------------------------------------------

    public SwfSizeReporter(PrintWriter out)
    {
        // All report output, from header through finish, goes to this writer; printActions is the
        // one place that writes to a private buffer instead.
        this.out = out;
    }

    // --------------------------------------------------------------------------
    //
    // Variables
    //
    // --------------------------------------------------------------------------

    private boolean showOffset = false;
    /**
     * Number of two-space steps written by indent(); at 1 each function line starts with two
     * spaces.
     */
    private int indent = 1;
    private final PrintWriter out;
    /**
     * Both flags are copied in by main before parsing: showfunctions makes doInitAction keep a
     * disassembly summary, and noids blanks numeric ids in finish.
     */
    public boolean showfunctions = false;
    public boolean noids = false;
	private String comment = "//";

    /**
     * processTag, exportAssets and doInitAction all call dict.getId, so this must be set before
     * any tag reaches them.
     */
    private Dictionary dict;

    public void setDecoderDictionary(Dictionary dict)
    {
        this.dict = dict;
    }

// --------------------------------------------------------------------------

    public void header(Header h)
    {
        // Opens the root element that finish closes; h.length is printed as the swf size
        // attribute.
        out.println("<swf size='" + h.length + "'" + ">");
    }

// --------------------------------------------------------------------------

    private int tagSize;

    /**
     * Only the size is kept; every tag handler below reads tagSize, so it has to be set for the
     * current tag before that tag's handler runs.
     */
    public void setOffsetAndSize(int offset, int size)
    {
        tagSize = size;
    }

// --------------------------------------------------------------------------

    public void error(String s)
    {
        out.println("<!-- error: " + s + " -->");
    }

// --------------------------------------------------------------------------

    public void unknown(GenericTag tag)
    {
        // A tag with no data is reported with length 0 rather than failing.
        out.println("<!-- unknown tag=" + tag.code + " length=" + (tag.data != null ? tag.data.length : 0) + " -->");
    }

// --------------------------------------------------------------------------

    private final class FunctionDisassembler extends Disassembler
    {
        /**
         * Writes a one-line summary per defined function instead of a full listing: defineFunction
         * opens a line with the name and the next call to print or start finishes it with a
         * length.
         */
        public FunctionDisassembler(PrintWriter pw)
        {
            super(pw, true, 5);
        }

        private int lastOffset = 0;
        private String lastString = "";
        private boolean inFunction = false;

        public void print(Action action)
        {
            // Finishes an open "Function ... length = " line with the difference between the
            // inherited offset now and the one recorded at the previous print or start call, then
            // records the new offset.
            if (inFunction)
            {
                inFunction = false;
                out.println(offset - lastOffset);
            }
            lastOffset = offset;
        }

        public void start(Action action)
        {
            if (inFunction)
            {
                inFunction = false;
                out.println(offset - lastOffset);
            }
            lastOffset = offset;
        }


        public void push(Push action)
        {
            Object value = action.value;
            // Only string pushes and constant-pool references update lastString; any other pushed
            // type leaves the previous name in place for the next function.
            int type = Push.getTypeCode(value);
            switch (type)
            {
                case 0: // string
                    {
                        lastString = value.toString();
                    }
                    break;
                case 8: // constant pool lookup, 8-bit index
                case 9: // constant pool lookup, 16-bit index
                    {
                        // The index is masked to 16 bits; with a pool of {"a","b","c","onLoad"} an
                        // index of 3 yields "onLoad", and with no pool seen yet the name is just
                        // "3".
                        int index = ((Number)value).intValue() & 0xffff;
                        lastString = cpool == null ? Integer.toString(index) : cpool.pool[index];
                    }
                    break;
            }
        }

        /**
         * This and the handlers below route the action through start so it finishes any open
         * function line and records the offset, just as print does.
         */
        public void gotoFrame(GotoFrame action)
        {
            this.start(action);
        }

        public void getURL(GetURL action)
        {
            this.start(action);
        }

        public void storeRegister(StoreRegister action)
        {
            this.start(action);
        }

        public void constantPool(ConstantPool action)
        {
            // The pool is kept so later constant-pool pushes can be turned into names.
            cpool = action;
            this.start(action);
        }

        public void defineFunction(DefineFunction action)
        {
            // No offset is recorded here, so the length printed later is measured from the offset
            // saved by the last print or start call before the function.
            indent();
            inFunction = true;
            out.print("Function " + lastString + " length = ");
        }

        public void defineFunction2(DefineFunction action)
        {
            indent();
            inFunction = true;
            out.print("Function " + lastString + " length = ");
        }

        public void waitForFrame(WaitForFrame action)
        {
            this.start(action);
        }

        public void setTarget(SetTarget action)
        {
            this.start(action);
        }

        public void gotoLabel(GotoLabel action)
        {
            this.start(action);
        }

        public void waitForFrame2(WaitForFrame action)
        {
            this.start(action);
        }

        public void with(With action)
        {
            this.start(action);
        }

        public void getURL2(GetURL2 action)
        {
            this.start(action);
        }

        protected void printBranch(Branch action)
        {
            this.start(action);
        }

        public void gotoFrame2(GotoFrame2 action)
        {
            this.start(action);
        }

        public void label(Label label)
        {
            this.start(label);
        }
    }

// --------------------------------------------------------------------------

    private String printActions(ActionList list)
    {
        // The disassembler writes into this buffer, and the collected lines become one string for
        // SymbolEntry.functions; trim drops surrounding whitespace and the trailing newline.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        PrintWriter p = new PrintWriter(s, true);
        FunctionDisassembler disassembler = new FunctionDisassembler(p);
        list.visitAll(disassembler);
        return s.toString().trim();
    }

// --------------------------------------------------------------------------

    private void indent()
    {
        for (int i = 0; i < indent; i++)
        {
            out.print("  ");
        }
    }

// --------------------------------------------------------------------------

    private final class SymbolEntry
    {
        /**
         * Maps tag name to accumulated byte count; as a TreeMap it hands entries to finish sorted
         * by tag name.
         */
        private TreeMap tagMap = new TreeMap();
        public String name;
        public String functions;

        public SymbolEntry()
        {
        }

        public int getSize(String tagName)
        {
            // A missing tag name counts as 0, so callers can always add to the result without a
            // presence check.
            Integer o = (Integer)tagMap.get(tagName);
            if (o == null)
            {
                return 0;
            }
            else
            {
                return o.intValue();
            }
        }

        public void setSize(String tagName, int size)
        {
            tagMap.put(tagName, new Integer(size));
        }

        public TreeMap getMap()
        {
            return tagMap;
        }
    }

// --------------------------------------------------------------------------

    private TreeMap symbolMap = new TreeMap();

// --------------------------------------------------------------------------

    public void defineShape(DefineShape tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineBits(DefineBits tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineButton(DefineButton tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineFont(DefineFont tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineText(DefineText tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineSound(DefineSound tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineBitsLossless(DefineBitsLossless tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineBitsJPEG2(DefineBits tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineShape2(DefineShape tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineShape3(DefineShape tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineText2(DefineText tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineButton2(DefineButton tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineBitsJPEG3(DefineBitsJPEG3 tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineBitsLossless2(DefineBitsLossless tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineEditText(DefineEditText tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineSprite(DefineSprite tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineMorphShape(DefineMorphShape tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void defineFont2(DefineFont tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    public void exportAssets(ExportAssets tag)
    {
        // ExportAssets lists several symbols, so its bytes are shared out: each symbol gets its
        // name length plus 3, and whatever is left goes to the last symbol in the list.
        String tagName = TagValues.names[tag.code];

        // For each exported asset, look up its SymbolEntry and add the size of
        // its export record to it.

        Iterator it = tag.exports.iterator();
        int tagSizeRemaining = tagSize;
        SymbolEntry value =  null;
        while (it.hasNext())
        {
            DefineTag defineTag = (DefineTag)it.next();
            int id = dict.getId(defineTag);

            value = (SymbolEntry)symbolMap.get(new Integer(id));
            if (value == null)
            {
                value = new SymbolEntry();
                symbolMap.put(new Integer(id), value);
            }
            // Exported symbols get their name here; finish sorts by this name and falls back to
            // the numeric id only when no export ever named the symbol.
            value.name = defineTag.name;
            
            int size = value.getSize(tagName);
			// a symbol exported more than once is counted under a separate name
			if (size > 0 && tagName.equals("ExportAssets"))
			{
				// Once switched, tagName stays on the duplicate name for the rest of this loop and
				// for the remainder added below.
				tagName = "ExportAssets (duplicate)";
				size = value.getSize(tagName);
			}
			
			
            // Example: a 30-byte tag exporting "a" and "btn" charges 4 and 6 bytes, leaving 20
            // that the line below adds to "btn", 26 in all.
            int exportTagSize = value.name.length() + 3; // 16-bit id + name + terminating 0
            value.setSize(tagName, size + exportTagSize);
            tagSizeRemaining -= exportTagSize;
        }

        // Add any remaining unallocated sizes to most recently referenced symbol.
        if (value != null)
        {
            value.setSize(tagName, value.getSize(tagName) + tagSizeRemaining);
        }
    }

// --------------------------------------------------------------------------

    public void doInitAction(DoInitAction tag)
    {
        String tagName = TagValues.names[tag.code];
        int id = dict.getId(tag.sprite);

        Object existing = symbolMap.get(new Integer(id));
        if (existing == null)
        {
            existing = new SymbolEntry();
            symbolMap.put(new Integer(id), existing);
        }

        SymbolEntry value = (SymbolEntry)existing;

        // count a leading ConstantPool separately if present
        int totalSize = tagSize;
        // Needs at least two actions, because the pool's length is measured as the gap between the
        // offsets of action 0 and action 1. With offsets 0 and 40 and a 100-byte tag, 40 goes to
        // ConstantPool and 60 to the tag's own name.
        if (tag.actionList.size() > 1 && tag.actionList.getAction(0).code == 0x88) // 0x88 = ConstantPool
        {
            int poolOffset = tag.actionList.getOffset(0);
            int actionOffset = tag.actionList.getOffset(1);
            totalSize -= (actionOffset - poolOffset);

            int size =  value.getSize("ConstantPool");
            value.setSize("ConstantPool", size + (actionOffset - poolOffset));
        }

        int size = value.getSize(tagName);
        value.setSize(tagName, size + totalSize);
		// The summary replaces any earlier one for the same sprite rather than appending to it.
		if (showfunctions)
        	value.functions = printActions(tag.actionList);
    }

// --------------------------------------------------------------------------

    public void defineVideoStream(DefineVideoStream tag)
    {
        processTag(tag);
    }

// --------------------------------------------------------------------------

    private void processTag(DefineTag tag)
    {
        // Sizes add up per tag name, so two tags of the same type for one id are reported as a
        // single summed entry.
        String tagName = TagValues.names[tag.code];
        int id = dict.getId(tag);

        Object existing = symbolMap.get(new Integer(id));
        if (existing == null)
        {
            existing = new SymbolEntry();
            symbolMap.put(new Integer(id), existing);
        }

        SymbolEntry value = (SymbolEntry)existing;

        int size = value.getSize(tagName);
        value.setSize(tagName, size + tagSize);
    }

// --------------------------------------------------------------------------

    public void finish()
    {
    	// symbols are sorted by name, or by id as a string when unnamed
    	int totalSize = 0;
    	int anonSize = 0;	
    	// Keys are Strings compared in natural order, so named and unnamed symbols share one
    	// alphabetical ordering of names and decimal id strings.
    	TreeMap sortMap = new TreeMap(
		new Comparator() {
			public int compare(Object o1, Object o2) {
				String s1 = (String)o1;
				String s2 = (String)o2;
				return s1.compareTo(s2);
			}
		}
		);
		
		Iterator i = symbolMap.entrySet().iterator();
		while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            Integer id = (Integer)entry.getKey();
            SymbolEntry value = (SymbolEntry)entry.getValue();
			// Two symbols that end up with the same key share one slot, and the later one replaces
			// the earlier.
			if (value.name != null) {
				sortMap.put(value.name, value);
			} else {
				sortMap.put(id.toString(), value);
			}
		} 
        
        i = sortMap.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            String id = (String)entry.getKey();
            SymbolEntry value = (SymbolEntry)entry.getValue();
            // A symbol's size is the sum of all of its per-tag sizes.
            int size = 0;
            Iterator j = value.getMap().entrySet().iterator();
			while (j.hasNext())
            {
                Map.Entry tagEntry = (Map.Entry)j.next();
                Integer size2 = (Integer)tagEntry.getValue();
				size += size2.intValue();
			}
			// With -noids any key that parses as a nonzero int is printed blank; names fail to
			// parse and keep their text, and "0" is kept as well.
			if (noids) {
				try {
					int numericId = Integer.parseInt(id);
					if (numericId != 0)
						id = "";
				} catch (NumberFormatException e) {				}
			}
            out.println("\t<Symbol size='" + size + "' idref='" + id + "'>");

            j = value.getMap().entrySet().iterator();
            while (j.hasNext())
            {
                Map.Entry tagEntry = (Map.Entry)j.next();
                String tagName = (String)tagEntry.getKey();
                Integer size2 = (Integer)tagEntry.getValue();
                out.println("\t\t<" + tagName + " size='" + size2 + "'/>");
            }

           	// functions is only filled when showfunctions was on, so without it no function lines
           	// appear.
           	if (value.functions != null && value.functions.length() > 0) {
	            out.print("          ");
	            out.println(value.functions);
	        }
	        
            out.println("\t</Symbol>");
            // Only symbols whose id was blanked above count as anonymous; the anonymous total is
            // printed only with -noids.
            if ( noids && id.length() == 0)
				anonSize += size;
			totalSize += size;
				
        }

        out.println("\t<!-- total size: " + totalSize + " -->");
        if ( noids )
			out.println("\t<!-- anonymous symbols: " + anonSize + " -->");
		out.println("</swf>");
    }

// --------------------------------------------------------------------------

    public static void main(String[] args) throws IOException
    {
       	boolean showfunctions = false, noids = false;

        if (args.length == 0)
        {
                System.err.println("Usage: java tools.SwfSizeReporter file.swf");
                System.exit(1);
        }
		int index = 0;
		// Leading arguments starting with "-" are options; any other option is skipped without a
		// message.
		while (args != null && index < args.length && args[index].startsWith("-"))
		{	
			if ( args[index].equals("-showfunctions")) {
				showfunctions = true;
				index++;
			}
			else if ( args[index].equals("-noids")) {
				noids = true;
				index++;
			}
			else {
				index++;
			}
		}
        // The first non-option argument names either one file or a directory whose every entry is
        // tried.
        File f = new File(args[index]);
        File [] list; 
        if (f.isDirectory())
        	list = f.listFiles();
        else {
        	list = new File[1];
        	list[0] = f;
        }
        
        PrintWriter out = new PrintWriter(System.out, true);

        for (int i=0; i<list.length; i++) {
        	URL url = list[i].toURL();
	
			// Entries without a SWF signature, directories included, are skipped without output.
			if (!isSwf(url)) { continue; }
			
			out.println("<"+"!-- Parsing swf " + url + " -->");
	
	        InputStream in = url.openStream();
			// A new reporter per file keeps each file's symbol totals and dictionary apart.
			SwfSizeReporter swfSizeReporter = new SwfSizeReporter(out);
			swfSizeReporter.showfunctions = showfunctions;
			swfSizeReporter.noids = noids;
			try
			{
				TagDecoder tagDecoder = new TagDecoder(in, url);
				// doInitAction reads action offsets through getOffset, and the decoder is asked
				// here to keep those offsets.
				tagDecoder.setKeepOffsets(true);
				tagDecoder.parse(swfSizeReporter);
			}
			finally
			{
				// The stream is closed even when parsing throws; the exception still ends the
				// whole run.
				in.close();
			}
			out.flush();
        }
    }

// --------------------------------------------------------------------------    
    
    private static boolean isSwf(URL url) throws IOException
	{
    	// Opens its own stream just for the signature check, so each SWF is opened twice.
    	DataInputStream in = new DataInputStream(url.openStream());
		
		try 
		{
			byte[] header = new byte[3];
			in.readFully(header);
			// Accepts the two standard SWF signatures: "FWS" for an uncompressed file and "CWS"
			// for a zlib-compressed one.
			if ((header[0] == 'C' || header[0] == 'F') && 
				 header[1] == 'W' && header[2] == 'S')
			{
				return true;
			}
		}
		catch (EOFException e)
		{
			// too short to be a SWF
		}
		finally 
		{
			// Closes the stream on every path, including after a true result.
			in.close();
		}
		return false;
    }
}
