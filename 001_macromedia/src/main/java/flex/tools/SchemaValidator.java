/*
 * Validates XML files against one schema with a Xerces SAX parser and reports the results on
 * standard output. The constructor turns on schema validation and binds one namespace to a schema
 * location. It also installs a content handler that ignores content and an error handler that
 * prints each problem and counts it in the validator's warnings, errors and fatalerrors fields.
 * parse runs one file and turns those counters into a result code, so resetErrors must be called
 * between files for each result to cover only that file, as main does.
 */
package flex.tools;

import java.io.IOException;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates XML files against a schema and reports warnings and errors.
 */
public class SchemaValidator {

    /**
     * Prints each reported problem and increments the matching counter on the validator it was
     * built with; returning without throwing lets the parser carry on after warnings and errors.
     */
    public static class SAXParserErrorHandler extends DefaultHandler
    {
        private final SchemaValidator validator;

        public SAXParserErrorHandler(SchemaValidator validator)
        {
            super();
            this.validator = validator;
        }

        public void warning(SAXParseException ex) throws SAXException
          {
            System.out.println("WARNING: "+ex.getMessage());
            validator.warnings++;
          }
        public void error(SAXParseException ex) throws SAXException
          {
            System.out.println("ERROR: " + ex.getMessage());
            validator.errors++;
          }
        public void fatalError(SAXParseException ex) throws SAXException
          {
            System.out.println("FATAL ERROR: " + ex.getMessage());
            validator.fatalerrors++;
          }
    }

    SAXParser parser;
    int warnings  = 0;
    int errors = 0;
    int fatalerrors = 0;

    public SchemaValidator()
    {
        // Defaults, which the namespace and schema system properties replace when set.
        String namespace = "http://www.macromedia.com/2003/mxml";
        String schemafile = "c:/dev/flash/experience/royale/classes/mxml2/mxml.xsd";

        if (System.getProperty("namespace") != null)
        {
            namespace = System.getProperty("namespace");
        }
        if (System.getProperty("schema") != null)
        {
            schemafile = System.getProperty("schema");
        }
        schemafile = schemafile.replace('\\', '/');
        // The external-schemaLocation property takes a namespace and a location separated by a
        // space, so this string forms a single pair.
        String mxmlschema = namespace + " " + schemafile;

        parser = new SAXParser();

        try {
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", mxmlschema);

        } catch (SAXNotRecognizedException e) {
            // A rejected feature or property is only printed; the parser is still configured and
            // used.
            e.printStackTrace();
        } catch (SAXNotSupportedException e) {
            e.printStackTrace();
        }
        parser.setContentHandler(new DefaultHandler());
        parser.setErrorHandler(new SAXParserErrorHandler(this));
    }

    public void resetErrors()
    {
        fatalerrors = errors = warnings = 0;
    }

    /**
     * Returns 0 when there are none or only warnings, 1 for errors, and 2 for fatal errors, where
     * fatal outranks error. An IO exception counts as a fatal error; a parse exception that was
     * not counted by the handler still returns 0.
     */
    public int parse(String fname)
    {
        int retval = 0;
        System.out.println("\nvalidating " + fname);
        try {
            parser.parse(fname);
        } catch (IOException e) {
            System.out.println("Error reading file " + fname);
            e.printStackTrace();
            fatalerrors++;
        } catch (SAXException e) {
            System.out.println("Error parsing file " + fname + " " + e.getMessage());
        }
        if (warnings + errors + fatalerrors == 0)
        {
            System.out.println("no warnings or errors found");
        } else {
            if (warnings > 0)
                System.out.println("" + warnings + " warning" + (warnings>1?"s":"") + " found");
            if (errors > 0)
            {
                System.out.println("" + errors + " error" + (errors>1?"s":"") + " found");
                retval = 1;
            }
            if (fatalerrors > 0)
            {
                System.out.println("" + fatalerrors + " fatal error" + (fatalerrors>1?"s":"") + " found");
                retval = 2;
            }
        }
        return retval;
    }

    public static void main(String [] args)
    {
        // The validator is built before the argument check, so parser setup runs even when only
        // the usage message is printed.
        SchemaValidator validator = new SchemaValidator();
        if (args.length == 0)
        {
            System.out.println("java [-Dnamespace http://namespace -Dschema schemafile] tools.SchemaValidator file1...");
            System.exit(1);
        }

        int retval = 0;
        for (int i=0; i<args.length; i++)
        {
            validator.resetErrors();
            // Results are ORed together, so the exit code is 0 when all files pass, and a run with
            // errors in one file and a fatal error in another exits with 3.
            retval |= validator.parse(args[i]);
        }

        System.exit(retval);
    }
}
