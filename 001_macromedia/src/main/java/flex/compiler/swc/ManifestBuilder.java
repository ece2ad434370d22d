/*
 * Collects component id and class name pairs and writes them as a UTF-8 XML manifest of component
 * elements under a componentPackage root. The pairs are kept in a TreeMap, so adding an id again
 * replaces its class, and write emits the ids in natural string order whatever order they were
 * added in.
 */
package flex.compiler.swc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import macromedia.util.StringUtils;

/**
 * Writes a component manifest that ManifestLoader reads, components sorted by id.
 */
public class ManifestBuilder
{
    private Map components = new TreeMap();

    public void add(String id, String className)
    {
        components.put(id, className);
    }

    public void remove(String id)
    {
        components.remove(id);
    }

    public void write(File file) throws IOException
    {
        // The writer's encoding matches the declaration written first, and the finally block
        // closes the writer, and with it the file stream, even when a write fails.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try
        {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<componentPackage>\n");
            for (Iterator i = components.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry e = (Map.Entry) i.next();
                out.write("    <component id=\"" + StringUtils.entitizeHtml((String) e.getKey())
                          + "\" class=\"" + StringUtils.entitizeHtml((String) e.getValue()) + "\"/>\n");
            }
            out.write("</componentPackage>\n");
        }
        finally
        {
            out.close();
        }
    }
}
