/*
 * Renders the events gathered by the base handler as one HTML page, written to the servlet
 * response or to a given writer. outputEvents writes a summary paragraph, then each event in list
 * order, sending exceptions to emitException and everything else to emitError. All event text
 * passes through entitize, and file paths are rewritten by normalizePath against the web
 * application's root on disk. Snippet lines are tab-expanded before escaping, so tab stops are
 * counted on raw characters.
 */
package flex.compiler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.util.StringUtils;

/**
 * Writes the compile errors, warnings and exceptions of a request as an HTML
 * page. Paths inside the web application are shown as their web paths.
 */
public class HtmlOutputHandler extends BaseOutputHandler
{
    protected PrintWriter out;
    protected HttpServletRequest request;
    private String webRoot;

    public HtmlOutputHandler(Stage stage, String mxmlFileName, HttpServletRequest request,
                             HttpServletResponse response, ServletContext context) throws IOException
    {
        // Delegates to the writer constructor, so the page goes straight to the response's writer.
        this(stage, mxmlFileName, request, response.getWriter(), context);
    }

    public HtmlOutputHandler(Stage stage, String mxmlFileName, HttpServletRequest request,
                             PrintWriter out, ServletContext context) throws IOException
    {
        super(stage, mxmlFileName, request.getServletPath());
        this.out = out;
        this.request = request;
        // When getRealPath yields null, webRoot stays null and normalizePath leaves every path
        // unchanged.
        String root = context.getRealPath("/");
        webRoot = root == null ? null : new File(root).getCanonicalPath();
    }

    protected void outputEvents()
    {
        out.println("<html><head><title>Compile results of " + entitize(request.getServletPath())
                    + "</title></head><body>");
        out.println("<p>" + entitize(summary()) + "</p>");
        for (int i = 0; i < events.size(); i++)
        {
            CompileEvent ce = (CompileEvent) events.get(i);
            if (ce.eventType == CompileEvent.EVT_EXCEPTION)
                emitException(ce.exception, out);
            else
                emitError(ce, out);
        }
        out.println("</body></html>");
        out.flush();
    }

    protected void emitError(CompileEvent ce, PrintWriter out)
    {
        out.println("<p>" + ce.getEventTypeName(ce.eventType) + " <b>" + entitize(normalizePath(ce.path))
                    + (ce.line == 0 ? "" : ":" + ce.line) + "</b><br>");
        // Escaping comes first so that the "&nbsp;" entities added for leading spaces are not
        // escaped again.
        out.println(quoteLeadingSpaces(entitize(ce.description)) + "</p>");
        if (ce.sourceSnippet != null)
        {
            out.println("<pre>");
            for (int j = 0; j < ce.sourceSnippet.lines.length; j++)
            {
                // Null snippet lines are skipped, but j still advances, so each printed number
                // stays startingLine plus the array index.
                if (ce.sourceSnippet.lines[j] != null)
                    out.println(alignRight(ce.sourceSnippet.startingLine + j, 4) + ": "
                                + entitize(expandTabs(ce.sourceSnippet.lines[j])));
            }
            out.println("</pre>");
        }
    }

    protected void emitException(Throwable throwable, PrintWriter out)
    {
        out.println("<p>Exception <b>" + entitize(throwable.getClass().getName()) + "</b><br>");
        // String.valueOf turns a null message into the text "null".
        out.println(entitize(String.valueOf(throwable.getMessage())) + "</p>");
        // The stack trace is added only when the stage's showStacktrace flag is set.
        if (stage.showStacktrace)
        {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            out.println("<pre>" + entitize(sw.toString()) + "</pre>");
        }
    }

    protected String entitize(String s)
    {
        return StringUtils.entitizeHtml(s);
    }

    /**
     * Leading spaces become non-breaking spaces.
     */
    protected String quoteLeadingSpaces(String s)
    {
        if (s == null)
            return null;
        int i = 0;
        StringBuffer buf = new StringBuffer();
        // Only the leading run of spaces is replaced; "  x y" becomes "&nbsp;&nbsp;x y".
        for (; i < s.length() && s.charAt(i) == ' '; i++)
            buf.append("&nbsp;");
        return buf.append(s.substring(i)).toString();
    }

    /**
     * Tabs become spaces up to the next multiple of four columns.
     */
    protected String expandTabs(String s)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '\t')
            {
                do
                {
                    // The tab stop is measured on buf's length, which is the output column so far.
                    // So "ab\tc" becomes "ab  c", and a tab at column 4 adds four spaces.
                    buf.append(' ');
                }
                while (buf.length() % 4 != 0);
            }
            else
                buf.append(s.charAt(i));
        }
        return buf.toString();
    }

    /**
     * The web path of a file in the web application; other paths as they are.
     */
    protected String normalizePath(String path)
    {
        if (path == null)
            return defaultPath;
        // Requiring the separator after the root keeps a sibling such as "/srv/app2" from matching
        // "/srv/app". The kept leading separator becomes "/", so "/srv/app/a/b.mxml" yields
        // "/a/b.mxml".
        if (webRoot != null && path.startsWith(webRoot + File.separator))
            return path.substring(webRoot.length()).replace(File.separatorChar, '/');
        return path;
    }

    /**
     * The number, padded with non-breaking spaces on the left to the width.
     */
    protected String alignRight(int n, int width)
    {
        String s = String.valueOf(n);
        StringBuffer buf = new StringBuffer();
        // Numbers with at least width digits get no padding and are not cut; 7 with width 4
        // becomes three "&nbsp;" followed by "7".
        for (int i = s.length(); i < width; i++)
            buf.append("&nbsp;");
        return buf.append(s).toString();
    }
}
