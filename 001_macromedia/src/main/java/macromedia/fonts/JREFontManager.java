/*
 * Turns a family name or a TrueType location into an AWT Font sized to the em square. A File is
 * tried first, then a URL, then an installed family. Any failure is traced and comes back as null
 * rather than being thrown.
 */
package macromedia.fonts;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import macromedia.util.Trace;

/**
 * Faces from the Java runtime: TrueType files through <code>Font.createFont</code>, and the fonts
 * installed on the machine (or the logical fonts such as <code>SansSerif</code>) by family name.
 */
public class JREFontManager extends FontManager
{
    protected Font createFont(String family, Object location, int style)
    {
        try
        {
            Font font = null;
            // A location wins over the family: the family is checked only when the location is
            // neither a File nor a URL.
            if (location instanceof File)
            {
                font = Font.createFont(Font.TRUETYPE_FONT, (File) location);
            }
            else if (location instanceof URL)
            {
                InputStream in = ((URL) location).openStream();
                try
                {
                    font = Font.createFont(Font.TRUETYPE_FONT, in);
                }
                finally
                {
                    // The stream is closed even when createFont fails on it.
                    in.close();
                }
            }
            else if (family != null && isInstalled(family))
            {
                font = new Font(family, style, 1);
            }
            // Fonts read from files come back plain, so OR-ing keeps the requested style: BOLD (1)
            // on a PLAIN (0) face gives 1.
            return font == null ? null : font.deriveFont(style | font.getStyle(), EM_SQUARE);
        }
        catch (Exception e)
        {
            if (Trace.font) Trace.trace("Font " + family + " from " + location + " not created: " + e);
            return null;
        }
    }

    /**
     * Compares, ignoring case, against every family the local graphics environment reports, and
     * fetches that list again on each call.
     */
    private static boolean isInstalled(String family)
    {
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equalsIgnoreCase(family))
                return true;
        }
        return false;
    }
}
