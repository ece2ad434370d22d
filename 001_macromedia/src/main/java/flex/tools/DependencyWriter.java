/*
 * Prints, for each SWF file named on the command line, every character definition and the ids it
 * depends on. TagDecoder calls back into the handler methods, which record each defined id in ids
 * as a Definition. They link it to the ids that its shapes, buttons, text, fonts or sprite tags
 * point to, looking ids up in the dictionary given through setDecoderDictionary. A referenced id
 * must already be defined when the referring tag arrives, or only a warning is printed. Once a
 * file is parsed, dump walks the graph from definitions nothing depends on and then prints
 * whatever was left unreached.
 */
package flex.tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import macromedia.swf.Dictionary;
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
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DefineText;
import macromedia.swf.tags.DefineVideoStream;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.ImportAssets;
import macromedia.swf.tags.PlaceObject;
import macromedia.swf.tags.RemoveObject;
import macromedia.swf.tags.StartSound;
import macromedia.swf.types.ButtonRecord;
import macromedia.swf.types.FillStyle;
import macromedia.swf.types.ImportRecord;
import macromedia.swf.types.MorphFillStyle;
import macromedia.swf.types.ShapeRecord;
import macromedia.swf.types.StyleChangeRecord;
import macromedia.swf.types.TextRecord;

/**
 * Reads .swf file(s) and prints the dependencies between their definitions.
 */
public class DependencyWriter extends TagHandler
{
    /**
     * Each file gets its own DependencyWriter and decoder, so ids from different files never mix;
     * the stream is closed even when parsing throws.
     */
    public static void main(String argv[]) throws IOException
    {
        for (int i = 0; i < argv.length; i++)
        {
            InputStream in = new BufferedInputStream(new FileInputStream(argv[i]));
            try
            {
                DependencyWriter depWriter = new DependencyWriter();
                TagDecoder parser = new TagDecoder(in);
                parser.parse(depWriter);
                depWriter.dump();
            }
            finally
            {
                in.close();
            }
        }
    }

    /**
     * Dictionary that maps tags and records to their character ids; the handlers below need it, so
     * it has to be set before the first definition tag.
     */
    private Dictionary dict;

    /**
     * One character id in the graph: needs holds the definitions it references, satisfies the ones
     * that reference it, and decorators the tags that modify it without defining anything.
     */
    static class Definition
    {
        final String type;
        final int id;
        String name;
        Tag tag;
        public Definition( int id, String type )
        {
            this.id = id;
            this.type = type;
        }
        Set needs = new HashSet();
        Set satisfies = new HashSet();
        Collection decorators = new ArrayList();        
        String defString()
        {
            return type + " " + refString(); 
        }
        
        /**
         * Gives "name(id)" once exportAssets or importAssets has named it, e.g. "Button(5)",
         * otherwise just "5"; defString prefixes the tag type name.
         */
        String refString()
        {
            return name != null ? name + '(' + id + ')' : String.valueOf(id);
        }
    }

    /**
     * Maps Integer character ids to their Definition; define fills it and every other helper reads
     * it.
     */
    private Map ids = new HashMap();

    /**
     * Prints in two passes over a shared complete set: the first starts from definitions with an
     * empty satisfies set, the second from any left out, such as members of a reference cycle.
     */
    private void dump()
    {
        LinkedList work = new LinkedList();        
        Set complete = new HashSet();

        for (Iterator it = ids.values().iterator(); it.hasNext(); ) 
        {
            Definition def = (Definition) it.next();
            // collect defs that aren't dependants of anything.
            if (def.satisfies.isEmpty()) 
                work.add(def);
        }

        dump(work, complete);

        // scan for defs that haven't been dumped yet.  this should pick up any
        // defs that are part of dependency cycles.
        for (Iterator it = ids.values().iterator(); it.hasNext(); ) 
        {
            Definition def = (Definition) it.next();
            if (!complete.contains(def))
                work.add(def);
        }

        dump(work, complete);        
    }

    /**
     * Breadth-first: each definition taken from the front is printed with its needs on one line
     * and marked complete, and any need not yet complete is appended. E.g. sprite 3 needing shape
     * 2 prints a line ending in "3: 2 " and queues 2 if it is not complete.
     */
    private void dump(LinkedList work, Set complete)
    {
        while (!work.isEmpty())
        {
            Definition def = (Definition) work.removeFirst();            
            System.out.print(def.defString() + ": ");
            complete.add(def);
            for (Iterator it = def.needs.iterator(); it.hasNext(); ) 
            {
                Definition ref = (Definition) it.next();
                System.out.print(ref.refString() + " ");
                // put the ref back on the work list if it's not complete.
                if (!complete.contains(ref))
                    work.add(ref);
            }
            
            // Imported definitions carry their ImportAssets tag, so their line also names the
            // source url.
            if (def.tag.code == TagValues.stagImportAssets)
            {
                ImportAssets tag = (ImportAssets) def.tag;
                System.out.println(" (url " + tag.url + ")");
            }
            else
            {
                System.out.println();            
            }
        }
    }
    
    public void setDecoderDictionary(Dictionary dict)
    {
        this.dict = dict;
    }

    /**
     * Each import record is defined and named like an exported asset, so imported ids show up in
     * the graph under their imported names.
     */
    public void importAssets(ImportAssets tag)
    {
        for (Iterator it = tag.importRecords.iterator(); it.hasNext();) 
        {
            ImportRecord record = (ImportRecord) it.next();
            int id = dict.getId(record);
            define(id, record);
            // The definition keeps the ImportAssets tag, whose url dump prints.
            ((Definition) ids.get(new Integer(id))).tag = tag;
            export(id, record.name);
        }
    }
    
    public void debugID(DebugID tag)
    {
        super.debugID(tag);
    }        
    
    /**
     * A second definition with an id already in ids only prints a warning; the first Definition is
     * kept.
     */
    private void define(int id, DefineTag tag)
    {
        Integer key = new Integer(id);
        Definition def = new Definition(id, TagValues.names[tag.code]);
        def.tag = tag;
        Definition old = (Definition) ids.get(key);
        if (old != null) 
        {
            System.out.println("warning: " + def + " collides with " + old);
        }
        else
        {
            ids.put(key, def);            
        }
    }

    /**
     * Records an edge in both directions so that dump can find roots by an empty satisfies set; if
     * either id is missing from ids, a warning is printed and no edge is added.
     */
    private void reference(int id, int idref)
    {
        Definition def = (Definition) ids.get(new Integer(id));
        Definition ref = (Definition) ids.get(new Integer(idref));
        
        if (def == null)
        {
            System.out.println("warning: (" + id + ") does not exist yet");
        }
        else if (ref == null)
        {
            System.out.println("warning: (" + id + ") referenced undefined (" + idref + ")");            
        }
        else
        {
            def.needs.add(ref);
            ref.satisfies.add(def);
        }
    }
    
    /**
     * Attaches tags such as font info, button sound, cxform or an init action to an already
     * defined id.
     */
    private void decorate(int id, Tag tag)
    {
        Definition def = (Definition) ids.get(new Integer(id));
        def.decorators.add(tag);
    }

    /**
     * Sets the name shown by refString; a later export of the same id replaces it.
     */
    private void export(int id, String name)
    {
        Definition def = (Definition) ids.get(new Integer(id));
        def.name = name;        
    }    

    /**
     * Only style change records that set stateNewStyles bring in a new fill style array, so only
     * those can add bitmap references.
     */
    private void scanShapeRecords(final int id, List shapes)
    {
        for (Iterator it = shapes.iterator(); it.hasNext();)
        {
            final ShapeRecord record = (ShapeRecord) it.next();
            if ((record instanceof StyleChangeRecord) &&
                ((StyleChangeRecord) record).stateNewStyles)
            {
                scanFillstyles(id, ((StyleChangeRecord) record).fillstyles);              
            }
        }
    }

    /**
     * A fill with a bitmap id makes the shape need that bitmap.
     */
    private void scanFillstyles(int id, ArrayList fills)
    {
        for (Iterator it = fills.iterator(); it.hasNext(); )
        {
            FillStyle style = (FillStyle) it.next();
            if (style.hasBitmapId())
            {
                reference(id, dict.getId(style.bitmap));
            }
        }        
    }
 
    /**
     * The initial fill styles and any that are replaced later in the shape records are both
     * scanned, so every bitmap fill is linked to the shape.
     */
    public void defineShape(DefineShape tag)
    {
        int id = dict.getId(tag);
        define(id, tag);
        scanFillstyles(id, tag.shapeWithStyle.fillstyles);        
        scanShapeRecords(id, tag.shapeWithStyle.shapeRecords);
    }

    public void defineBits(DefineBits tag)
    {
        define(dict.getId(tag), tag);
    }

    public void defineButton(DefineButton tag)
    {
        int id = dict.getId(tag);
        define(id, tag);
        scanButtonRecords(id, tag.buttonRecords);
    }

    /**
     * Every button record references one character, so each adds one edge.
     */
    private void scanButtonRecords(int id, ButtonRecord[] records)
    {
        for (int i = 0; i < records.length; i++)
        {
            ButtonRecord record = records[i];                 
            reference(id, dict.getId(record.characterRef));
        }
    }
	
    public void defineFont(DefineFont tag)
    {
        int id = dict.getId(tag);
        define(id, tag);        
        // Glyph outlines are scanned like shape records, so bitmap fills in any glyph are linked
        // to the font.
        for (int i = 0; i < tag.glyphShapeTable.length; i++)
        {
            scanShapeRecords(id, tag.glyphShapeTable[i].shapeRecords);
        }
    }

    public void defineText(DefineText tag) 
    {
        int id = dict.getId(tag);
        define(id, tag);
        // Only text records that set a font reference one; other records in the list add no edge.
        for (int i = 0; i < tag.records.size(); i++) 
        {
            if (tag.records.get(i) instanceof TextRecord &&
                ((TextRecord) tag.records.get(i)).hasFont())
            {
                TextRecord record = (TextRecord) tag.records.get(i);
                reference(id, dict.getId(record.font));
            }
        }
    }
    
    public void defineSound(DefineSound tag)
    {
        define(dict.getId(tag), tag);
    }

    public void defineBitsLossless(DefineBitsLossless tag)
    {
        define(dict.getId(tag), tag);
    }

    public void defineBitsJPEG2(DefineBits tag)
    {
        define(dict.getId(tag), tag);
    }

    public void defineShape2(DefineShape tag)
    {   
        defineShape(tag);
    }
    
    public void defineShape3(DefineShape tag)
    {
        defineShape(tag);
    }

    public void defineMorphShape(DefineMorphShape tag)
    {
        int id = dict.getId(tag);
        define(id, tag);

        // Morph shapes link only to the bitmaps used by their fill styles.
        for (int i = 0; i < tag.fillStyles.length; i ++)
        {
            MorphFillStyle style = tag.fillStyles[i];
            if (style.hasBitmapId())
            {
                reference(id, dict.getId(style.bitmap));
            }
        }
    }

    public void doInitAction(DoInitAction tag)
    {
        decorate(dict.getId(tag.sprite), tag);
    }

    public void defineText2(DefineText tag)
    {
        defineText(tag);
    }

    public void defineButton2(DefineButton tag)
    {
        int id = dict.getId(tag);
        define(id, tag);
        scanButtonRecords(id, tag.buttonRecords);
    }

    public void defineBitsJPEG3(DefineBitsJPEG3 tag)

    {
        define(dict.getId(tag), tag);
    }

    public void defineBitsLossless2(DefineBitsLossless tag)
    {
        define(dict.getId(tag), tag);
    }

    public void defineEditText(DefineEditText tag)
    {
        int id = dict.getId(tag);
        define(id, tag);
        if (tag.hasFont)
        {
            reference(id, dict.getId(tag.font));
        }
    }

    /**
     * The sprite's own tag list is visited with a nested handler that attributes every placement,
     * removal and sound start to the sprite's id.
     */
    public void defineSprite(final DefineSprite sprite)
    {
        final int id = dict.getId(sprite);
        define(id, sprite);
        
        // scan sprite tags.
        sprite.tagList.visitTags(new TagHandler()
        {
            public void placeObject(PlaceObject tag)
            {
                reference(id, dict.getId(tag.ref));
            }
            
            public void placeObject2(PlaceObject tag)
            {
                // Only placements that carry a character id reference one.
                if (tag.hasCharID())
                    reference(id, dict.getId(tag.ref));
            }
            
            public void removeObject(RemoveObject tag)
            {
                reference(id, dict.getId(tag.ref));
            }
            
            public void startSound(StartSound tag)
            {
                reference(id, dict.getId(tag.sound));
            }
        });
    }

    public void defineFont2(DefineFont tag)
    {
        int id = dict.getId(tag);
        define(id, tag);        
        for (int i = 0; i < tag.glyphShapeTable.length; i++)
        {
            scanShapeRecords(id, tag.glyphShapeTable[i].shapeRecords);
        }
    }

    public void defineVideoStream(DefineVideoStream tag)
    {
        define(dict.getId(tag), tag);
    }

    public void defineButtonCxform(DefineButtonCxform tag)
    {
        decorate(dict.getId(tag.button), tag);
    }

    public void defineButtonSound(DefineButtonSound tag)
    {
        decorate(dict.getId(tag.button), tag);
    }

    public void defineFontInfo(DefineFontInfo tag)
    {
        decorate(dict.getId(tag.font), tag);
    }

    public void defineFontInfo2(DefineFontInfo tag)
    {
        decorate(dict.getId(tag.font), tag);
    }
    
    /**
     * Gives each exported definition the name it is exported under, which refString then prints.
     */
    public void exportAssets(ExportAssets tag)
    {
        for (Iterator it = tag.exports.iterator(); it.hasNext(); )
        {
            DefineTag ref = (DefineTag) it.next();
            export(dict.getId(ref), ref.name);
        }
    }
}
