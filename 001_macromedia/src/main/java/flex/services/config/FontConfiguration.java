/*
 * Holds font settings: cache limits, the font manager class names and a map of language to
 * character range. The two limit setters take text, parse it as a short and, only when that
 * succeeds with a value of zero or more, update the field and copy the original text into the
 * shared Properties object, so getProperties reflects only accepted limits. getManagerClasses
 * fills in a one-entry default array on first use unless setManagerClasses has already supplied a
 * list. toString dumps the limits and language ranges for tracing.
 */
package flex.services.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import macromedia.util.Trace;

public class FontConfiguration
{
    private short maxFontsInCache = 20;
    private short maxGlyphsPerFace = 1000;
    private String[] classes;

    private final Properties properties;
    private final Map languageRanges;

    public FontConfiguration()
    {
        properties = new Properties();
        languageRanges = new HashMap();
    }

    public void addLanguageRange(String lang, String range)
    {
        // A null language or range is silently ignored; a language added twice keeps only its
        // latest range.
        if ((lang != null) && (range != null))
        {
            if (Trace.font) Trace.trace("Adding font language-range: " + lang + "=" + range);
            languageRanges.put(lang, range);
        }
    }

    public Map getLanguageRanges()
    {
        return languageRanges;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public String[ ] getManagerClasses()
    {
        // The default is assigned once and the same array is returned afterwards; a later
        // setManagerClasses call still replaces it.
        if (classes == null)
        {
            //
            //  this is the default setting.  it can be overridden via setManagerClasses
            //
            classes = new String[]{"macromedia.fonts.JREFontManager"};
        }
        return classes;
    }
    
    public short getMaxCachedFonts()
    {
    	return maxFontsInCache;
    }
    
    public short getMaxGlyphsPerFace()
    {
    	return maxGlyphsPerFace;
    }
    
    public void setMaxCachedFonts(String f)
    {
    	try
    	{
    		// Short.valueOf throws for non-numeric or out-of-range text such as "40000" (above
    		// 32767); the catch below swallows it and leaves the previous limit in place.
    		short max = Short.valueOf( f ).shortValue();
    		// Negative values like "-5" parse but are rejected, so the limit stays non-negative.
    		if (max >= 0)
    		{
    			maxFontsInCache = max;
    			properties.put("max-cached-fonts", f);
    			if (Trace.font) Trace.trace("Setting max cached fonts as: " + f);
    		}
    	}
    	catch ( Throwable t )
    	{
    		
    	}
    } 
    
    public void setMaxGlyphsPerFace(String g)
    {
    	try
    	{
    		short max = Short.valueOf( g ).shortValue();
    		if (max >= 0)
    		{
    			maxGlyphsPerFace = max;
    			properties.put("max-glyphs-per-face", g);
    			if (Trace.font) Trace.trace("Setting max glyphs per face as: " + g);
    		}
    	}
    	catch ( Throwable t )
    	{
    		
    	}
    }
    
    public void setManagerClasses(List fontManagers)
    {
        // A null list keeps the current classes; an empty list yields an empty array that
        // getManagerClasses returns as is, because it is not null.
        if (fontManagers != null)
        {
            String[] classes = new String[fontManagers.size()];
            // Every element must be a String, or toArray throws ArrayStoreException.
            classes = (String[])fontManagers.toArray(classes);
            this.classes = classes;
        }
    }

    public String toString()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("FontConfiguration:");
        pw.println("\tmaxFontsInCache = " + maxFontsInCache);
        pw.println("\tglyphsPerFace = " + maxGlyphsPerFace);

        pw.println("\tlanguageRanges:");
        // HashMap iteration order is unspecified, so the order of the listed ranges can vary.
        Iterator it = languageRanges.keySet().iterator();
        while (it.hasNext())
        {
            Object n = it.next();
            String r = languageRanges.get(n).toString();
            pw.println("\t\t" + n + " = " + r);
        }

        pw.println();
        return sw.toString();
    }
}
