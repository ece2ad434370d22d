/*
 * Collects the symbols a decoded SWF defines and the names they refer to, acting as the callback
 * target while the tag decoder walks the file. During decoding, exported tags and init-action tags
 * are queued in two lists, and every other non-defining tag is added to a synthetic root sprite.
 * Then finish, which runs once all tags have been visited, names any anonymous init-action
 * sprites. It defines each queued tag in the shared symbol table and records its name references.
 * It also lists every other export as an import of the root definition. The hasErrors flag tells
 * the calling loader whether the load failed.
 */
package flex.compiler.reflect;

import flex.compiler.linker.Loader;
import flex.compiler.swc.SwcLoader;
import flex.compiler.swc.SwcType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import macromedia.swf.Dictionary;
import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineTag;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.ExportAssets;
import macromedia.swf.tags.ImportAssets;
import macromedia.swf.types.ImportRecord;
import macromedia.util.Assert;

/**
 * Tag decoder visitor that defines the symbols of a SWF and
 * collects their intra-swf dependencies.
 */
public class SwfDepVisitor extends TagHandler
{
    private Loader loader;
    private SymbolTable locals;
    /**
     * DoInitAction tags in decoding order; finish defines the sprite of each one.
     */
    private LinkedList actions = new LinkedList();
    /**
     * Tags to define in finish; when a root symbol name is given, the synthetic root sprite is
     * first.
     */
    private LinkedList exports = new LinkedList();
    private String path;
    private long modtime;
    private boolean hasActions;
    /**
     * Names already warned about as duplicates within this same path, so each is warned about only
     * once.
     */
    private HashSet conflicts = new HashSet();

    /**
     * Receives the file's loose tags; it is null when no root symbol name was given, and then
     * any() records nothing.
     */
    DefineSprite root;
    int counter = 0;
    /**
     * Running index for generated names of unnamed init-action sprites, so the first gets 0 and
     * the next 1.
     */
    int anonymous = 0;
    /**
     * Set when a symbol clashes with a definition from another path; SwfLoader returns false from
     * its load when this is set.
     */
    boolean hasErrors;
    boolean hasComponents = false;
    
    public SwfDepVisitor(Loader loader, SymbolTable symtab, String rootsymbol, String path, long modtime)
    {
       	this.locals = symtab;
        this.loader = loader;
	    this.path = path;
		this.modtime = modtime;
		
        // Without a root name there is no root definition, so finish adds no imports.
        if (rootsymbol != null)
        {
            // identify the main symbol being defined by this swf
            root = new DefineSprite();
            root.name = rootsymbol;
            exports.add(root);
        }
    }
    
    public DefineSprite getRootSprite()
    {
        return root;
    }
    
    public void setDecoderDictionary(Dictionary dict)
    {
    }
    
    /**
     * Discover things refered to by t
     */
    public void dep(Definition d, Tag t)
    {
        // Recurses through the tag graph: a named DefineTag is recorded by name and not entered,
        // while any other tag is descended into. For example, a sprite that uses an unnamed shape
        // filled with a bitmap named "b" gives d the reference "b".
        Assert.testAssertion(d != null && t != null);
        
        // add named tags as references, descend into unnamed ones
        Iterator it = t.getReferences();
        while (it.hasNext())
        {
            Tag t2 = (Tag)it.next();
            if (t2 instanceof DefineTag)
            {
                DefineTag dt2 = (DefineTag)t2;
                if (dt2.name != null)
                {
                    // name reference
                    String name = dt2.name;
                    d.addReference(name);
                    continue;
                }
		    }
		    dep(d, t2);
        }
    }
    
    /** All exports are defined as roots */
    public void exportAssets(ExportAssets t)
    {
        Iterator it = t.exports.iterator();
        while(it.hasNext())
        {
            DefineTag dt = (DefineTag)it.next();
            // The or-assignment keeps the flag set once any export is named UIObject.
            hasComponents |= "UIObject".equals(dt.name);
            exports.add(dt);
        }
    }
    
    /**
     * Make a definition for a DefineTag
     */
    public Definition define(DefineTag tag)
    {
        // A name that is already defined is never redefined; the existing definition is returned,
        // whether or not its tag matches.
        Definition d = locals.find(tag.name);
        if (d != null)
        {
            if (d.getTag() != null && !d.getTag().equals(tag))
            {
                // A clash with a definition from a different path is an error, while duplicates
                // inside the same path only warn and the first one is kept.
                if (!path.equals(d.getLocation()))
                {
                    loader.error(path + ":" + tag.name + " conflicts with " + d);
                    hasErrors = true;
                }
                else if (!conflicts.contains(d.getName()))
                {
                    loader.warning(path + " contains conflicting definitions of " + d.getName() + ", keeping first found.");
                    d.getTag().equals(tag);
                    conflicts.add(d.getName());
                }
            }
            return d;
        }
        // Names starting with "__Packages" become SwcType definitions, but only when the owning
        // loader is an SwcLoader.
        if (loader instanceof SwcLoader && tag.name.startsWith("__Packages"))
        	d = new SwcType(tag.name, (SwcLoader)loader);
        else
        	d = new Definition(tag.name, loader);
        d.setTag(tag);
        d.setLocation(path);
        d.setLocationTime(modtime);
		d.setPriority(d.getLoader().getDefaultPriority());
        locals.define(d);
        return d;
    }

    /**
     * Register all imported symbols as externals
     */
    public void importAssets(ImportAssets t)
    {
        Iterator i = t.importRecords.iterator();
        while(i.hasNext())
        {
            ImportRecord record = (ImportRecord)i.next();
			// add the external dep for the linker
			locals.addExternal(record.name);
        }
    }
    
    public void doInitAction(DoInitAction t)
    {
        actions.add(t);
    }
    
    public void any(Tag t)
    {
        if (root == null)
            return;
            
        // These tag kinds are handled by their own callbacks or by finish, so they are kept out of
        // the root sprite.
        if ((t instanceof DefineTag) || (t instanceof DoInitAction) || (t instanceof ExportAssets))
            return;
        root.tagList.tags.add(t);
        if (t instanceof DoAction)
            hasActions = true;
    }
    
    public void finish()
    {
        // for each anonymous doInitAction, generate an implicit name
        Iterator it = actions.iterator();
        while (it.hasNext())
        {
            DoInitAction ia = (DoInitAction)it.next();
            if (ia.sprite.name == null)
            {
                // For example, with path "a.swf" the first unnamed sprite becomes
                // "__anonymous.0.a.swf", so anonymous names from different files do not collide.
                ia.sprite.name = new String("__anonymous." + anonymous++ + "." + path);
                exports.add(ia.sprite);
            }
        }
                
        // define the exports and collect their dependencies
        it = exports.iterator();
        while (it.hasNext())
        {
            DefineTag dt = (DefineTag)it.next();
            // Sprites that carry an init action are skipped here because the init-action loop
            // below defines them.
            if ((dt instanceof DefineSprite) && (((DefineSprite)dt).initAction != null))
                continue;
            dep(define(dt), dt);
        }

        // define the init action sprites
        it = actions.iterator();
        while (it.hasNext())
        {
            DoInitAction ia = (DoInitAction)it.next();
            dep(define(ia.sprite), ia.sprite);
        }
        
        // take the root and add the imports
        Definition rootDef = null;
        if (root != null)
            rootDef = locals.find(root.name);       
        if (rootDef != null)
        {
            it = exports.iterator();
            while (it.hasNext())
            {
                DefineTag dt = (DefineTag)it.next();
                // Every export other than the root itself becomes an import of the root
                // definition.
                if (dt.name.equals(root.name))
                    continue;
                rootDef.addImport(dt.name);
            }
        }
    }

	
	public void error(String message) {}
	
	public boolean hasActions()
	{
		// True if the root received a DoAction tag or if the file had at least one init action.
		return hasActions || (actions != null && actions.size() > 0);
	}
	
}
