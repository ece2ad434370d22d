/*
 * Maps parser error messages to replacement text taken from the XMLParserErrors.xml resource. The
 * first translate call builds the static map by SAX-parsing that file with the nested Handler. The
 * Handler accepts one errors element holding error elements, each with exactly a msg and a subst
 * attribute, and stores msg to subst. translate returns the mapped text when the whole message is
 * a key, and the message unchanged otherwise. The map is created before parsing, so after a failed
 * load it stays partial or empty and is not loaded again.
 */
package flex.compiler.parser;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import macromedia.util.Trace;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParserError
{
    private static HashMap map = null;
    private static final String configFile = "XMLParserErrors.xml";
    static Class class$flex$compiler$parser$XMLParserError;

    private static void initMappings( String fileName )
    {
        try
        {
            map = new HashMap();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            SAXParser parser = factory.newSAXParser();
            // the mapping file is loaded from next to this class
            InputStream in =
                (class$flex$compiler$parser$XMLParserError == null ? ( class$flex$compiler$parser$XMLParserError = XMLParserError.class$( "flex.compiler.parser.XMLParserError" ) ) : class$flex$compiler$parser$XMLParserError).getResourceAsStream( configFile );
            // A missing resource leaves in null, so the parse throws and the catch below prints
            // the failure.
            parser.parse(in, new Handler());
        }
        catch (Exception e)
        {
            System.out.println ("XMLParserError mappings not loaded due to exception: " + e.getMessage());
            if (Trace.error) e.printStackTrace();
        }
    }

    public static String translate( String msg )
    {
        if (map == null)
            initMappings ( configFile );
        String s = (String) map.get(msg);
        if ( s != null)
            msg = s;
        return msg;
    }

    public static void main (String[] args)
    {
        System.out.println( "Test: content not allowed=" +
          translate("Content is not allowed in prolog."));
    }

    /**
     * Wraps Class.forName, turning ClassNotFoundException into NoClassDefFoundError so callers
     * handle no checked exception.
     */
    static Class class$( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    private static class Handler extends DefaultHandler
    {
        /**
         * Static, so shared by every Handler; parsingBody turns true at the errors element and is
         * never reset.
         */
        private static boolean parsingBody = false;
        private static Locator locator;

        public Handler()
        {
            super();
        }

        public void startElement(String uri, String localname, String qName, Attributes attributes)
          throws SAXException
        {
            int i;
            String msg = null;
            String subst = null;
            if (qName.equals("errors"))
            {
                if (parsingBody)
                    throw new SAXParseException ("Nested error elements are not allowed.", locator);
                parsingBody = true;
            }
            else if (qName.equals("error"))
            {
                if (!parsingBody)
                    throw new SAXParseException ("Error element must occur within errors element.", locator);
                // Any attribute other than msg and subst aborts loading.
                for (i = 0; i < attributes.getLength(); i++)
                    if (attributes.getQName(i).equals("msg"))
                    {
                        msg = attributes.getValue(i);
                    }
                    else if (attributes.getQName(i).equals("subst"))
                    {
                        subst = attributes.getValue(i);
                    }
                    else
                    {
                        throw new SAXParseException ("Unknown attribute: " + attributes.getQName(i), locator);
                    }
                // The text after the colon is the value of the attribute that was given, or null
                // if neither was.
                if (subst == null || msg == null)
                {
                    throw new SAXParseException ("Required attribute missing: " + (msg == null ? subst : msg), locator);
                }
                // A later error element with the same msg replaces the earlier mapping.
                map.put(msg, subst);
            }
            else
                throw new SAXParseException ("Line "+locator.getLineNumber()+", " + "Unknown element: " + qName, locator);
        }

        public void setDocumentLocator(Locator locator )
        {
            Handler.locator = locator;
        }

        /**
         * These three callbacks only print with the locator's line; exceptions thrown from
         * startElement bypass them and end the parse.
         */
        public void fatalError(SAXParseException e)
          throws SAXException
        {
            System.out.println ("Error: Line "+locator.getLineNumber()+", " + e.getMessage() );
        }

        public void error(SAXParseException e)
          throws SAXException
        {
            System.out.println ("Error: Line "+locator.getLineNumber()+", " + e.getMessage() );
        }

        public void warning(SAXParseException e)
          throws SAXException
        {
            System.out.println ("Warning: Line "+locator.getLineNumber()+", " + e.getMessage() );
        }
    }

}
