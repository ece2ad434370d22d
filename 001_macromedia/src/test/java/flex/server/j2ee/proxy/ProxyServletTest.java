/*
 * Exercises the flash proxy servlet of the web application against two echo backends on loopback
 * ports: one plain HTTP, and one HTTPS with a self-signed certificate generated for each run.
 * start builds both backends, writes a flex-config whose whitelists name them, adds an HTTPS
 * connector to the Jetty server and only then starts it. The tests send requests through WebApp
 * and compare the echoed text. The backends, the SSLContext and the application are static, shared
 * by every test, and stopped once after the last.
 */
package flex.server.j2ee.proxy;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import flex.server.j2ee.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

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
    private static HttpsServer secureBackend;
    /**
     * Base URL of the plain backend: scheme, host and port with no path, so tests append paths
     * such as /echo to it.
     */
    private static String target;
    private static String secureTarget;
    private static String secureUrl;
    /**
     * One SSLContext serves the HTTPS backend, the Jetty HTTPS connector and, in the lax-SSL test,
     * the client, because its key store and trust store hold the same self-signed key.
     */
    private static SSLContext ssl;
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception
    {
        // the backends, plain and HTTPS with a certificate of the test's own, answer with what they were sent
        HttpHandler echo = new HttpHandler()
        {
            public void handle(HttpExchange x) throws IOException
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = x.getRequestBody();
                // Reads the request body to its end, one byte at a time; a GET yields an empty
                // body.
                for (int b; (b = in.read()) != -1;)
                    body.write(b);
                // The echo is the method, the URI with its query, and the body, separated by
                // spaces. A GET therefore ends in a space, as in "GET /echo?a=1 ".
                byte[] answer = (x.getRequestMethod() + " " + x.getRequestURI() + " " + body).getBytes("UTF-8");
                // A positive length sends the answer with a fixed Content-Length, so the client
                // reads exactly these bytes.
                x.sendResponseHeaders(200, answer.length);
                x.getResponseBody().write(answer);
                x.close();
            }
        };
        // Port 0 lets the system pick a free port, and the real one is read back from getAddress
        // below.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", echo);
        backend.start();
        target = "http://127.0.0.1:" + backend.getAddress().getPort();
        File keys = new File(tmp.getRoot(), "keys.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
            "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "k", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the same store as the key managers, so anything using this
        // context accepts the self-signed certificate.
        tm.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        secureBackend = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureBackend.setHttpsConfigurator(new HttpsConfigurator(ssl));
        secureBackend.createContext("/", echo);
        secureBackend.start();
        secureTarget = "https://127.0.0.1:" + secureBackend.getAddress().getPort();

        app = new WebApp(tmp.getRoot(), new Object[] {"WEB-INF/flex/flex-config.xml",
            "<flex-config><http-service-proxy><whitelist>"
            + "<unnamed><url>" + target + "/open/*</url><url>" + secureTarget + "/open/*</url></unnamed>"
            + "<named><service name=\"echo\"><url>" + target + "/echo</url></service></named>"
            + "</whitelist><allow-lax-ssl>true</allow-lax-ssl></http-service-proxy>"
            + "<web-service-proxy><whitelist><named><service name=\"soap\"><endpoints><endpoint>" + target + "/soap</endpoint>"
            + "</endpoints><allow-unnamed-access>false</allow-unnamed-access></service></named></whitelist></web-service-proxy></flex-config>"});
        // the proxy reaches HTTPS targets only when asked over HTTPS itself
        SslContextFactory.Server factory = new SslContextFactory.Server();
        factory.setSslContext(ssl);
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        // The HTTPS connector is added before start; SecureRequestCustomizer marks requests
        // arriving on it as secure.
        ServerConnector connector = new ServerConnector(app.server, new SslConnectionFactory(factory, "http/1.1"),
            new HttpConnectionFactory(https));
        connector.setHost("127.0.0.1");
        app.server.addConnector(connector);
        app.start();
        // The connector's port is only known once the server has started, because no port was set
        // on it.
        secureUrl = "https://127.0.0.1:" + connector.getLocalPort() + "/app";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
        backend.stop(0);
        secureBackend.stop(0);
    }

    @Test
    public void relaysToNamedServiceAndWhitelistedTarget() throws Exception
    {
        // With transport http-get, the decoded target parameter a=1 becomes the query of the named
        // service's URL, giving /echo?a=1.
        assertEquals("GET /echo?a=1 ", WebApp.text(app.get("/flashproxy/echo?transport=http-get&target=a%3D1")));
        // With transport http, the POST body is relayed unchanged to the named service.
        assertEquals("POST /echo <hello/>", WebApp.text(app.request("/flashproxy/echo?transport=http", "<hello/>",
            new String[] {"Content-Type", "text/xml"})));
        assertEquals("GET /open/x?b=2 ", WebApp.text(app.get("/flashproxy?transport=http-get&target="
            + java.net.URLEncoder.encode(target + "/open/x?b=2", "UTF-8"))));
    }

    @Test
    public void relaysToWebServiceEndpointWithoutWsdl() throws Exception
    {
        // a named web service given by its endpoint alone, without a WSDL, and closed to unnamed access
        assertEquals("POST /soap <hello/>", WebApp.text(app.request("/flashproxy/soap?target="
            + java.net.URLEncoder.encode(target + "/soap", "UTF-8"), "<hello/>", new String[] {"Content-Type", "text/xml"})));
    }

    @Test
    public void refusesTargetOffTheWhitelist() throws Exception
    {
        // A refusal comes back as text beginning with %%Server%% and the exception message;
        // WebApp.text reads the error stream if the status is 400 or higher.
        assertEquals("%%Server%%java.lang.RuntimeException: You are not allowed to access the URL " + target
            + "/secret via this proxy. The URL is not in the proxy's whitelist.",
            WebApp.text(app.get("/flashproxy?transport=http-get&target=" + target + "/secret")));
        // No service called none is configured, so the name itself is rejected.
        assertEquals("%%Server%%java.lang.RuntimeException: Bad service name : none",
            WebApp.text(app.get("/flashproxy/none?transport=http-get")));
    }

    @Test
    public void relaysToHttpsTargetWithLaxSsl() throws Exception
    {
        // the target's certificate is trusted by no one but the test: the proxy's lax SSL lets it through
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try
        {
            // The path is a full https URL, so WebApp.request uses it as it is instead of
            // prefixing the plain URL.
            assertEquals("GET /open/s?c=3 ", WebApp.text(app.get(secureUrl + "/flashproxy?transport=http-get&target="
                + java.net.URLEncoder.encode(secureTarget + "/open/s?c=3", "UTF-8"))));
        }
        finally
        {
            // Restores the previous factory even if the assertion fails, so other tests in the JVM
            // keep the default trust.
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
        }
    }
}
