/*
 * Runs a SAX parse of an MXML document with W3C XML Schema validation enabled, and reports each
 * parse problem to the MessageHandler as a warning instead of failing. parse first sets the schema
 * language and a schema source loaded from the classpath. It then passes this object as the
 * callback handler, so error, fatalError and warning all make the same warning call. The document
 * path from the constructor names the source whenever an exception carries no system id.
 */
package flex.compiler.parser;

import flex.compiler.MessageHandler;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.SAXParser;

import macromedia.util.Assert;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class defines custom handlers for doing MXML Schema validation.
 * Currently, it just converts all parsing errors to warnings.
 */
class SchemaHandler extends DefaultHandler
{
    private MessageHandler messageHandler;
    private String docPath;

    public SchemaHandler( String docPath, MessageHandler messageHandler )
    {
        this.docPath = docPath;
        this.messageHandler = messageHandler;
    }

    /* Treat recoverable errors as warnings. */

    public void error( SAXParseException ex )
        throws SAXException
    {
        // A null system id falls back to the document path so the warning still names a file.
        String systemId = ex.getSystemId();
        if( systemId == null )
        {
            systemId = docPath;
        }
        messageHandler.warning( 0, ex.getLineNumber(), systemId, ex.getMessage() );
    }

    /* Treat fatal parsing errors as warnings. */

    public void fatalError( SAXParseException ex )
        throws SAXException
    {
        // Reported like a recoverable error; nothing is rethrown here.
        String systemId = ex.getSystemId();
        if( systemId == null )
        {
            systemId = docPath;
        }
        messageHandler.warning( 0, ex.getLineNumber(), systemId, ex.getMessage() );
    }

    public void warning( SAXParseException ex )
        throws SAXException
    {
        String systemId = ex.getSystemId();
        if( systemId == null )
        {
            systemId = docPath;
        }
        messageHandler.warning( 0, ex.getLineNumber(), systemId, ex.getMessage() );
    }

    public void parse( SAXParser parser, InputSource inSource ) throws IOException
    {
        try
        {
            setSchemaProperties( parser );
            // Skipped when setSchemaProperties rethrows; an IOException from the parse still
            // reaches the caller.
            parser.parse( inSource, this );
        }
        catch( SAXException ex )
        {
            // parse problems have already been reported through the handler methods
        }
    }

    /**
     * Configure the parser to do schema validation.
     */
    private void setSchemaProperties( SAXParser parser ) throws SAXException
    {
        try
        {
            parser.setProperty( "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                                "http://www.w3.org/2001/XMLSchema" );

            // get the schema file from the classpath
            URL url = this.getClass().getResource( "/mxml2/mxml-hub.xsd" );
            Assert.testAssertion( url != null );

            parser.setProperty( "http://java.sun.com/xml/jaxp/properties/schemaSource",
                                new Object[]{ new InputSource( url.toExternalForm() ) } );
        }
        catch( Exception e )
        {
            // The subclass test must come first, since SAXNotRecognizedException extends
            // SAXException. An unsupported property gives one warning and the parse goes ahead
            // without validation, while any other SAXException is rethrown and makes parse skip
            // parsing.
            if( e instanceof SAXNotRecognizedException )
            {

                // just a warning
                messageHandler.warning( 0, 0, docPath, "Schema validation not supported." );
            }
            else if( e instanceof SAXException )
            {
                throw (SAXException)e;
            }
        }
    }
}
