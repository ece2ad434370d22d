package macromedia.swf.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.TagList;

/**
 * A movie clip: a timeline of control tags.
 */
public class DefineSprite extends DefineTag
{
    /**
     * Each sprite has its own tag list.
     */
    public TagList tagList = new TagList();
    /**
     * Kept equal to the number of ShowFrame tags, as the builder's sprite() does.
     */
    public int framecount;
    /** the sprite's init actions, or null */
    public DoInitAction initAction;

    public DefineSprite()
    {
        super(TagValues.stagDefineSprite);
    }

    /**
     * name is the export name.
     */
    public DefineSprite(String name)
    {
        this();
        this.name = name;
    }

    /**
     * The characters the sprite's tags refer to, and any definitions among
     * its tags, each after the characters it refers to.
     */
    public Iterator getReferences()
    {
        // Each tag's references come before the tag itself when it is a definition, so a character
        // always precedes what refers to it. Each one is listed once.
        List refs = new ArrayList();
        for (Iterator i = tagList.tags.iterator(); i.hasNext();)
        {
            Tag t = (Tag) i.next();
            for (Iterator j = t.getReferences(); j.hasNext();)
                addRef(refs, j.next());
            if (t instanceof DefineTag)
                addRef(refs, t);
        }
        return refs.iterator();
    }

    public void visit(TagHandler h)
    {
        h.defineSprite(this);
    }
}
