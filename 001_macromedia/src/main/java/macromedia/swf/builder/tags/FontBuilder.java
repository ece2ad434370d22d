/*
 * Builds a DefineFont2 tag from a java.awt Font for a sorted copy of the given characters. A
 * single glyph vector supplies each character's outline, moved to its own origin, with records and
 * bounds from DefineShapeBuilder, and its rounded advance. Line metrics give the ascent, descent
 * and leading, and the kerning table is always empty.
 */
package macromedia.swf.builder.tags;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Arrays;

import macromedia.swf.TagValues;
import macromedia.swf.tags.DefineFont;
import macromedia.swf.types.KerningRecord;
import macromedia.swf.types.Rect;

/**
 * Makes a DefineFont2 tag of a face: the outlines, advances and bounds of the glyphs of the given
 * characters, under the given font name. The face is taken at the size of the SWF em square
 * (1024), so its outline units are the font's twips.
 */
public class FontBuilder
{
    private final Font font;
    private final String name;
    private final char[] chars;

    public FontBuilder(Font font, String name, char[] chars)
    {
        this.font = font;
        this.name = name;
        // Sorting a copy keeps the code table ascending and leaves the caller's array untouched;
        // duplicate characters are kept, one glyph each.
        this.chars = chars.clone();
        Arrays.sort(this.chars);
    }

    public DefineFont build()
    {
        DefineFont tag = new DefineFont(TagValues.stagDefineFont2);
        tag.fontName = name;
        tag.bold = font.isBold();
        tag.italic = font.isItalic();
        tag.hasLayout = true;
        tag.wideCodes = true;

        // Identity transform, with anti-aliasing and fractional metrics on, so outlines and
        // advances are not snapped to whole pixels before the rounding done here.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // Metrics come from the whole character set at once, so ascent, descent and leading are
        // values for the font as a whole.
        LineMetrics metrics = font.getLineMetrics(chars, 0, chars.length, frc);
        tag.ascent = Math.round(metrics.getAscent());
        tag.descent = Math.round(metrics.getDescent());
        tag.leading = Math.round(metrics.getLeading());

        GlyphVector glyphs = font.createGlyphVector(frc, chars);
        // The sorted array itself becomes the code table, and entry i of each table below belongs
        // to chars[i].
        tag.codeTable = chars;
        tag.glyphShapeTable = new macromedia.swf.types.Shape[chars.length];
        tag.advanceTable = new short[chars.length];
        tag.boundsTable = new Rect[chars.length];
        tag.kerningTable = new KerningRecord[0];
        for (int i = 0; i < chars.length; i++)
        {
            Point2D position = glyphs.getGlyphPosition(i);
            // Shifts the glyph so its pen position sits at (0,0), making each shape relative to
            // its own origin rather than to where the vector laid it out.
            Shape outline = AffineTransform.getTranslateInstance(-position.getX(), -position.getY())
                .createTransformedShape(glyphs.getGlyphOutline(i));
            tag.glyphShapeTable[i] = new macromedia.swf.types.Shape();
            tag.glyphShapeTable[i].shapeRecords = DefineShapeBuilder.records(outline.getPathIterator(null));
            // Advances are rounded to whole units.
            tag.advanceTable[i] = (short) Math.round(glyphs.getGlyphMetrics(i).getAdvance());
            tag.boundsTable[i] = DefineShapeBuilder.bounds(outline.getBounds2D());
        }
        return tag;
    }
}
