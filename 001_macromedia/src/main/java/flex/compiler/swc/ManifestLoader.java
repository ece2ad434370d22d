package flex.compiler.swc;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a component manifest: every <code>&lt;component id="X" class="a.b.X"/&gt;</code>
 * element, at any depth, maps a component id to its class name.
 */
public class ManifestLoader extends DefaultHandler
{
    /** component id to class name, in the order of the file */
    public Map map = new LinkedHashMap();

    private InputStream in;
    private String contextName;

    public ManifestLoader(InputStream in, String contextName)
    {
        this.in = in;
        this.contextName = contextName;
    }

    public void parse() throws IOException, SAXException, ParserConfigurationException
    {
        InputSource source = new InputSource(in);
        source.setSystemId(contextName);
        // The system id names the source in parser errors and is the base for any relative URIs in
        // the document.
        SAXParserFactory.newInstance().newSAXParser().parse(source, this);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // The raw qualified name is compared, so a prefixed "x:component" is not matched.
        if ("component".equals(qName))
        {
            String id = attributes.getValue("id");
            String className = attributes.getValue("class");
            // An element missing either attribute is skipped. A repeated id replaces the class
            // name but keeps its first position in the map.
            if (id != null && className != null)
                map.put(id, className);
        }
    }
}
