/*
 * Starts the web application with the shipped configuration in a temporary folder holding only
 * a.as, then requests URLs from it. The tests check that the detection filter answers .mxml
 * requests until versionChecked=true is given, that the built-in files under /flex-internal are
 * served, and that ActionScript sources are refused.
 */
package flex.server.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web application with the shipped configuration (detection on), from a loopback client:
 * the detection filter, the built-in files and the forbidden sources.
 */
public class ServerTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception
    {
        // The root holds only a.as, so every other path tested is served by a filter, the compiler
        // or the built-in files.
        app = new WebApp(tmp.getRoot(), new Object[] {"a.as", "class A {}"}).start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    @Test
    public void detectionPageUnlessVersionChecked() throws Exception
    {
        // Without versionChecked the filter answers with 200 even though none.mxml does not exist.
        HttpURLConnection c = app.get("/none.mxml?x=1");
        String page = WebApp.text(c);
        assertEquals(200, c.getResponseCode());
        assertEquals("no-cache", c.getHeaderField("Cache-Control"));
        // The page points at the detection SWF with the original URL, the upgrade page and version
        // 7 as parameters; URL values are percent-encoded, so /app/none.mxml?x=1 becomes
        // %2Fapp%2Fnone.mxml%3Fx%3D1.
        assertTrue(page, page.indexOf("/app/flex-internal/detection-kit/flash_detection.swf?flashContentURL=%2Fapp%2Fnone.mxml%3Fx%3D1"
            + "&altContentURL=%2Fapp%2Fflex-internal%2Fdetection-kit%2Fupgrade_flash%2Fupgrade_flash.html&contentVersion=7") != -1);

        // the page the filter lets through is the compiler's: there is no such file
        assertEquals(404, app.get("/none.mxml?versionChecked=true").getResponseCode());
    }

    @Test
    public void builtInFiles() throws Exception
    {
        // The action parameter picks the built-in file: the history SWF, its script, and its HTML
        // page, which loads the SWF through the same URL form.
        assertTrue(WebApp.swfx(app.get("/flex-internal?action=history_swf")).indexOf("size='2000x1000' framecount='1'") != -1);
        assertTrue(WebApp.text(app.get("/flex-internal?action=history_js")).indexOf("function Vars(") != -1);
        String html = WebApp.text(app.get("/flex-internal?action=history_html"));
        assertTrue(html, html.indexOf("src=\"/app/flex-internal?action=history_swf\"") != -1);

        // the compiler hands the about page on to the built-in one
        html = WebApp.text(app.get("/aboutFlex.mxml?versionChecked=true"));
        // The about page's movie is the built-in aboutFlex.swf under /flex-internal/about.
        assertTrue(html, html.indexOf("<param name=\"movie\" value=\"/app/flex-internal/about/aboutFlex.swf\" />") != -1);
        assertTrue(WebApp.swfx(app.get("/flex-internal/about/aboutFlex.swf")).indexOf("size='12000x5520'") != -1);
        assertTrue(WebApp.swfx(app.get("/flex-internal/detection-kit/flash_detection.swf")).indexOf("size='1600x1600'") != -1);

        html = WebApp.text(app.get("/flex-internal/detection-kit/upgrade_flash/upgrade_flash.html"));
        String gif = "/app/flex-internal/detection-kit/upgrade_flash/images/get_flashplayer_88_31.gif";
        assertTrue(html, html.indexOf(gif) != -1);
        // substring(4) drops the /app context path, since get takes paths below it.
        HttpURLConnection c = app.get(gif.substring(4));
        assertEquals("image/gif", c.getContentType());
        // The first six bytes are the GIF89a signature, read as ASCII.
        assertEquals("GIF89a", new String(WebApp.bytes(c), 0, 6, "US-ASCII"));

        // An unknown file under /flex-internal gives 404.
        assertEquals(404, app.get("/flex-internal/none.swf").getResponseCode());
    }

    @Test
    public void actionScriptSourceIsForbidden() throws Exception
    {
        // a.as exists in the root, yet the request is refused with 403 rather than served.
        assertEquals(403, app.get("/a.as").getResponseCode());
    }
}
