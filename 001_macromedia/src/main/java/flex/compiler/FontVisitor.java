/*
 * Turns each font-face rule in the document that has a font builder into a synthetic font
 * definition. The built font tag is wrapped in a FontData, registered with the loader of the
 * document's type, and imported by that type under the font's name.
 */
package flex.compiler;

import flex.compiler.parser.MxmlDocument;
import flex.compiler.reflect.Definition;

import java.util.Iterator;
import java.util.Map;

import macromedia.css.FontFaceRule;
import macromedia.swf.builder.tags.FontBuilder;
import macromedia.swf.tags.DefineFont;

public class FontVisitor
{
    public void doFonts(MxmlDocument doc)
    {
        Iterator it = doc.getAllFontFaceRules().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();

            FontFaceRule fad = (FontFaceRule)e.getValue();
            FontBuilder binary = fad.getBuilder();
            // Rules without a builder produce no definition and are skipped.
            if (binary != null)
            {
                FontData fd = new FontData(this, binary.build());
                doc.getType().getLoader().define(fd);
                doc.getType().addImport(fd.getName());
            }
        }
    }

    static public class FontData extends Definition
    {
        private final FontVisitor fontVisitor;

        public FontData(FontVisitor fontVisitor, DefineFont tag)
        {
            super(tag.fontName, null);
            this.fontVisitor = fontVisitor;
            // The tag takes the font name as its own name, matching the definition name.
            tag.name = tag.fontName;
			setTag(tag);
			setImplicit(false);
			setSynthetic(true);
			setLocation("font "+tag.fontName+" (synthetic)");
        }
    }
}
