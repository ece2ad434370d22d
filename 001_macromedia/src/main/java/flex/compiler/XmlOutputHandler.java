/*
 * Serializes the collected compile events as an XML report on the given writer, one element per
 * event in list order, each named by its lowercased event type name. Paths come from the event or
 * from defaultPath and are made relative to webRoot. Every text value passes through xml().
 */
package flex.compiler;

import java.io.File;
import java.io.PrintWriter;

import macromedia.util.StringUtils;

/**
 * Writes the compile errors, warnings and exceptions as an XML document:
 * <code>&lt;compile file="..." errors="true|false"&gt;</code> holding one
 * element per event (<code>error</code>, <code>warning</code>, <code>info</code>
 * or <code>exception</code>) with its path relative to the web root, line
 * and text.
 */
public class XmlOutputHandler extends BaseOutputHandler
{
    private PrintWriter out;
    private String webRoot;

    public XmlOutputHandler(Stage stage, PrintWriter out, String mxmlPath, String webRoot)
    {
        // The MXML path serves both as the source file name and as the default path for events
        // that have none.
        super(stage, mxmlPath, mxmlPath);
        this.out = out;
        this.webRoot = webRoot;
    }

    protected void outputEvents()
    {
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // The errors attribute carries errorsExist(), printed as "true" or "false".
        out.println("<compile file=\"" + xml(relative(sourceFileName)) + "\" errors=\"" + errorsExist() + "\">");
        for (int i = 0; i < events.size(); i++)
        {
            CompileEvent ce = (CompileEvent) events.get(i);
            String name = ce.getEventTypeName(ce.eventType).toLowerCase();
            if (ce.eventType == CompileEvent.EVT_EXCEPTION)
            {
                out.println("  <" + name + " type=\"" + xml(ce.exception.getClass().getName()) + "\">"
                            + xml(String.valueOf(ce.exception.getMessage())) + "</" + name + ">");
            }
            else
            {
                out.println("  <" + name + " path=\"" + xml(relative(ce.path != null ? ce.path : defaultPath))
                            + "\" line=\"" + ce.line + "\">" + xml(ce.description) + "</" + name + ">");
            }
        }
        out.println("</compile>");
        out.flush();
    }

    private String relative(String path)
    {
        if (path != null && webRoot != null)
        {
            // The root is made absolute on each call, not canonical. A path under it keeps its
            // leading separator as "/", so root "/srv/app" and path "/srv/app/x/Main.mxml" give
            // "/x/Main.mxml".
            String root = new File(webRoot).getAbsolutePath();
            if (path.startsWith(root + File.separator))
                return path.substring(root.length()).replace(File.separatorChar, '/');
        }
        return path;
    }

    private static String xml(String s)
    {
        // Null becomes an empty string, so an event without a description gives an empty element.
        return s == null ? "" : StringUtils.entitizeHtml(s);
    }
}
