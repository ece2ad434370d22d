/*
 * Merges an XML Schema hub file with the schemas it includes into one output file. combine reads
 * the hub, takes out every xs:include element, and parses each included file relative to the hub's
 * directory. addContent then moves the children of each included root element into the hub's root,
 * and combine writes the hub document out. main wraps combine and turns its 0 or 1 result into the
 * process exit code.
 */
package flex.tools;

import flex.util.DocumentUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SchemaCombiner {
    
    /**
     * Combines multiple individual schema files into one big file.
     */
    public static int combine(String hub, String outputMXML)
    {
        hub = hub.replace('\\', '/');
        // Directory part of the hub path, including the trailing slash: schemas/hub.xsd gives
        // schemas/. With no slash, lastIndexOf is -1 and the directory is empty, so includes
        // resolve against the working directory.
        String inputdir = hub.substring(0,hub.lastIndexOf("/")+1);
                
        outputMXML = outputMXML.replace('\\', '/');
        File mxml = new File(outputMXML);
        if (mxml.exists())
            mxml.delete();
        
        
        Document hubDoc = null;
        
        try {
            
            hubDoc = DocumentUtil.parseDocument(hub);
            Element hubEle = hubDoc.getDocumentElement();

            // Find the includes
            NodeList includes = hubEle.getElementsByTagNameNS(namespace, "include");
            // The includes list is live, so its elements are copied into an array before
            // removeChildren takes them out of the hub.
            Element[] includeElements = new Element[includes.getLength()];
            for (int i = 0; i < includeElements.length; i++)
                includeElements[i] = (Element) includes.item(i);
            DocumentUtil.removeChildren(hubEle, includes);
            
            for (int i = 0; i < includeElements.length; i++)
            {
                Element ele = includeElements[i];

                String file = ele.getAttribute("schemaLocation");
                if (file != null)
                {
                    Document doc = DocumentUtil.parseDocument(inputdir + file);
                    Element e = doc.getDocumentElement();
                    addContent(hubEle, e);
                }
            }
                
            System.out.println("writing file " + mxml);
            DocumentUtil.writeDocument(hubDoc, new FileWriter(mxml));
            
        } catch (Exception e) {
            // Any exception, including an unexpected node type reported by addContent, ends the
            // run with result 1.
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    private static void addContent(Element dest, Element source) throws IOException
    {
        
        // The children of the included schema's root move, in order, into the hub document.
        NodeList nl = source.getChildNodes();
        // getChildNodes is live: removing item 0 shifts the rest down, so the loop takes the first
        // child each time until none remain. Each child is deep-imported into the hub document
        // before being appended, because DOM nodes cannot be appended to a different document
        // directly.
        while (nl.getLength() > 0)
        {
            Node n = nl.item(0);
            if (n instanceof Element)
            {
                Element child = (Element) n;
                source.removeChild(child);
                dest.appendChild(dest.getOwnerDocument().importNode(child, true));
                
            } else if (n instanceof Comment) {
                Comment child = (Comment) n;
                source.removeChild(child);
                dest.appendChild(dest.getOwnerDocument().importNode(child, true));

            } else if (n instanceof Text) {
                Text child = (Text) n;
                source.removeChild(child);
                dest.appendChild(dest.getOwnerDocument().importNode(child, true));
                
            } else {
                // Any other node kind, such as a processing instruction, stops the merge, and the
                // children moved so far stay in the hub.
                throw new IOException("expecting content Element, Comment, " +
                        "or Text got " + n.getClass());
            }
        }
    }
    
    /**
     * XML Schema namespace used to find the include elements in the hub.
     */
    private static String namespace = "http://www.w3.org/2001/XMLSchema";

    public static void main(String [] args)
    {
        if (args.length != 2)
        {
            System.out.println("usage: tools.SchemaCombiner <hub_file> <output_file>");
            System.exit(1);
        }
        
        int ret = combine(args[0], args[1]);
        System.exit(ret);
    }
    
}
