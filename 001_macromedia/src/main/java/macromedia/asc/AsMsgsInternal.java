/*
 * Loads error texts, field texts and known object names from an XML resource into static maps on
 * first use. Each public lookup first calls loadMessages. getErrorMessage maps an error id to its
 * text, and checkIdentifierForConflict reports an object name that an identifier matches only when
 * case is ignored.
 */
package macromedia.asc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import macromedia.util.Trace;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class AsMsgsInternal
{
	/**
	 * Set before parsing starts, so a load that fails part-way is not retried and the maps keep
	 * whatever was read up to that point.
	 */
	private static boolean loaded = false;
	private static final String m_errorFilePath = "actionscripterrors.xml";

	/**
	 * Static and shared by every caller, keyed by boxed integer id for errors and fields.
	 */
	static Map m_errorMessages = new HashMap();
	static Map m_fields = new HashMap();
	static Map m_objects = new HashMap();

	public static void loadMessages()
	{
		if ( loaded )
			return;
		loaded = true;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputStream in =
				new BufferedInputStream( AsMsgsInternal.class.getResourceAsStream( m_errorFilePath ) );
			Document document;
			try
			{
				document = builder.parse( in );
			}
			finally
			{
				// Closing in finally releases the stream whether or not parsing throws.
				in.close();
			}
			Element root = document.getDocumentElement();
			NodeList errorNodeList = root.getElementsByTagName( "error" );
			for ( int i = 0; i < errorNodeList.getLength(); ++i )
			{
				Node error = errorNodeList.item( i );
				NamedNodeMap attributes = error.getAttributes();

				// The id attribute is parsed as a decimal integer. A missing attribute or a
				// non-numeric id throws an unchecked exception that none of the catch clauses
				// below handles.
				m_errorMessages.put(
					new Integer( attributes.getNamedItem( "id" ).getNodeValue() ),
					attributes.getNamedItem( "text" ).getNodeValue() );
			}

			NodeList fieldNodeList = root.getElementsByTagName( "field" );
			for ( int i = 0; i < fieldNodeList.getLength(); ++i )
			{
				Node field = fieldNodeList.item( i );
				NamedNodeMap attributes = field.getAttributes();

				m_fields.put( new Integer( attributes.getNamedItem( "id" ).getNodeValue() ), attributes.getNamedItem( "text" ).getNodeValue() );
			}

			NodeList objectNodeList = root.getElementsByTagName( "object" );

			for ( int i = 0; i < objectNodeList.getLength(); ++i )
			{
				Node object = objectNodeList.item( i );
				NamedNodeMap attributes = object.getAttributes();

				String id = attributes.getNamedItem( "id" ).getNodeValue();
				// Keyed by the lower-cased id with the original spelling as value, so lookups can
				// ignore case and still return the exact name.
				m_objects.put( id.toLowerCase(), id );
			}

		}
		catch ( ParserConfigurationException ex1 )
		{
			// Checked failures are only printed, and only when Trace.error is on; callers still
			// get the fallback text from getErrorMessage.
			if ( Trace.error )
				ex1.printStackTrace();
		}
		catch ( DOMException ex2 )
		{
			if ( Trace.error )
				ex2.printStackTrace();
		}
		catch ( SAXException ex3 )
		{
			if ( Trace.error )
				ex3.printStackTrace();
		}
		catch ( IOException ex5 )
		{
			if ( Trace.error )
				ex5.printStackTrace();
		}
	}

	public static String getErrorMessage( int errorID )
	{
		loadMessages();

		String errorMessage = (String)m_errorMessages.get( new Integer( errorID ) );

		if ( errorMessage == null )
		{
			// An id absent from the file gives generated text instead of null, so id 42 without an
			// entry gives "Unknown error ID //#42".
			errorMessage = "Unknown error ID //#" + errorID;
		}

		return errorMessage;
	}

	public static String checkIdentifierForConflict( String identifier )
	{

		loadMessages();
		// Returns the known object name if the identifier differs from it only in case
		String value = (String)m_objects.get( identifier.toLowerCase() );
		// If an object "Abc" was loaded, "abc" gives "Abc", while "Abc" itself or a name with no
		// match gives null.
		if ( value == null || value.equals( identifier ) )
		{
			value = null;
		}
		return value;
	}

}
