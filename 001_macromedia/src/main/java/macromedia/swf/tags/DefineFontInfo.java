package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * The name, style and code table of a DefineFont (DefineFontInfo, or
 * DefineFontInfo2 with a language code).
 */
public class DefineFontInfo extends Tag
{
    /**
     * The font this tag describes.
     */
    public DefineFont font;
    public String name;
    public boolean smallText;
    public boolean shiftJIS;
    public boolean ansi;
    public boolean italic;
    public boolean bold;
    public boolean wideCodes;
    public int langCode;
    /**
     * Entry i is the code of glyph i of the font's glyphShapeTable.
     */
    public char[] codeTable;

    public DefineFontInfo(int code)
    {
        super(code);
    }

    public void visit(TagHandler h)
    {
        // Any code other than stagDefineFontInfo is handled as DefineFontInfo2.
        if (code == TagValues.stagDefineFontInfo)
            h.defineFontInfo(this);
        else
            h.defineFontInfo2(this);
    }
}
