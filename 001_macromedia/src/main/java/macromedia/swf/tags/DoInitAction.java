package macromedia.swf.tags;

import java.util.Collections;
import java.util.Iterator;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.ActionList;

/**
 * Actions run once, before the first use of a sprite.
 */
public class DoInitAction extends Tag
{
    public DefineSprite sprite;
    public ActionList actionList;

    public DoInitAction()
    {
        super(TagValues.stagDoInitAction);
    }

    /**
     * Makes the init actions of the sprite, and links the sprite back to them.
     */
    public DoInitAction(DefineSprite sprite)
    {
        this();
        this.sprite = sprite;
        // Links the sprite back to this tag; a null sprite throws NullPointerException here.
        sprite.initAction = this;
    }

    public Iterator getReferences()
    {
        // The sprite is the one reference; with a null sprite the iterator yields a single null.
        return Collections.singletonList(sprite).iterator();
    }

    public void visit(TagHandler h)
    {
        h.doInitAction(this);
    }
}
