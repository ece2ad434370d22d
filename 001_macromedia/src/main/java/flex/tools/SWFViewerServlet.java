/*
 * Serves a decoded view of a SWF file over HTTP and can also parse local SWF files from the
 * command line. doGet reads a file parameter and answers 404 for paths that isPrivatePath flags.
 * It resolves any other path as a servlet-context resource and streams it through a TagDecoder
 * into a SwfxPrinter that writes to the response as text/xml. main parses one file, or every .swf
 * file directly inside a directory, with the base TagHandler and reports the elapsed time.
 */
package flex.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import macromedia.swf.TagDecoder;
import macromedia.swf.TagHandler;

public class SWFViewerServlet extends HttpServlet
				   {

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String file = req.getParameter("file");
		if (file != null && isPrivatePath(file))
		{
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		res.setContentType("text/xml");
		PrintWriter out = res.getWriter();
		URL url = getServletContext().getResource(file);
		InputStream in = url.openStream();
		try
		{
			TagDecoder parser = new TagDecoder(in, url);
			parser.parse(new SwfxPrinter(out));
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Converts backslashes to forward slashes, normalizes the path, strips leading slashes and
	 * compares case-insensitively. For example, a/../WEB-INF/web.xml becomes WEB-INF/web.xml and
	 * is flagged, as is anything left starting with .. or META-INF. Paths that fail to parse are
	 * flagged too.
	 */
	private static boolean isPrivatePath(String path)
	{
		String p;
		try
		{
			p = new URI(null, null, path.replace('\\', '/'), null).normalize().getPath();
		}
		catch (URISyntaxException e)
		{
			return true;
		}
		if (p == null)
			return true;
		while (p.startsWith("/"))
			p = p.substring(1);
		String upper = p.toUpperCase(Locale.ENGLISH);
		return upper.equals("..") || upper.startsWith("../")
			|| upper.equals("WEB-INF") || upper.startsWith("WEB-INF/")
			|| upper.equals("META-INF") || upper.startsWith("META-INF/");
	}

    public static void main (String[] args) throws IOException
    {
        File f = new File(args[0]);
        File list[];

      	if (f.isDirectory())
      	    list = f.listFiles();
      	else
      	{
      	    list = new File[1];
      	    list[0] = f;
      	}

      	long start = System.currentTimeMillis();
      	for (int i = 0; i < list.length; i++)
      	{
      	    URL url = list[i].toURL();
            if (!url.toString().endsWith(".swf"))
                continue;

  	        System.out.println("Parsing " + url);

        	TagDecoder parser = new TagDecoder(url.openStream(), url);
        	parser.parse(new TagHandler());
      	}

      	System.out.println("Execution Time: " + (System.currentTimeMillis() - start) + "ms");
    }
}
