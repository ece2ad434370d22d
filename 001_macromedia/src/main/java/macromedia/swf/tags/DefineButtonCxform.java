/*
 * Holds a colour transform and the DefineButton it applies to. Visiting passes the tag to the
 * handler's defineButtonCxform method.
 */
package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.CXForm;

/**
 * The color transform of a DefineButton.
 */
public class DefineButtonCxform extends Tag
{
    public DefineButton button;
    public CXForm colorTransform;

    public DefineButtonCxform()
    {
        super(TagValues.stagDefineButtonCxform);
    }

    public void visit(TagHandler h)
    {
        h.defineButtonCxform(this);
    }
}
