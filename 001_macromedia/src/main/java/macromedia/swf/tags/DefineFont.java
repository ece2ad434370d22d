package macromedia.swf.tags;

import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;
import macromedia.swf.types.KerningRecord;
import macromedia.swf.types.Rect;
import macromedia.swf.types.Shape;

/**
 * A font (DefineFont or DefineFont2). A DefineFont has only its glyph
 * shapes; its name and code table come in a DefineFontInfo tag.
 */
public class DefineFont extends DefineTag
{
    /**
     * For a DefineFont2, codeTable, advanceTable and boundsTable run parallel to this table: entry
     * i of each belongs to glyph i.
     */
    public Shape[] glyphShapeTable;
    /** the DefineFontInfo of a DefineFont, or null */
    public DefineFontInfo fontInfo;

    // DefineFont2 only
    public boolean hasLayout;
    public boolean shiftJIS;
    public boolean smallText;
    public boolean ansi;
    public boolean wideOffsets;
    public boolean wideCodes;
    public boolean italic;
    public boolean bold;
    public int langCode;
    public String fontName;
    public char[] codeTable;
    public int ascent;
    public int descent;
    public int leading;
    public short[] advanceTable;
    public Rect[] boundsTable;
    public KerningRecord[] kerningTable;

    public DefineFont(int code)
    {
        super(code);
    }

    public void visit(TagHandler h)
    {
        // Any code other than stagDefineFont is handled as DefineFont2.
        if (code == TagValues.stagDefineFont)
            h.defineFont(this);
        else
            h.defineFont2(this);
    }
}
