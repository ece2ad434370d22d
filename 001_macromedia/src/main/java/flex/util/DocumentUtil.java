/*
 * Three static DOM helpers that share no state: parsing a file into a namespace-aware Document,
 * removing chosen nodes from one parent element, and writing a Document to a Writer as indented
 * XML.
 */
package flex.util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public class DocumentUtil
{
    /**
     * Parses an XML file, namespace aware.
     */
    public static Document parseDocument(String path) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI and getLocalName return null on the parsed
        // nodes.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new File(path));
    }

    /**
     * Removes each node of the list that is a child of <code>parent</code>.
     */
    public static void removeChildren(Element parent, NodeList children)
    {
        // A NodeList such as one from getElementsByTagName is live, so removing nodes while
        // indexing it would shift the later items; the nodes are copied into an array first.
        Node[] nodes = new Node[children.getLength()];
        for (int i = 0; i < nodes.length; i++)
        {
            nodes[i] = children.item(i);
        }
        for (int i = 0; i < nodes.length; i++)
        {
            // Nodes whose parent is another element, such as grandchildren, are left in place.
            if (nodes[i].getParentNode() == parent)
                parent.removeChild(nodes[i]);
        }
    }

    /**
     * Writes the document as indented XML and closes the writer.
     */
    public static void writeDocument(Document document, Writer out) throws IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
        catch (Exception e)
        {
            // Any transformer failure becomes an IOException that carries only the failure's text.
            throw new IOException(e.toString());
        }
        finally
        {
            out.close();
        }
    }
}
