package macromedia.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.compiler.ConsoleOutputHandler;
import flex.util.PathResolver;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import macromedia.fonts.FontManager;
import macromedia.swf.tags.DefineFont;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.ElementSelector;

public class StyleSheetTest
{
    @org.junit.Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The last rule has an empty color value and an attr() value; cornerRadius is the first
     * property left in it, and asking for x's value as a string throws IllegalStateException.
     */
    private static final String CSS =
        ".big { fontSize: 12px; color: red; showEffect: Fade }\n"
        + "Button { fontFamily: \"My Font\", Arial; borderColor: #0f0; label: 'say \"hi\"' }\n"
        + "@font-face { src: local(SansSerif); font-family: Embedded; font-weight: bold; unicode-range: capitals }\n"
        + ".bad { color: ; cornerRadius: 4; x: attr(y) }\n";

    @Test
    public void readsSelectorsValuesAndFontFaceAndReportsBadDeclarationAtItsLine() throws Exception
    {
        File file = new File(tmp.getRoot(), "global.css");
        FileWriter w = new FileWriter(file);
        w.write(CSS);
        w.close();
        Properties settings = new Properties();
        // With at most 3 glyphs per face and the range A–Z, the embedded font holds only "ABC".
        settings.put("max-glyphs-per-face", "3");
        // The first class name does not exist, and the test expects creation to get past it and
        // use the JRE font manager.
        FontManager fonts = FontManager.create(new String[]{ "no.such.Manager", "macromedia.fonts.JREFontManager" }, settings);
        // Maps the range name used by unicode-range in the CSS to the code points U+0041–U+005A.
        fonts.setLanguageRange(Collections.singletonMap("capitals", "U+0041-U+005A"));

        final List errors = new ArrayList();
        ConsoleOutputHandler handler = new ConsoleOutputHandler()
        {
            public void error(int code, int line, String path, String description)
            {
                errors.add(path + ":" + line);
            }
        };
        StyleSheet inline = new StyleSheet();
        inline.parse("app.mxml", 10, new StringReader(CSS), handler, fonts);
        StyleSheet global = new StyleSheet();
        // "global.css" is resolved against the temporary root through the thread-local resolver;
        // the finally block restores the previous resolver so that later code on this thread sees
        // it again.
        PathResolver previous = PathResolver.setThreadLocalPathResolver(new PathResolver(tmp.getRoot().getPath()));
        try
        {
            global.parse("global.css", handler, fonts);
        }
        finally
        {
            PathResolver.setThreadLocalPathResolver(previous);
        }
        assertTrue(inline.errorsExist() && global.errorsExist());
        assertEquals("[app.mxml:14, " + file.getAbsolutePath() + ":4]", errors.toString());

        Iterator rules = inline.getCssRules().iterator();
        Rule big = (Rule) rules.next();
        ConditionalSelector c = (ConditionalSelector) ((StyleRule) big).getSelectorList().item(0);
        assertEquals("big", ((AttributeCondition) c.getCondition()).getValue());
        // 12px becomes 12, red becomes 0xFF0000 and the identifier Fade becomes a quoted string;
        // below, #0f0 expands to 0x00FF00 and a font list prints as a bracketed list.
        assertEquals("12 0xFF0000 \"Fade\"", values(big));
        assertEquals(11, big.getStyle().getPropertyValue("showEffect").getLineNumber());

        Rule button = (Rule) rules.next();
        assertEquals("Button", ((ElementSelector) ((StyleRule) button).getSelectorList().item(0)).getLocalName());
        assertEquals("[\"My Font\", \"Arial\"] 0x00FF00 \"say \\\"hi\\\"\"", values(button));
        assertEquals("My Font, Arial", button.getStyle().getPropertyValue("fontFamily").getIdentAsString());

        FontFaceRule face = (FontFaceRule) rules.next();
        assertEquals("Embedded", face.getFamily());
        DefineFont font = face.getBuilder().build();
        assertEquals("Embedded", font.fontName);
        assertTrue(font.bold);
        assertEquals("ABC", new String(font.codeTable));
        assertTrue(font.glyphShapeTable[0].shapeRecords.size() > 3 && font.advanceTable[0] > 0);

        Rule bad = (Rule) rules.next();
        assertEquals("cornerRadius", bad.getStyle().iterator().next());
        try
        {
            bad.getStyle().getPropertyValue("x").getValueAsString();
            assertTrue(false);
        }
        catch (IllegalStateException e)
        {
        }
        // A capitalised colour name is accepted and converted to its hex string.
        assertEquals("0x800080", Descriptor.convertColorName("Purple"));
    }

    /**
     * Joins the string form of each property value with single spaces, in the style's iteration
     * order.
     */
    private static String values(Rule rule)
    {
        StringBuffer s = new StringBuffer();
        for (Iterator i = rule.getStyle().iterator(); i.hasNext();)
            s.append(s.length() > 0 ? " " : "").append(rule.getStyle().getPropertyValue((String) i.next()).getValueAsString());
        return s.toString();
    }
}
