/*
 * Writes a set of symbol-table definitions into a SWF stream. It builds on TagEncoder and sends
 * every define tag, and every dictionary lookup, through translate. translate swaps a tag for the
 * symbol table's canonical version of the same name, or for an import record, so each symbol gets
 * one id and is defined once. A caller runs startMovie first, which clears finished, fills
 * inverseImportMap and writes the header tags. Then exportImports and exportFrame run for each
 * frame, where exportSymbol walks references depth-first and collects per-frame exports and
 * init-action sprites. Last, finishMovie encodes, optionally optimizes, and writes the SWF and
 * SWD.
 */
package flex.compiler.linker;

import flex.compiler.MessageHandler;
import flex.compiler.OutputHandler;
import flex.compiler.Stage;
import flex.compiler.optimizer.MovieOptimizer;
import flex.compiler.parser.MxmlComponent;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.SymbolTable;
import flex.services.FlexProductInfo;
import flex.services.ServiceFactory;
import flex.tools.Benchmark;
import flex.util.ListSet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import macromedia.swf.DebugTags;
import macromedia.swf.Dictionary;
import macromedia.swf.Header;
import macromedia.swf.Tag;
import macromedia.swf.TagEncoder;
import macromedia.swf.tags.DebugID;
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
import macromedia.swf.tags.EnableDebugger;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.ImportAssets;
import macromedia.swf.tags.ScriptLimits;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.FlashUUID;
import macromedia.swf.types.ImportRecord;
import macromedia.swf.types.Rect;
import macromedia.swf.types.TagList;
import macromedia.util.Assert;
import macromedia.util.Trace;

/**
 * Understands how to export a set of flash symbols to a SWF file.
 * 
 * Really this is just a facaded TagEncoder, so the tag factory allows
 * substition of externalized SWF tags, as well as supporting imports.
 * Typically the user of the exporter will call exportFrameSymbols or
 * exportFrameActions for each frame, possibly interleaved with tag writes of
 * their own.
 */
public class Exporter extends TagEncoder implements DebugTags
{
	/**
	 * DoInitAction tags already written, so doInitAction encodes each tag once even when several
	 * sprites visit it.
	 */
	private final Set doneActions = new HashSet();
	/**
	 * Name to ImportRecord, filled by exportImports; translate returns these records for tags of
	 * that name, and shouldExport leaves these names out of frame exports.
	 */
	private final Map doneImports = new HashMap();
	/**
	 * Names that exportSymbol has handled or importAssets has recorded; exportSymbol and
	 * exportTagRefs stop at these, and startMovie clears it.
	 */
	private Set finished = new HashSet();
	private SymbolTable symtab;
	/**
	 * Per-frame lists of exported symbol names and of sprites whose init actions follow;
	 * exportFrameSymbols clears both at its start.
	 */
	private List exports = new ListSet();
	private List actions = new ListSet();
	
	/**
	 * Filled by createInverseImportMap during startMovie; each value is a LinkedList read in
	 * exportSymbol's soft phase.
	 */
	private HashMap inverseImportMap = new HashMap(); 	// Map from classname to collection of classnames that
													    // reference it without being required by it.

    public Exporter(SymbolTable symtab) 
    {
    	super();
    	// Every dictionary operation translates its tag first, so a tag, an ImportRecord of the
    	// same name and the symbol table's tag all share one id; e.g. once a non-external import
    	// record for X has been translated and added, contains() on the symbol table's tag for X
    	// is true.
    	setEncoderDictionary(new Dictionary() {
			public boolean contains(DefineTag s) {
				return super.contains(Exporter.this.translate(s));
			}
			public int add(DefineTag s) {
				return super.add(Exporter.this.translate(s));
			}
			public int getId(DefineTag s) {
				return super.getId(Exporter.this.translate(s));
			}
			public void add(int id, DefineTag s) throws IllegalArgumentException{
				super.add(id, Exporter.this.translate(s));
			}
			public void addName(DefineTag s, String name){
				super.addName(Exporter.this.translate(s), name);				
			}			
    	});   	
        this.symtab = symtab;
    }

    //factory for DefineTags.  If ImportRecord, converts to DefineTag 
    //in output swf (represents a tag in a preloaded swf).
    DefineTag translate(DefineTag tag)
    {
    	// An ImportRecord stays as it is only when the symbol table marks its name as external;
    	// otherwise it becomes the definition's tag, and an unknown name throws.
    	if (tag instanceof ImportRecord)
    	{
    		if (symtab.needsExternal(tag.name))
    		{
    			return tag;
    		}
    		else
    		{
    			Definition d = symtab.find(tag.name);
    			if (d == null)
    				throw new IllegalStateException("Unresolved SWF import "+tag.name);
    			return d.getTag();
    		}
    	}
        else if(tag != null && tag.name != null)
        {    
            // A name listed by exportImports resolves to its ImportRecord, so the tag is
            // referenced as an import rather than defined locally.
            if (doneImports.containsKey(tag.name))
            {
                return (DefineTag)doneImports.get(tag.name);
            }
            else
            {
		        // Otherwise the symbol table's tag for the name wins, but only if it is the same
		        // concrete class; a different class throws rather than emitting a mismatched
		        // definition.
		        Definition d = symtab.find(tag.name);
		        if (d != null && d.getTag() != null)
		        {
		            if (!d.getTag().getClass().equals(tag.getClass()))
		            {
		                throw new IllegalStateException("Can't redefine SWF tag "+tag.name+" from "+tag.getClass().getName()+" to "+d.getTag().getClass().getName());
		            }
		            return d.getTag();
		        }
            }
        }
        // Unnamed tags, and names with no definition or no tag, pass through unchanged.
        return tag;
    }
    
    //override the define methods so their tags are translated first.
    
 // Define tags------------------------------------------------------------
 
 	public void defineBits(DefineBits tag)
    {
        // Every define method follows this pattern: translate, then encode only if the dictionary
        // lacks the canonical tag, so a symbol referenced from many places is written once.
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineBits((DefineBits)t);
    }
	public void defineBitsJPEG2(DefineBits tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineBitsJPEG2((DefineBits)t);
    }
	public void defineBitsJPEG3(DefineBitsJPEG3 tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineBitsJPEG3((DefineBitsJPEG3)t);
    }
	public void defineBitsLossless(DefineBitsLossless tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineBitsLossless((DefineBitsLossless)t);
    }
	public void defineBitsLossless2(DefineBitsLossless tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineBitsLossless2((DefineBitsLossless)t);
    }
    
	public void defineButton(DefineButton tag)
    {
        DefineTag t = translate(tag);
        if(tag != t)
        	tag = (DefineButton)t;
        if(!dict.contains(tag))
        {
        	// Sound and colour-transform records are only visited when the button is newly
        	// defined, after the button itself.
        	super.defineButton(tag);
        	//Ok, if any of the button records reference tags, make sure they are exported!
        	if(tag.sounds != null)
        		tag.sounds.visit(this);
        	if(tag.cxform != null)
        		tag.cxform.visit(this);
        }
    }
	public void defineButton2(DefineButton tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineButton2((DefineButton)t);
    }
	public void defineEditText(DefineEditText tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineEditText((DefineEditText)t);
    }

	public void defineFont(DefineFont tag)
    {
        DefineTag t = translate(tag);
        if(t != tag)
        	tag = (DefineFont)t;
        if(!dict.contains(tag))
        {
            // fontInfo is written right after its font and only on first definition, so a font
            // reached twice does not repeat it.
            super.defineFont(tag);
            if(tag.fontInfo != null)
            	tag.fontInfo.visit(this);
        }
            
    }

	public void defineFont2(DefineFont tag)
    {
        DefineTag t = translate(tag);
        if(t != tag)
        	tag = (DefineFont)t;
        if(!dict.contains(tag))
        {
            super.defineFont2(tag);
            if(tag.fontInfo != null)
            	tag.fontInfo.visit(this);           
        }
    }

	public void defineMorphShape(DefineMorphShape tag)
    {
        DefineTag t = translate(tag);
        if(t != tag)
        	tag = (DefineMorphShape)t;
        if(!dict.contains(tag))
            super.defineMorphShape(tag);
    }

	public void defineShape(DefineShape tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineShape((DefineShape)t);
    }

	public void defineShape2(DefineShape tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineShape2((DefineShape)t);
    }

	public void defineShape3(DefineShape tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineShape3((DefineShape)t);
    }

	public void defineSound(DefineSound tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineSound((DefineSound)t);
    }

	public void defineSprite(DefineSprite tag)
    {
        DefineSprite t = (DefineSprite)translate(tag);
        if(!dict.contains(t))
            super.defineSprite(t);
    }

	public void defineText(DefineText tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineText((DefineText)t);
    }

	public void defineText2(DefineText tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineText2((DefineText)t);
    }
	
	public void defineVideoStream(DefineVideoStream tag)
    {
        DefineTag t = translate(tag);
        if(!dict.contains(t))
            super.defineVideoStream((DefineVideoStream)t);
    }
 

    public void doInitAction(DoInitAction tag)
    {
        if(!doneActions.contains(tag))
        {
            // The sprite must already be in the dictionary; exportFrameSymbols meets this by
            // visiting init actions only after the frame's definitions.
            Assert.testAssertion(dict.contains(tag.sprite));
            super.doInitAction(tag);
            doneActions.add(tag);
        }
    }
    
    public void importAssets(ImportAssets tag)
    {
    	// Imported names count as finished, so exportSymbol and exportTagRefs will not encode
    	// local definitions for them.
    	for (Iterator it = tag.importRecords.iterator(); it.hasNext();) {
			ImportRecord imp = (ImportRecord)it.next();
			finished.add(imp.name);
		} 
    	super.importAssets(tag);
    }
    
    public void startMovie(Stage stage)
    {
    	// finished is reset and the inverse reference map built before any symbol is exported,
    	// because exportSymbol depends on both.
    	finished.clear();
    	createInverseImportMap();
    	
    	Header header = new Header();
    	// SWF dimensions are in twips (1/20 pixel), so a 550x400 stage becomes 11000x8000.
    	header.size = new Rect(stage.width * 20, stage.height * 20);
    	header.rate = stage.getFrameRate();
    	header.version = stage.client.swfVersion;
    	header.compressed = Header.useCompression(stage.client.swfVersion);
    	header(header);
    	new SetBackgroundColor(stage.color).visit(this);
    	if(stage.debug)
        {
            // The debugger tag carries an MD5-crypt of the stage's debug password.
            new EnableDebugger(MD5Crypt.md5Crypt(stage.debugPassword)).visit(this);
        }
        if(stage.needSwd())
        {
        	// A fresh UUID identifies this movie when a debug SWD file is to be produced.
        	new DebugID(new FlashUUID()).visit(this);
        }
        
        // ScriptLimits is only written for SWF version 7 and later.
        if (stage.client.swfVersion >= 7)
        {
	        ScriptLimits scriptLimits = new ScriptLimits(stage.getScriptRecursionLimit(),
	        											 stage.getScriptTimeLimit());
			scriptLimits.visit(this);
        }
        
        macromedia.swf.tags.ProductInfo flexInfo = FlexProductInfo.createFlexProductInfo();
        flexInfo.visit(this);
    }
    
    /*
     * Finishes encoding, optionally optimizes the movie, and writes it to the
     * output streams of the thread's output handler.
     * 
     * Return true if anything was encoded.
     */
    public boolean finishMovie(Stage stage, Component mainComponent) throws IOException
    {
        // The position is read before super.finish(), so the return value reflects only the tags
        // written through this exporter.
        int length = getPos();
        super.finish();
        Benchmark.time("Constructed SWF");
        
        // With optimization on, the optimizer's encoder replaces this one for writing.
        TagEncoder encoder = stage.optimize ? MovieOptimizer.optimize(this, stage.isLibrary) : this;
        Benchmark.time("Finished optimization");
        writeMovie(mainComponent, stage, encoder);
        Benchmark.time("Exported SWF");
                
        return (length > 0);
    }

    public void exportImports(String url, Set imports)
    {
    	// An empty set writes nothing, not even the ShowFrame.
    	if(imports.size() == 0)
    		return;
    	
    	ImportAssets importAssets = new ImportAssets();
    	importAssets.url = url;
    	importAssets.importRecords = new LinkedList();
    	
    	for(Iterator it = imports.iterator(); it.hasNext();)
    	{
    		String imp = (String)it.next();
    		
    		ImportRecord importRecord = new ImportRecord();
    		importRecord.name = imp;
    		importAssets.importRecords.add(importRecord);
    		// Recording the name makes translate return this record and makes shouldExport skip
    		// the name in later frames.
    		doneImports.put(imp, importRecord);
    	}
    	
    	importAssets.visit(this);
    	// The imports get a frame of their own, closed here.
    	new ShowFrame().visit(this);
    }
    
    //Helper method for startMovie.
    //saves off an inverted import map.
    private void createInverseImportMap()
    {
    	// For each definition d and each non-external name r it references, ensures r has a list
    	// and adds d to it unless r's definition requires d. Example: if A references B and B does
    	// not require A, the map gets B -> [A].
    	for(Iterator symit = symtab.getDefinitionIterator(); symit.hasNext();)
    	{
    		Definition d = (Definition)symit.next();
    		Iterator impit = d.getReferenceIterator();    		
    		while(impit.hasNext())
    		{
    			String imp = (String)impit.next();
    			// Skip external symbols; the symbol table will not have a ref to them.
    			if(symtab.needsExternal(imp))
    				continue;
    			
    			Definition impdef = symtab.find(imp);     			
    			// Every non-external reference must resolve in the symbol table.
    			Assert.testAssertion(impdef != null);
    			
    			LinkedList importedBy;
    			
    			if(!inverseImportMap.containsKey(imp))
    			{
    				importedBy = new LinkedList();
    				inverseImportMap.put(imp, importedBy);
    			}
    			else
    				importedBy = (LinkedList)inverseImportMap.get(imp);
    			
    			if(impdef.hasRequirement(d.getName()) == false)
    			{
    				importedBy.add(d.getName());
    			}	
    		}
    	}
    }
    
    
    /*
     * Output debug and export .swf to the output handler's streams 
     */
    private void writeMovie(Component mainComponent, Stage stage, TagEncoder encoder) throws IOException
    {
        // The streams come from the thread's message handler, which must be an OutputHandler.
        OutputHandler outputHandler = (OutputHandler)MessageHandler.getThreadLocalMessageHandler();
        OutputStream swfOut = outputHandler.getSwfStream();
        SwfSnarfingOutputStream countOut = new SwfSnarfingOutputStream(swfOut);
        OutputStream swdOut = outputHandler.getSwdStream();
        
        if(swfOut != null)
        {
            encoder.writeTo(countOut);
            // The second assignment overwrites the first, so swfSize ends up holding the
            // uncompressed length.
            stage.swfSize = countOut.getLength();
            stage.swfSize = countOut.getUncompressedLength();
        }
        // SWD output needs both the stage flag and a stream; for an MXML main component the main
        // debug script is named from its document's debug module.
        if(stage.needSwd() && swdOut != null)
        {
            if(mainComponent != null && mainComponent instanceof MxmlComponent)
            {
                MxmlDocument doc = ((MxmlComponent)mainComponent).getMxmlDocument();
                encoder.setMainDebugScript(doc.debugModule.name);
            }
            encoder.writeDebugTo(swdOut);
        }
    }
  
    
    private void exportTagRefs(Tag tag)
    {
        // owner is used only to name the referencing tag in messages.
        String owner = tag.toString();
        if(tag instanceof DefineTag && ((DefineTag)tag).name != null)
        {
            owner = ((DefineTag)tag).name;
            Definition ownerdef = symtab.find(owner);
            // A tag that is not the symbol table's version is swapped for that version after the
            // assertion, so its references come from the canonical tag.
            if(ownerdef != null && ownerdef.getTag() != tag)
            {
                Assert.testAssertion(false, "Tag references incorrect version of symbol "+owner+", should only ever reference the version in the output symbol table!");
                tag = ownerdef.getTag();
            }
        }

        // Depth-first: each reference's own references are encoded before the reference itself, so
        // ids exist before use; duplicate visits are absorbed by the dictionary checks in the
        // define methods.
        for(Iterator i = tag.getReferences(); i.hasNext();)
        {
            Tag ref = (Tag)i.next();

            if(ref instanceof ImportRecord)
            {
                continue;
            }

            String symbol = ref instanceof DefineTag ? ((DefineTag)ref).name : null; 
            // Named references already finished are skipped; others are replaced by the symbol
            // table's tag, and a class mismatch throws.
            if(symbol != null && !(ref instanceof ImportRecord))
            {
                if(finished.contains(symbol))
                {
                    if(Trace.swf) Trace.trace("Exporter.exportTagRefs: "+symbol+" already handled.");
                    continue;
                }
                else if(Trace.swf) Trace.trace("Exporter.exportTagRefs: "+symbol+" not finished.  (This is probably a bug.)");
                Definition refdef = symtab.find(symbol);
                if (refdef==null) {
                	Assert.testAssertion(false, "Export symbol "+symbol+" is undefined, was referenced by "+owner);
                	continue;
                }
                if (refdef.getTag()==null) {
                	Assert.testAssertion(false, "Export symbol "+symbol+" has no tag, was referenced by "+owner);
                	continue;
                }
                if (!refdef.getTag().getClass().equals(ref.getClass())) {
					throw new IllegalStateException("Can't redefine SWF tag " + symbol + " from "
								+ ref.getClass().getName() + " to " + refdef.getTag().getClass().getName());
				}
                ref = refdef.getTag();
            }

            exportTagRefs(ref);
            ref.visit(this);
        }
    }
    
    public void exportFrameSymbols(List symbols)
    {
    	// Both lists are per frame, so exports and init actions from earlier frames are not
    	// repeated.
    	exports.clear();
    	actions.clear();
        if(symbols != null)
            for(Iterator iter = symbols.iterator(); iter.hasNext();){
                String symbol = (String)iter.next();
                this.exportSymbol(symbol);                
            }
        //exported symbols:
        ExportAssets e = new ExportAssets();
        for(Iterator exportIt = exports.iterator(); exportIt.hasNext();)
        {
        	String str = (String)exportIt.next();
        	  // Don't export imported assets
            if(!shouldExport(str)) continue;
            
        	Definition d = symtab.find(str);
        	DefineTag tag = d.getTag();
        	// Each exported name must already have been defined in this SWF.
        	Assert.testAssertion(dict.contains(tag)); //make sure it's in the swf!
        	
        	// Names starting with "__anonymous" are left out of ExportAssets with a warning; their
        	// init actions are still written below.
        	if (d.getName().startsWith("__anonymous"))
        	{
        		ServiceFactory.getLogger().logWarning("Exporter: cannot export name for init actions "+d.getName());        		
        		continue;
        	}
        	
        	e.exports.add(tag);
        }
        // ExportAssets is written even when no names qualify.
        e.visit(this);
        
        //ok, action blocks now:
        int counter = 0;
        // Init actions follow the order of actions, which exportSymbol builds requirement-first.
        for(Iterator actionIt = actions.iterator(); actionIt.hasNext();)
        {
        	String str = (String)actionIt.next();
           // Don't export imported assets
            if(!shouldExport(str)) continue;
            
            Definition d = symtab.find(str);
            DefineSprite sprite = (DefineSprite)d.getTag();
            if (sprite.initAction!=null) {
            	if(Trace.swf) Trace.trace("  exporting actions for "+d.getName()+" from "+d.getLocation());
            	sprite.initAction.visit(this);
            }
        }
    }
    
    public void exportFrameActions(TagList controlTags)
    {
        controlTags.visitTags(this);
    }
    
    public void exportShowFrame()
    {
        new ShowFrame().visit(this);
    }
    
    public void exportFrame(TagList controlTags, List symbols)
    {
        // Definitions and init actions come first, then the control tags, then ShowFrame closes
        // the frame.
        exportFrameSymbols(symbols);
        exportFrameActions(controlTags);
        exportShowFrame();
    }
    
    /**
     * Imported assets should never be exported during frame exports.
     */
    private boolean shouldExport(String symbol)
    {
        return !doneImports.containsKey(symbol);
    }

     // Dump output from SymbolTable.requirementCycles or referenceCycles.
    private void printCycleList(List list, String header)
    {
        // Prints a cycle as "header: a -> b -> c" on one line.
        boolean start = true;
        for(Iterator it = list.iterator(); it.hasNext();)
        {
            System.out.print((start ? (header+": ") : " -> ")+it.next());
            start = false;
        }
        System.out.println();
    }
    /**
     * exportSymbol adds a symbol to the current movie clip being exported,
     * after the symbols it references.
     */
    private void exportSymbol(String symbol)
    {
 		// Symbols are encoded at most once per movie; finished is the guard.
 		if(finished.contains(symbol)) return;
		
 		if(symtab.needsExternal(symbol))
 		{
 			// External symbols are marked finished but never encoded, since they come from
 			// elsewhere.
 			finished.add(symbol);
 			return;
 		}
		
		// Reference and requirement cycles are fatal: the cycle is printed and an
		// IllegalStateException thrown.
		List cycles = symtab.referenceCycles(symbol);
        if(cycles != null)
        {
            printCycleList(cycles, "error: reference cycle detected");
            throw new IllegalStateException("cycle detected in references of "+symbol);
        }
        
        cycles = symtab.requirementCycles(symbol);
        if(cycles != null)
        {
            printCycleList(cycles, "error: requirement cycle detected");
            throw new IllegalStateException("cycle detected in requirements of "+symbol);
        }    
        
		Definition d = symtab.find(symbol);
		if (d == null)
		{
			ServiceFactory.getLogger().logWarning("Exporter: skipping unknown exportSymbol "+symbol);
			return;
		}
		// Imported names are skipped without being marked finished.
		if(  shouldExport(symbol) == false)
		{
			return;
		}
	
		//export all my references!
		Iterator refs = d.getReferenceIterator();
		// All referenced symbols are exported first, so their tags precede this one.
		while(refs.hasNext())
		{
		    String ref = (String)refs.next();
			if(Trace.swf) Trace.trace(symbol + " references "+ref);
			exportSymbol(ref);
		}
		
		// A nested call made during the reference walk, such as from an init-action traversal, may
		// already have exported this symbol.
		if(finished.contains(symbol))
		{
			return;
		}				
		// Marked before encoding, so recursive calls that come back to this symbol stop early.
		finished.add(symbol);
		
		//don't actually export the symbols if it's internal.
		if(d.isInternal())
		{
			// Internal definitions are marked finished but get no tag, no export entry, no
			// init-action walk and no import walk.
			return;
		}
		
		if(d.getTag() == null)
		{
			Assert.testAssertion(false, "Null tag for definition: " + d);
		}
		
		// Tags referenced from this tag's body are encoded before the tag itself.
		exportTagRefs(d.getTag());
		
		if(Trace.swf) Trace.trace("  exporting definition for "+d.getName()+" from "+d.getLocation());
		d.getTag().visit(this);
		exports.add(symbol);
		
		if( (d.getTag() instanceof DefineSprite) && symbol.startsWith("__Packages."))
		{
		    if(((DefineSprite)d.getTag()).initAction == null)
		    {
		        ServiceFactory.getLogger().logWarning("Exporter: "+symbol + " has no initactions!");
		    }
		}
		
		// Orders init actions with a stack of Contexts. Each context first walks its requirements
		// (hard phase), then the inverse-reference list (soft phase), and is popped onto actions
		// only when both are exhausted. Example: d requires B, B requires C, so C, B, d are added
		// in that order. Soft entries are pushed while their target is still on the stack, so a
		// referencer's actions land before the symbol it references.
		if( (d.getTag() instanceof DefineSprite) && (((DefineSprite)d.getTag()).initAction != null))
		{
			Stack state = new Stack();
			state.push(new Context(d));
			//Set of visited nodes. Used to avoid diamond ancestry cycles
			HashSet visited = new HashSet();
			visited.add(d.getName());
			while(state.isEmpty() == false)
			{
				Context c = (Context)state.peek();
				// Switches this context to the symbols that reference it without being required by
				// it; with no such list the iterator stays exhausted and the context is popped.
				if(c.iterator.hasNext() == false && c.soft == false)
				{
					c.soft = true;
					LinkedList requirers = (LinkedList)inverseImportMap.get(c.definition.getName());
					if(requirers != null)
						c.iterator = requirers.iterator();
				}
					
				if(c.iterator.hasNext())
				{
					String s = (String)c.iterator.next();	
					// Don't process requirements that we have already seen, thus running the risk of infinite loops.
					if(c.soft && visited.contains(s))
						continue;
					else
						visited.add(s);		
					if(symtab.needsExternal(s)) continue;					
					
					Definition def = symtab.find(s);
					if(Trace.swf) Trace.trace(c.definition.getName() + (c.soft ? " soft":" hard")+" requires "+ s);
					
					// Internal and implicit definitions are not pushed, so their requirements are
					// not followed.
					if(def.isInternal() == false)
						if(def.isImplicit() == false)
							state.push(new Context(def));
				}
				else
				{
					actions.add(c.definition.getName());
					// The root d is already encoded; every other definition reached here is
					// exported through exportSymbol before the context is dropped.
					if(c.definition != d)
						exportSymbol(c.definition.getName());
					state.pop();
				}
			}			
		}
		
		// Imported symbols are exported last, after this symbol and its init-action dependencies.
		Iterator imps = d.getImportIterator();
		while(imps.hasNext())
		{
		    String imp = (String)imps.next();
		    if(Trace.swf) Trace.trace(symbol + " imports "+imp);
		    exportSymbol(imp);
		}		
    }
}
