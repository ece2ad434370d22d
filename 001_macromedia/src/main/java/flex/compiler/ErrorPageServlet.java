/*
 * Renders a servlet error page as HTML from the standard javax.servlet.error request attributes.
 * doGet writes a head with styles and a show/hide script, then the escaped request URI. Next come
 * the error message, status code, exception type and servlet name, and finally the exception
 * through emitException. emitException prints the exception's class and message plus a hidden,
 * toggleable stack trace, and nests a root cause's trace for ServletException and JspException.
 * quoteLeadingSpaces keeps message indentation visible once rendered.
 */
package flex.compiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import macromedia.util.StringUtils;

/**
 * This file is responsible for generating HTML for any exception
 * that occurs within a GUI app's UI.
 *
 */
public class ErrorPageServlet extends HttpServlet 
{
	/**
	 * Each attribute is printed only when present on the request, so an attribute the container
	 * didn't set leaves no line.
	 */
	private void printoutErrorPageAttributes(HttpServletRequest request, 
											PrintWriter out)
	{
	    // as per the spec, there should be a 'javax.servlet.error.messasge'
	    // attribute as well
	    Object errorMessage = 
	        request.getAttribute("javax.servlet.error.message");
	    if (errorMessage != null)
	        out.println(StringUtils.entitizeHtml(errorMessage.toString()) + "<br>&nbsp;<br>");
	        
	    out.println("Technical Information:<br><ul>");
	             
	    // as per the spec, there should be a 'javax.servlet.error.status_code'
	    // attribute as well
	    Object statusCode = 
	        request.getAttribute("javax.servlet.error.status_code");
	    if (statusCode != null)
	        out.println("<span class='name'>HTTP Status Code: </span>" 
	            + statusCode + "<br>");
	            
	    // as per the spec, there should be a 'javax.servlet.error.exception_type'
	    // attribute as well
	    Object exceptionType = 
	        request.getAttribute("javax.servlet.error.exception_type");
	    if (exceptionType != null)
	        out.println("<span class='name'>Exception Type: </span>" 
	            + exceptionType + "<br>");
	            
	    // as per the spec, there may be a '(javax.servlet.error.servlet_name)'
	    // attribute as well
	    Object servletName = 
	        request.getAttribute("javax.servlet.error.servlet_name");
	    if (servletName != null)
	        out.println("<span class='name'>Servlet Name: </span>" 
	            + servletName + "<br>");
	    out.println("</ul>");
	}

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
		// Any one of the three marker parameters or headers makes the stored status code go to
		// sendError before the page is written.
		if (request.getParameter("flex-http-service") != null ||
			request.getHeader("flex-http-service") != null ||
	        request.getHeader("x-flash-version") != null)
		{
	        Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
	        response.sendError(statusCode.intValue());
	    }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();

	    // Both values may be absent, and a null exception skips the exception section at the end.
	    Throwable exception = 
	        (Throwable) request.getAttribute("javax.servlet.error.exception");
	    String requestURI = 
	        (String) request.getAttribute("javax.servlet.error.request_uri");
        
        out.println("<html>");
        out.println("<head>");
        out.println("<style>");
        out.println(" body, pre { font-family:Tahoma,Helvetica,sans-serif; font-size:10pt; }");
        out.println(" div.stacktrace{ font-size:10pt; padding-left:20; white-space:pre }");
        out.println(" div.indent { margin-left: 20;}");
        out.println(" span.reference { font-weight: bold }");
        out.println(" span.header {white-space:nowrap }");
        out.println(" span.title {font-size:12pt; color:blue}");
        out.println(" span.name {font-size:10pt; color:black}");
        out.println("</style>");
        
        // script to show/hide the stack trace
        out.println("    <script language=\"JavaScript\">");
        // showHide switches an element between display none and inline. It is wired to the "View
        // stack trace" link that emitException writes, whose target id is stackTrace_ followed by
        // the id passed in.
        out.println("    function showHide(targetName) {  ");
        
        out.println("        if( document.getElementById ) { // NS6+");
        out.println("            target = document.getElementById(targetName);");
        out.println("        } else if( document.all ) { // IE4+");
        out.println("            target = document.all[targetName];");
        out.println("        }");
   
        out.println("        if( target ) {");
        out.println("            if( target.style.display == \"none\" ) {");
        out.println("                target.style.display = \"inline\";");
        out.println("            } else {");
        out.println("                target.style.display = \"none\";");
        out.println("            }");
        out.println("        }");
        out.println("    }");
        out.println("    </script>");
        
        out.println("</head>");
        out.println("<body>");
        out.println("<span class='title'>Requested page cannot be displayed</span>");       
        out.println("<br>");
        out.println("&nbsp;");
        out.println("<br>");
        out.println("An unexpected error occurred that prevented "
            + "<span class='reference'>" 
            + StringUtils.entitizeHtml(requestURI) 
            + "</span> from being displayed.");
		out.println("<br>&nbsp;<hr><br>");

	    printoutErrorPageAttributes(request, out);

	    // now print out the exception
        if (exception != null)
        {
	    	out.println("<br>&nbsp;<br>");
	        // Passes id 1, so the toggle target is stackTrace_1; doGet emits only one exception
	        // block per page.
	        emitException(exception, out, 1, true);
	    }

        out.println("<hr>");
        out.println("</body>");
        out.println("</html>");
    }
    
    /**
	 * Output the exception to a HTML page.
	 */
	private void emitException(final Throwable throwable, 
	                           PrintWriter out, 
	                           int stackTraceID,
	                           boolean showStacktrace)
	{
	    Throwable e = throwable;
	    
	    // A ServletException with a root cause is replaced by that cause, so the headline names
	    // the underlying exception.
	    if (e instanceof ServletException)
	    {
	        Throwable rc = ((ServletException)e).getRootCause();
	        if (rc != null) 
	            e = rc;
	    }
	     
        StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);

	    String desc = e.toString();
	    int pos;
	    // Keeps only the text before the first colon of toString. For example,
	    // "java.io.IOException: disk full" gives "java.io.IOException", since the message is shown
	    // separately below.
	    if ((pos = desc.indexOf(":")) > -1)
	    {
	        desc = desc.substring(0, pos);
	    }
	    desc = StringUtils.entitizeHtml(desc);

	    String msg = e.getMessage();
	    if (msg == null)
	        msg = "";
	    // Escaping comes before quoteLeadingSpaces, so the &nbsp; entities it inserts are not
	    // escaped again.
	    msg = quoteLeadingSpaces(StringUtils.entitizeHtml(msg));

    	out.println("Exception <span class='reference'>" +  desc + "</span>");
	    out.println("<div class='indent'>" + msg);
	    
	    if (showStacktrace)
        {
            // Text up to the first newline of the printed trace is dropped, since it repeats the
            // description and message already shown.
            e.printStackTrace(pw);
            pos = sw.toString().indexOf('\n');
            String stackTrace = StringUtils.entitizeHtml(sw.toString().substring(pos + 1));

            // Because a ServletException's root cause already replaced e above, this branch adds a
            // nested trace only when the headline exception is itself a ServletException or
            // JspException that has a root cause.
            if ( (e instanceof ServletException) || (e instanceof JspException) )
            {
                Throwable rootCause = null;

                if (e instanceof ServletException)
                {
                    rootCause = ((ServletException)e).getRootCause();
                }
                if (e instanceof JspException)
                {
                    rootCause = ((JspException)e).getRootCause();
                }

                if (rootCause != null)
                {
                    pw.flush();
                    sw.flush();

                    desc = rootCause.toString();
                    if ((pos = desc.indexOf(":")) > -1)
                    {
                        desc = desc.substring(0, pos);
                    }
                    desc = StringUtils.entitizeHtml(desc);

                    msg = rootCause.getMessage();
                    if (msg == null)
                        msg = "";
	                String header = "<br>&nbsp;<br>Root Cause Exception " +
	                                        "<span class='reference'>" + desc + "</span>" +
	                              "<br><div class='indent'>" + 
		                            quoteLeadingSpaces(StringUtils.entitizeHtml(msg)) +
		                          "<br>";
	                // The root cause's trace is written into the same buffer after the first
	                // trace. Everything after the buffer's first newline is escaped and wrapped as
	                // the nested trace block.
	                rootCause.printStackTrace(pw);
	                pos = sw.toString().indexOf('\n');
	                String tmp = "<div class='stacktrace'>" +
	                                StringUtils.entitizeHtml(sw.toString().substring(pos+1)) +
	                             "</div></div>";
	                stackTrace += header + tmp;
	            }
	        }
	        // The link and the hidden cell share the id stackTrace_ plus stackTraceID. The cell
	        // starts with display:none until showHide toggles it.
	        out.print(" <a href=\"javascript:;\" onMouseOver=\"window.status='Click to expand';return true;\"");
    		out.print("onMouseOut=\"window.status='';return true;\" ");
    		out.print("onClick=\"showHide('stackTrace_" + stackTraceID +  "');return true;\">(View stack trace)</a>");
		    out.print("<table width=\"500\" cellpadding=\"0\" cellspacing=\"0\">");
	    	out.print("   <tr><td valign=\"top\">");
	    	out.print("    </td></tr>\n<td id=\"stackTrace_" + stackTraceID + "\" style=\"display:none\">");
	    	out.print("<div class='stacktrace'>");
	    	out.print(stackTrace);
	    	out.print("</div></td>");
	    	out.print(" </tr>");
    		out.print("</table>");
	    }
	     
	    // Closes the indent div opened with the message, whether or not a trace was shown.
	    out.println("</div><br>");
	}

    /**
     * Spaces are turned into &nbsp; only until the first other character on each line, so
     * indentation survives in HTML. Each newline becomes <br> and resets this. Null is returned
     * unchanged.
     */
    private String quoteLeadingSpaces(String s)
    {
        boolean leadingWhiteSpace = true;
        if (s != null)
        {
            StringBuffer stringbuffer = new StringBuffer(s.length());
            // For example, "  a b\n c" becomes "&nbsp;&nbsp;a b<br>&nbsp;c". Tabs and any other
            // characters count as ordinary text and end the leading run.
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                switch (c)
                {
                    case ' ':
                        if (leadingWhiteSpace)
                        {
                            stringbuffer.append("&nbsp;");
                        }
                        else
                        {
                            stringbuffer.append(c);
                        }
                        break;
                    case '\n':
                        leadingWhiteSpace = true;
                        stringbuffer.append("<br>");
                        break;
                    default:
                        stringbuffer.append(c);
                        leadingWhiteSpace = false;
                        break;
                }
            }

            s = stringbuffer.toString();
        }

        return s;
	}

}
