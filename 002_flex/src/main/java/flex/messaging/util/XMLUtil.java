package flex.messaging.util;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers.
 */
public class XMLUtil
{
    /**
     * The document as XML text, with an XML declaration naming UTF-8 and no added indentation.
     */
    public static String documentToString(Document document) throws IOException
    {
        try
        {
            StringWriter writer = new StringWriter();
            // A default identity transformer; the declaration, encoding and lack of indentation
            // come from its defaults.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        }
        catch (TransformerException e)
        {
            // Only the message is carried over, not the TransformerException itself.
            throw new IOException(e.getMessage());
        }
    }
}
