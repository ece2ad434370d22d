/*
 * Checks a compiled SWF movie against its SWD debug file. main reads the SWD first into a
 * DebugVisitor, which indexes line and register records by bytecode offset. It then decodes the
 * SWF with that visitor as the debug source and a MovieVisitor as the tag handler. MovieVisitor
 * prints OK or Fail for action lists in action tags, buttons, sprites and clip actions, depending
 * on whether each list holds a debug line record. Finally, done reports line records never fetched
 * through getLine and debug modules that no line record points to.
 */
package flex.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

import macromedia.swf.Action;
import macromedia.swf.DebugDecoder;
import macromedia.swf.Tag;
import macromedia.swf.TagDecoder;
import macromedia.swf.TagHandler;
import macromedia.swf.actions.DefineFunction;
import macromedia.swf.debug.DebugModule;
import macromedia.swf.debug.DebugTable;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.debug.RegisterRecord;
import macromedia.swf.tags.DefineButton;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.ButtonCondAction;
import macromedia.swf.types.ClipActionRecord;
import macromedia.swf.types.ClipActions;
import macromedia.swf.types.FlashUUID;
import macromedia.swf.types.TagList;
import macromedia.tools.profiler.MovieMetaData;
import macromedia.util.IntMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Analyze a SWF and its SWD, reporting for each action list whether
 * it carries line records, and which debug records go unused.
 *
 * <code>flex.tools.MovieAudit in.swf in.swd</code> will analyze
 * the given files.
 *
 * <code>flex.tools.MovieAudit in</code> will analyze the file in
 * together with a SWD whose name is found by replacing a trailing
 * .swf with .swd, or otherwise by appending .swd.
 */
public class MovieAudit
{
    private static DebugVisitor swd;
    private static MovieVisitor swf;

    public static void main(String[] args) throws Throwable
    {
    	InputStream swdIn = null;
    	InputStream swfIn = null;



    	// With one argument the SWD name is derived: in.swf gives in.swd by replacing the
    	// extension, and in also gives in.swd by appending. The SWF is read from the argument as
    	// given.
    	if( args.length == 1)
    	{
    		if(args[0].endsWith(".swf")){
	    		swdIn = new FileInputStream(args[0].substring(0,args[0].length()-4)+".swd");
	            swd =  new DebugVisitor( );
	            DebugDecoder d = new DebugDecoder( swdIn );
	            d.readSwd(swd);
	            swfIn = new FileInputStream(args[0]);
    		}
    		else{
    			swdIn = new FileInputStream(args[0]+".swd");
	            swd =  new DebugVisitor( );
	            DebugDecoder d = new DebugDecoder( swdIn );
	            d.readSwd(swd);
	            swfIn = new FileInputStream(args[0]);
    		}
    	} else {
	        // With two or more arguments the first is the SWF and the second the SWD. Extra
	        // arguments are ignored.
	        swdIn = new FileInputStream(args[1]);
	    	swd =  new DebugVisitor( );
	        DebugDecoder d = new DebugDecoder( swdIn );
	        d.readSwd(swd);
	        swfIn = new FileInputStream(args[0]);
    	}

        swf = new MovieVisitor( );
    	// The SWD must already be fully read, because the decoder is handed swd to look up records
    	// while it parses.
    	TagDecoder t = new TagDecoder(swfIn, swd);
    	t.parse(swf);
    	// Runs after parsing, so every lookup the decoder made is already recorded as used.
    	swd.done();

    }

    /**
     * SAX handler that remembers the implementation and debugFile attributes of a component
     * element and opens those entries from the zip file. A later component element overwrites
     * earlier values. getSwdInputStream returns null when no debug file was named.
     */
    static class CatalogVisitor extends DefaultHandler
    {
        ZipFile f;
        String swf;
        String swd;

        CatalogVisitor(ZipFile f)
        {
            this.f = f;
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if ("component".equals(localName))
            {
                swf = attributes.getValue("implementation");
                swd = attributes.getValue("debugFile");
            }
        }

        public InputStream getSwfInputStream() throws IOException
        {
            return f.getInputStream(f.getEntry(swf));
        }

        public InputStream getSwdInputStream() throws IOException
        {
            if (swd == null || swd.length() == 0)
                return null;
            return f.getInputStream(f.getEntry(swd));
        }
    }


    static class MovieVisitor extends TagHandler
    {
        public MovieVisitor()
        {
        }

        /**
         * Prints only the verdict, so doInitAction prints its label first on the same line. A list
         * passes if it has a line record or if MovieMetaData.isRegisterClass accepts it.
         */
        private void checkLineRecord(ActionList actions)
        {
            if (!hasLineRecord(actions) && !MovieMetaData.isRegisterClass(actions))
                System.out.println(" Fail");
            else
                System.out.println(" OK");
        }

        public void defineButton(DefineButton tag)
        {
            // Only the first condition action list of the button is checked.
            checkLineRecord(tag.condActions[0].actionList);
        }

        public void doAction(DoAction tag)
        {
            checkLineRecord(tag.actionList);
        }

        public void placeObject2(PlaceObject tag)
        {
            collectClipActions(tag.clipActions);
        }

        public void defineButton2(DefineButton tag)
        {
            collectCondActions(tag.condActions);
        }

        public void defineSprite(DefineSprite tag)
        {
            collectSpriteActions(tag.tagList);
        }

        public void doInitAction(DoInitAction tag)
        {
            System.out.print(tag.sprite.name + ": ");
            checkLineRecord(tag.actionList);
        }

        private void collectSpriteActions(TagList tagList)
        {
            int len = tagList.tags.size();
            for (int i = 0; i < len; ++i)
            {
                Tag tag = (Tag)tagList.tags.get(i);
                // Tags inside a sprite are matched by code number, so nested tags get the same
                // checks as the top-level handler methods. A nested DefineSprite recurses, and all
                // other codes are skipped.
                switch (tag.code)
                {
                case 7: // DefineButton
                    checkLineRecord(((DefineButton)tag).condActions[0].actionList);
                    break;
                case 39: // DefineSprite
                    collectSpriteActions(((DefineSprite)tag).tagList);
                    break;
                case 12: // DoAction
                    checkLineRecord(((DoAction)tag).actionList);
                    break;
                case 59: // DoInitAction
                    checkLineRecord(((DoInitAction)tag).actionList);
                    break;
                case 34: // DefineButton2
                    collectCondActions(((DefineButton)tag).condActions);
                    break;
                case 26: // PlaceObject2
                    collectClipActions(((PlaceObject)tag).clipActions);
                    break;
                }
            }
        }

        private void collectCondActions(ButtonCondAction[] actions)
        {
            for (int i = 0; i < actions.length; i++)
            {
                checkLineRecord(actions[i].actionList);
            }
        }

        private void collectClipActions(ClipActions clipActions)
        {
            // PlaceObject2 tags without clip actions are skipped rather than reported.
            if (clipActions == null)
                return;
            Iterator i = clipActions.clipActionRecords.iterator();
            while (i.hasNext())
            {
                ClipActionRecord r = (ClipActionRecord)i.next();
                checkLineRecord(r.actionList);
            }
        }

        private boolean hasLineRecord(ActionList actions)
        {
            // A missing or empty list counts as having a line record, so it is reported OK.
            if (actions == null || actions.size() == 0)
                return true;
            boolean result = false;
            for (int i = 0; i < actions.size() && !result; i++)
            {
                Action a = actions.getAction(i);
                switch (a.code)
                {
                case 257: // debug line record
                    result = true;
                    break;
                // Nested function bodies are searched recursively. For example, a list whose only
                // line record lies inside a DefineFunction still passes. The loop stops as soon as
                // a line record is found.
                case 142: // DefineFunction2
                case 155: // DefineFunction
                    result = result || hasLineRecord(((DefineFunction)a).actionList);
                    break;
                }
            }
            return result;
        }
    }


    /**
     * Collects the SWD contents handed over by DebugDecoder: line and register records keyed by
     * offset, plus modules, version and UUID. getLine also remembers each record it returns, and
     * done uses that to find records that were never asked for.
     */
    static class DebugVisitor extends DebugTable
    {
        public FlashUUID uuid;
        public int version;
        public IntMap lines;
        public IntMap registers;

        public DebugVisitor( )
        {
            lines = new IntMap();
            registers = new IntMap( );
        }

        /**
         * Breakpoint records are ignored.
         */
        public void breakpoint(int offset)
        {
        }

        public void header(int version)
        {
            this.version = version;
        }

        public void module(DebugModule dm)
        {
            modules.add(dm);
        }

        public void offset(int offset, LineRecord lr)
        {
            lines.put(offset, lr);
        }

         public void registers(int offset, RegisterRecord rr)
         {
             registers.put(offset, rr);
         }

         public void uuid(FlashUUID uuid)
        {
            this.uuid = uuid;
        }

        public LineRecord getLine(int offset)
        {
            LineRecord lr = (LineRecord)lines.get(offset);
            // Only records that exist are marked as used. A lookup at an offset with no record
            // marks nothing.
            if (lr != null)
                linerecords.add(lr);
            return lr;
        }

        public RegisterRecord getRegisters(int offset)
        {

            // Register lookups are not tracked, so register records are never reported as unused.
            RegisterRecord rr = (RegisterRecord)registers.get(offset);

            return rr;
        }

        public void error(String err)
        {
            // Errors are buffered and printed together by done.
            out.append(err);
            out.append("\n");
        }

        public void done( )
        {
            Iterator i = lines.iterator();
            while (i.hasNext())
            {
                Map.Entry e = (Map.Entry)i.next();
                LineRecord lr = (LineRecord)e.getValue();
                // A record is unused when getLine never returned it.
                if (!linerecords.contains(lr))
                {
                    if (lr.module != null)
                    {
                        error( "Unused LineRecord (offset = " + e.getKey() +"): line "+lr.lineno+" in " + lr.module.name );
                    }
                    else
                    {
                        error( "Unused LineRecord (offset = " + e.getKey() +"): line "+lr.lineno+" in unknown debug module" );
                    }
                }
                // Any line record that points to a module, used or not, clears that module. Only
                // modules with no line records at all are reported below.
                if (lr.module != null)
                    modules.remove( lr.module );
            }
            i = modules.iterator();
            while (i.hasNext())
            {
                error("Unused Debug Module: "+((DebugModule)i.next()).name);
            }
            // The sets and buffer are cleared and set to null, so done must be called once, after
            // parsing.
            modules.clear();
            modules = null;
            linerecords.clear();
            linerecords = null;

            System.out.println(out.toString());
            out = null;
        }

        private HashSet modules = new HashSet();
        private HashSet linerecords = new HashSet();
        private StringBuffer out = new StringBuffer();

    }
}
