/*
 * Encodes a one-frame SWF in memory and serves it from a web application under m/movie.swf. It
 * then fetches the movie through the swfviewer servlet and checks the XML it prints for the header
 * and background color. A path that climbs out into WEB-INF must get 404. A client address the
 * licence refuses, given through a forwarded header, must get 500 with no SWF in the body.
 */
package flex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.server.j2ee.WebApp;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import macromedia.swf.Header;
import macromedia.swf.TagEncoder;
import macromedia.swf.tags.SetBackgroundColor;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.Rect;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SWFViewerServletTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsSwfOfTheApplication() throws Exception
    {
        Header h = new Header();
        h.version = 6;
        h.rate = 24;
        h.size = new Rect(200, 100);
        TagEncoder e = new TagEncoder();
        // The header values, one background color and a single ShowFrame give the version 6, rate
        // 24, size 200x100, framecount 1 and color #336699 asserted below.
        e.header(h);
        e.setBackgroundColor(new SetBackgroundColor(0x336699));
        e.showFrame(new ShowFrame());
        e.finish();
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        e.writeTo(swf);

        WebApp app = new WebApp(tmp.getRoot(), new Object[] {"m/movie.swf", swf.toByteArray()}).start();
        try
        {
            String xml = WebApp.text(app.get("/swfviewer?file=/m/movie.swf"));
            assertTrue(xml, xml.indexOf("<swf version='6' framerate='24' size='200x100' framecount='1'") != -1);
            assertTrue(xml, xml.indexOf("<SetBackgroundColor color='#336699'/>") != -1);
            assertEquals(404, app.get("/swfviewer?file=/m/../WEB-INF/web.xml").getResponseCode());

            // a client the licence refuses (Developer edition: loopback only), here behind a proxy
            app.server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
                .addCustomizer(new ForwardedRequestCustomizer());
            HttpURLConnection c = app.request("/swfviewer?file=/m/movie.swf", null, new String[] {"X-Forwarded-For", "192.0.2.1"});
            assertEquals(500, c.getResponseCode());
            assertTrue(WebApp.text(c).indexOf("<swf") == -1);
        }
        finally
        {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            app.stop();
        }
    }
}
