package flex.server.j2ee;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import flex.tools.SwfxPrinter;
import flex.util.PathResolver;
import macromedia.swf.TagDecoder;
import macromedia.util.FileUtils;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application (a copy of src/main/webapp in a temporary folder) running in Jetty on a
 * loopback port (started by start()), and plain HTTP requests to it.
 */
public class WebApp
{
    public final File root;
    public String url;
    public final WebAppContext context;
    public final Server server;

    /** files: pairs of a path in the application and its content (String or byte[]) */
    public WebApp(File tmp, Object[] files) throws Exception
    {
        // The copy is taken from src/main/webapp relative to the working directory, so the tests
        // must run from the module's folder.
        root = new File(tmp, "webapp");
        Path from = Paths.get("src/main/webapp");
        try (Stream<Path> all = Files.walk(from))
        {
            for (Iterator<Path> i = all.iterator(); i.hasNext();)
            {
                Path p = i.next();
                // Files.walk gives the start folder first and each folder before its contents. The
                // start folder relativizes to an empty path, which resolves to root itself, so
                // root is created before any file is copied into it. The relative path goes
                // through toString so it resolves on root's own file system.
                Path to = root.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to);
            }
        }
        // The files are written after the copy, so an entry overwrites the shipped file of the
        // same path. An odd-length array fails on its last name.
        for (int i = 0; i < files.length; i += 2)
        {
            File f = new File(root, (String)files[i]);
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            // A String is stored as UTF-8; any other value must be a byte[] or the cast fails.
            out.write(files[i + 1] instanceof String ? ((String)files[i + 1]).getBytes("UTF-8") : (byte[])files[i + 1]);
            out.close();
        }
        // the copy's ActionScript class path points at the framework stand-ins as the shipped one does
        Path config = root.toPath().resolve("WEB-INF/flex/flex-config.xml");
        // This runs after the test's own files are written, so a replacement flex-config.xml is
        // rewritten too, but only where it holds that relative path.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace("../../../../stubs/src/main/resources",
            new File("../stubs/src/main/resources").getCanonicalPath()).getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which is known only once the server is started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // JSP pages: the annotation step runs Jasper's initializer
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        context = new WebAppContext(root.getPath(), "/app");
        // Classes on the test's class path are loaded from there before WEB-INF/lib.
        context.setParentLoaderPriority(true);
        context.setTempDirectory(new File(tmp, "work"));
        server.setHandler(context);
    }

    /** Starts the server; servlets of a test are added to the context before. */
    public WebApp start() throws Exception
    {
        // the servlets' start sets this thread's path resolver, as a request would
        PathResolver resolver = PathResolver.getThreadLocalPathResolver();
        server.start();
        // Restore the resolver that was set before start, so the test thread keeps its own.
        PathResolver.setThreadLocalPathResolver(resolver);
        // Connector 0 is the one made in the constructor; connectors a test adds come after it.
        url = "http://127.0.0.1:" + ((NetworkConnector)server.getConnectors()[0]).getLocalPort() + "/app";
        return this;
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    /** Sends a request (body null: GET) with headers given as name/value pairs. */
    public HttpURLConnection request(String path, String body, String[] headers) throws IOException
    {
        // An absolute URL, such as the HTTPS address of another connector, is used as given.
        HttpURLConnection c = (HttpURLConnection)new URL(path.startsWith("http") ? path : url + path).openConnection();
        // Redirects are returned as they are, so a test sees the 3xx status itself.
        c.setInstanceFollowRedirects(false);
        for (int i = 0; headers != null && i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null)
        {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // This sends the request and waits for the status line; the body is read later by bytes().
        c.getResponseCode();
        return c;
    }

    public HttpURLConnection get(String path) throws IOException
    {
        return request(path, null, null);
    }

    public static byte[] bytes(HttpURLConnection c) throws IOException
    {
        // A status of 400 or more has its body on the error stream; getInputStream would throw
        // instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // A response without an error body reads as zero bytes.
        return in == null ? new byte[0] : FileUtils.readBytes(in);
    }

    /** The SWF answered, decoded and printed as XML. */
    public static String swfx(HttpURLConnection c) throws IOException
    {
        StringWriter out = new StringWriter();
        PrintWriter w = new PrintWriter(out);
        new TagDecoder(new ByteArrayInputStream(bytes(c))).parse(new SwfxPrinter(w));
        w.flush();
        return out.toString();
    }

    public static String text(HttpURLConnection c) throws IOException
    {
        return new String(bytes(c), "UTF-8");
    }
}
