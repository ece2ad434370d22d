package flex.server.j2ee.proxy;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import flex.server.j2ee.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyServletTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static HttpServer backend;
    private static String target;
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception
    {
        // the backend answers with what it was sent
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange x) throws IOException
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = x.getRequestBody();
                for (int b; (b = in.read()) != -1;)
                    body.write(b);
                byte[] answer = (x.getRequestMethod() + " " + x.getRequestURI() + " " + body).getBytes("UTF-8");
                x.sendResponseHeaders(200, answer.length);
                x.getResponseBody().write(answer);
                x.close();
            }
        });
        backend.start();
        target = "http://127.0.0.1:" + backend.getAddress().getPort();
        app = new WebApp(tmp.getRoot(), new Object[] {"WEB-INF/flex/flex-config.xml",
            "<flex-config><http-service-proxy><whitelist>"
            + "<unnamed><url>" + target + "/open/*</url></unnamed>"
            + "<named><service name=\"echo\"><url>" + target + "/echo</url></service></named>"
            + "</whitelist></http-service-proxy></flex-config>"}).start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
        backend.stop(0);
    }

    @Test
    public void relaysToNamedServiceAndWhitelistedTarget() throws Exception
    {
        assertEquals("GET /echo?a=1 ", WebApp.text(app.get("/flashproxy/echo?transport=http-get&target=a%3D1")));
        assertEquals("POST /echo <hello/>", WebApp.text(app.request("/flashproxy/echo?transport=http", "<hello/>",
            new String[] {"Content-Type", "text/xml"})));
        assertEquals("GET /open/x?b=2 ", WebApp.text(app.get("/flashproxy?transport=http-get&target="
            + java.net.URLEncoder.encode(target + "/open/x?b=2", "UTF-8"))));
    }

    @Test
    public void refusesTargetOffTheWhitelist() throws Exception
    {
        assertEquals("%%Server%%java.lang.RuntimeException: You are not allowed to access the URL " + target
            + "/secret via this proxy. The URL is not in the proxy's whitelist.",
            WebApp.text(app.get("/flashproxy?transport=http-get&target=" + target + "/secret")));
        assertEquals("%%Server%%java.lang.RuntimeException: Bad service name : none",
            WebApp.text(app.get("/flashproxy/none?transport=http-get")));
    }
}
