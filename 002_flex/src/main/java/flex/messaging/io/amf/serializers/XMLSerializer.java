/*
 * Sends a DOM Document as XML text: the document is turned into a string by a JAXP identity
 * Transformer, then written through writeStringAsXML. The public static INDENT and
 * OMIT_XML_DECLARATION values set the output properties and are read on every conversion.
 */
package flex.messaging.io.amf.serializers;

import flex.messaging.io.amf.ActionMessageOutput;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLSerializer extends CustomSerializer
{
    /**
     * Static and not final, so assigning a new value changes the output of later calls on every
     * instance.
     */
    public static String INDENT = "no";

    public static String OMIT_XML_DECLARATION = "yes";

    public void writeObject(ActionMessageOutput output, Object obj) throws IOException
    {
        Document xmlDoc = (Document)obj;
        // A null object writes nothing to the output; a non-Document object fails at the cast
        // above.
        if (xmlDoc != null)
        {
            try
            {
                String xml = documentToString(xmlDoc);
                output.writeStringAsXML(xml);
            }
            catch (TransformerException x)
            {
                // Wrapped so that callers only have to handle the IOException that writeObject
                // declares.
                throw new IOException("Error serializing Document as String: " + x.getMessageAndLocation());
            }
        }
    }
    
    public String documentToString(Document document) throws TransformerException
    {
        DOMSource domSource = new DOMSource(document);
        StringWriter writer = new StringWriter();
        StreamResult output = new StreamResult(writer);
        
        // A new factory and transformer are built on each call, so no transformer is shared
        // between calls.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, INDENT);
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, OMIT_XML_DECLARATION);
        transformer.transform(domSource, output);
        
        return writer.toString();
    }
}
