/*
 * Holds a text field definition as public fields. Visiting hands it to the handler's
 * defineEditText.
 */
package macromedia.swf.tags;

import java.util.Collections;
import java.util.Iterator;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.Rect;

/**
 * A text field. The has... flags tell which of the optional fields it has.
 */
public class DefineEditText extends DefineTag
{
    public Rect bounds;
    public boolean hasText;
    public boolean wordWrap;
    public boolean multiline;
    public boolean password;
    public boolean readOnly;
    public boolean hasTextColor;
    public boolean hasMaxLength;
    public boolean hasFont;
    public boolean autoSize;
    public boolean hasLayout;
    public boolean noSelect;
    public boolean border;
    public boolean html;
    public boolean useOutlines;
    /**
     * Used only when hasFont is set; getReferences reports it only in that case.
     */
    public DefineTag font;
    public int height;
    public int color;
    public int maxLength;
    public int align;
    public int leftMargin;
    public int rightMargin;
    public int indent;
    public int leading;
    public String varName;
    public String initialText;

    public DefineEditText()
    {
        super(TagValues.stagDefineEditText);
    }

    public Iterator getReferences()
    {
        // A font left set while hasFont is false is not reported, so reference walks see only the
        // font the flags declare. With hasFont set, the iterator yields exactly that one font.
        return hasFont ? Collections.singletonList(font).iterator() : super.getReferences();
    }

    public void visit(TagHandler h)
    {
        h.defineEditText(this);
    }
}
