/*
 * Runs the web application in Jetty with one extra servlet and checks, over real HTTP, the Axis
 * SOAP endpoint and the session servlet. The Gateway servlet passes its p request parameters to
 * the servlet registered as FlexSessionServlet through a request attribute, then prints the result
 * attribute that servlet leaves. The session test can therefore drive it as a client would. The
 * application starts once for the class, with Gateway mapped before start, and stops after the
 * last test.
 */
package flex.server.j2ee.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.server.j2ee.WebApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static WebApp app;

    /**
     * The gateway's part, shortest form: the request parameters p are the call's arguments; the
     * result is written as text.
     */
    public static class Gateway extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
        {
            // The parameters keep their order in the query, so p=set&p=color&p=blue gives the list
            // [set, color, blue].
            req.setAttribute("FLASH.PARAMS", Arrays.asList(req.getParameterValues("p")));
            // include runs the named servlet within this request, so it sees FLASH.PARAMS and its
            // FLASH.RESULT is readable on return.
            getServletContext().getNamedDispatcher("FlexSessionServlet").include(req, res);
            // Printing goes through String.valueOf semantics, so a Map result prints as
            // {color=blue}.
            res.getWriter().print(req.getAttribute("FLASH.RESULT"));
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        app = new WebApp(tmp.getRoot(), new Object[0]);
        // Servlets must be mapped before start; WebApp.start is what brings the context up.
        app.context.addServlet(Gateway.class, "/gateway");
        app.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    @Test
    public void axisAnswersSoapRequestFromFlexConfigWsdd() throws Exception
    {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><getVersion/></soapenv:Body></soapenv:Envelope>";
        // A SOAP request with an empty quoted SOAPAction header, as SOAP 1.1 over HTTP carries it.
        HttpURLConnection c = app.request("/services/Version", envelope,
            new String[] {"Content-Type", "text/xml; charset=utf-8", "SOAPAction", "\"\""});
        String answer = WebApp.text(c);
        // The body is passed as the message, so a failure shows what the server answered.
        assertEquals(answer, 200, c.getResponseCode());
        assertTrue(answer, answer.indexOf("<getVersionReturn") != -1 && answer.indexOf("Apache Axis version: 1.1") != -1);

        // only the services of flex-config.wsdd are deployed, not those of Axis's own configuration
        answer = WebApp.text(app.request("/services/AdminService", envelope,
            new String[] {"Content-Type", "text/xml; charset=utf-8", "SOAPAction", "\"\""}));
        // An undeployed service is answered with a fault naming the missing target, not with a
        // result.
        assertTrue(answer, answer.indexOf("could not find a target service") != -1);
    }

    @Test
    public void axisServesWsdlOfService() throws Exception
    {
        HttpURLConnection c = app.get("/services/Version?wsdl");
        String wsdl = WebApp.text(c);
        assertEquals(wsdl, 200, c.getResponseCode());
        // The address in the WSDL is built from the request's host and port, which is why it
        // equals app.url plus the service path.
        assertTrue(wsdl, wsdl.indexOf("<operation name=\"getVersion\">") != -1
            && wsdl.indexOf("<wsdlsoap:address location=\"" + app.url + "/services/Version\"/>") != -1);
    }

    @Test
    public void sessionSetsGetsAndRemovesValues() throws Exception
    {
        HttpURLConnection c = app.get("/gateway?p=set&p=color&p=blue");
        assertEquals(200, c.getResponseCode());
        // Only the name=value part before the first ';' of Set-Cookie is sent back, which keeps
        // later requests in the same session.
        String[] cookie = {"Cookie", c.getHeaderField("Set-Cookie").split(";")[0]};
        assertEquals("blue", WebApp.text(app.request("/gateway?p=get&p=color", null, cookie)));
        // get without a name returns every value in the session as a map.
        assertEquals("{color=blue}", WebApp.text(app.request("/gateway?p=get", null, cookie)));
        app.request("/gateway?p=remove&p=color", null, cookie);
        // After remove, the same session holds an empty map.
        assertEquals("{}", WebApp.text(app.request("/gateway?p=get", null, cookie)));

        // a call the servlet refuses fails the request, and the error page shows why
        c = app.request("/gateway?p=set&p=a&p=b&p=c", null, cookie);
        // The refusal surfaces as status 500, and WebApp.text then reads the error page from the
        // error stream.
        assertEquals(500, c.getResponseCode());
        assertTrue(WebApp.text(c).indexOf("Received too many arguments: . 5") != -1);
    }
}
