/*
 * Renders the compile events gathered by the parent handler as an HTML fragment on the shared
 * writer `out`. `outputEvents` writes nothing when the event list is empty. Otherwise it writes a
 * header and summary, then passes each event in list order to `emitException` (for exception
 * events) or `emitError` (for all others). Escaping, path normalising, alignment and the summary
 * come from inherited helpers, and `stage`, `request`, `events` and `keepGeneratedAS` are
 * inherited state.
 */
package flex.compiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HtmlFragmentOutputHandler extends HtmlOutputHandler {

	public HtmlFragmentOutputHandler( Stage stage,
	                                  String mxmlFileName,
	                                  HttpServletRequest request,
									  HttpServletResponse response,
									  ServletContext context ) throws IOException
	{
        super( stage, mxmlFileName, request, response, context );
	}

	public HtmlFragmentOutputHandler( Stage stage,
	                                  String mxmlFileName,
									  HttpServletRequest request,
									  PrintWriter out,
									  ServletContext context ) throws IOException
	{
		super( stage, mxmlFileName, request, out, context );
	}


	protected void emitError( CompileEvent ce, PrintWriter out ) {
		String desc = ce.description;
		// The description is HTML-escaped and its leading spaces quoted before it is written.
		desc = quoteLeadingSpaces( entitize(desc) );

		String lineRef;
		if( ce.line == 0 ) lineRef = "";
		else lineRef = ":" + ce.line;

		out.println(ce.getEventTypeName(ce.eventType) + " <b>" + 
				    normalizePath(ce.path) + lineRef + "</b><br>");
		out.println(desc + "<br>");
		
		// The generated-code location is shown only when generated code is kept and the event
		// actually carries an `asPath`.
		if( keepGeneratedAS ){
			if( ce.asPath != null ){
				out.println("at <b>" + normalizePath(ce.asPath) +
							":" + ce.asLine + "</b><br>&nbsp;");
			}
		}
		out.println("<br>");

		if( ce.sourceSnippet != null ){
			out.print("<table>");
			// Each snippet row is labelled `startingLine + j`. For example, with `startingLine` 10
			// the third row is labelled 12 and is bolded when `ce.line` is 12. A null entry writes
			// no label or text but still closes a row.
			for( int j=0; j < ce.sourceSnippet.lines.length; j++ ){
				String srcLine = ce.sourceSnippet.lines[j];
				if( srcLine != null ) {
					out.print( "<tr><td align='right' valign='top'>" +
							   alignRight(ce.sourceSnippet.startingLine + j, 4)
							   + ":</td><td>" );
					// Escaping runs before tab expansion and space quoting.
					String formattedLine = quoteLeadingSpaces(expandTabs(entitize(srcLine)));
					if( ce.sourceSnippet.startingLine + j == ce.line ){
						out.print( "<b>" + formattedLine + "</b>" );
					} else {
						out.println( formattedLine );
					}
				}
				out.println( "</td></tr>" );
			}
			out.print( "</table></div>" );
		}
		out.println("<br>");
	}


	protected void emitException( Throwable throwable, PrintWriter out ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );

		String desc = throwable.toString();
		int pos;
		// Keeps only the class part of `toString`, so "java.io.IOException: disk full" becomes
		// "java.io.IOException"; a null message becomes empty.
		if( (pos = desc.indexOf(":")) > -1 )
			desc = desc.substring(0, pos);
		String msg = throwable.getMessage();
		if( msg == null ) msg = "";

		msg = quoteLeadingSpaces( entitize(msg) );
		
		out.println("Exception <b>" + desc + "</b>");
		out.println( msg + "<br>");

		if( stage.showStacktrace ){
			throwable.printStackTrace( pw );
			// Skips the first printed trace line, which repeats the `toString` text already shown
			// in the heading.
			pos = sw.toString().indexOf( '\n' );
			String stackTrace = "<pre>" + entitize( sw.toString().substring( pos + 1 ) ) + "</pre>";
			String tmp;

			// A ServletException with a root cause also shows the root cause and its trace.
			if( throwable instanceof ServletException ) {
				Throwable rootCause = ((ServletException)throwable).getRootCause();

				if( rootCause != null ) {
					// The buffer is flushed and cleared so that the root cause's trace is captured
					// on its own rather than appended after the outer trace.
					pw.flush();
					sw.getBuffer().setLength(0);

					desc = rootCause.toString();
					if( (pos = desc.indexOf(":")) > -1 )
						desc = desc.substring(0, pos);
					msg = rootCause.getMessage();
					if( msg == null ) msg = "";

					String header = "<br>&nbsp;<br>Root Cause Exception <b>" +
									desc + "</b><br>" +
									quoteLeadingSpaces( entitize(msg) ) +
									"<br>";
					rootCause.printStackTrace( pw );
					pos = sw.toString().indexOf( '\n' );
					tmp = "<pre>" + entitize( sw.toString().substring(pos+1) ) + "</pre>";
					stackTrace += header + tmp;
				}
			}
			out.println( stackTrace );
		}
		out.println("<br>");
	}


	/** Handle compile events. For each CompileEvent, it calls a
	 * method to emit the component parts to out.
	 */
	public void outputEvents(){

		if( events.size() > 0 )
		{
			out.println("Errors, warnings or exceptions were found when compiling " +
						  "<span class='reference'>" + request.getServletPath() + "</span>." );
			out.println("Visit the online Flex <a href=\"http://www.vendor.example/go/flex15_apps\">" +
						  "documentation</a> or " +
						  "<a href=\"http://www.vendor.example/go/flex15_reference\">" +
						  "API reference</a> for further information." );
			out.println( "<br>" );
			out.println( "&nbsp;" );
		    out.println( "<hr>" );
			out.println( "<br>" );

			out.println( summary() );

			out.println( "<br>&nbsp;<br>" );

			for( int i=0; i < events.size(); i++ ){
				CompileEvent ce = (CompileEvent)events.get(i);
				// Exception events are rendered from their stored `Throwable`; every other event
				// type uses the description, location and snippet layout.
				if( ce.eventType == CompileEvent.EVT_EXCEPTION ){
					emitException( ce.exception, out );
				}
                else {
					emitError( ce, out );
				}
			}
		}
	}

}
