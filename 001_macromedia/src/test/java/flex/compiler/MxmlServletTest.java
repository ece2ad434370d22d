/*
 * Starts one web application in a temporary folder before the tests and stops it after them, with
 * pages, a hand-built SWF and a SWC written into its root. Each test requests URLs through the
 * shared app, reads the responses with WebApp.text or WebApp.swfx (a text printout of a SWF), and
 * searches that text. All tests share the app, its files and its SWF cache, so a page changed by
 * one test stays changed for the others; the checks on Hello look only at its export name, which
 * the change leaves intact.
 */
package flex.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import flex.server.j2ee.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import macromedia.swf.Header;
import macromedia.swf.TagEncoder;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.Rect;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pages compiled on request, SWFs served and cached, and the MXML tag of JSP pages, in the web
 * application with production mode and detection off.
 */
public class MxmlServletTest
{
    /**
     * As a class rule the folder is created before start() and deleted after stop(), so the app's
     * root outlives every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static WebApp app;
    /**
     * Kept as a constant because recompilesOnRequest rewrites Hello.mxml from it.
     */
    private static final String HELLO = "<?xml version=\"1.0\"?>\n<MovieClip xmlns=\"*\" usePreloader=\"false\"/>\n";

    @BeforeClass
    public static void start() throws Exception
    {
        // Builds a minimal SWF by hand: a header with version 7, rate 12 and size 400 by 200, then
        // one ShowFrame; the printout later reports the size as size='400x200', which
        // servesPrecompiledSwfsAndSwcExtracts checks.
        Header h = new Header();
        h.version = 7;
        h.rate = 12;
        h.size = new Rect(400, 200);
        TagEncoder e = new TagEncoder();
        e.header(h);
        e.showFrame(new ShowFrame());
        e.finish();
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        e.writeTo(swf);
        // Wraps the same SWF as the library.swf entry of a zip, which serves as the SWC that is
        // later fetched as /m/lib.swc.swf.
        ByteArrayOutputStream swc = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(swc);
        zip.putNextEntry(new ZipEntry("library.swf"));
        zip.write(swf.toByteArray());
        // Closing the zip writes its central directory; taking swc.toByteArray() before this would
        // give an unreadable archive.
        zip.close();

        // WebApp takes the root and then pairs of a path below it and that file's content, either
        // a String or a byte[]. The config turns production mode and the player check off, points
        // the ActionScript class path at the stubs folder, and turns on processing of debug query
        // parameters such as the ?errors and ?recompile=true used below. tag.jsp holds one inline
        // mxml tag and one with source=.
        app = new WebApp(tmp.getRoot(), new Object[] {
            "WEB-INF/flex/flex-config.xml", "<flex-config><production-mode>false</production-mode><compiler><actionscript-classpath>"
                + "<path-element>../../../../stubs/src/main/resources</path-element></actionscript-classpath><namespaces>"
                + "<namespace uri=\"http://www.macromedia.com/2003/mxml\"><manifest>/WEB-INF/flex/mxml-manifest.xml</manifest>"
                + "</namespace></namespaces></compiler>"
                + "<debugging><process-debug-query-params>true</process-debug-query-params></debugging>"
                + "<flash-player><enable>false</enable></flash-player></flex-config>",
            "Hello.mxml", HELLO,
            "App.mxml", "<?xml version=\"1.0\"?>\n<mx:Application xmlns:mx=\"http://www.macromedia.com/2003/mxml\">\n"
                + "  <mx:Button id=\"b\" label=\"Go\"/>\n</mx:Application>\n",
            "Bad.mxml", "<?xml version=\"1.0\"?>\n<MovieClip xmlns=\"*\" usePreloader=\"false\">\n  <Bogus/>\n</MovieClip>\n",
            "m/movie.swf", swf.toByteArray(),
            "m/lib.swc", swc.toByteArray(),
            "t/tag.jsp", "<%@ taglib uri=\"FlexTagLib\" prefix=\"mm\" %>\n"
                + "<mm:mxml width=\"300\" height=\"50%\"><MovieClip xmlns=\"*\" usePreloader=\"false\"/></mm:mxml>\n"
                + "<mm:mxml source=\"../Hello.mxml\"/>\n"}).start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    @Test
    public void compilesPageIntoWrapperAndSwf() throws Exception
    {
        // The page URL answers with an HTML wrapper that refers to its SWF under the /app context
        // path, here /app/Hello.mxml.swf.
        HttpURLConnection c = app.get("/Hello.mxml");
        String html = WebApp.text(c);
        assertEquals(html, 200, c.getResponseCode());
        assertTrue(html, html.indexOf("/app/Hello.mxml.swf") != -1);
        // The compiled SWF exports the page's class as symbol 1, named after the file.
        String swf = WebApp.swfx(app.get("/Hello.mxml.swf"));
        assertTrue(swf, swf.indexOf("<Export idref='1' name='Hello'/>") != -1);
        // an application with a child component, from the framework stand-ins on the class path
        swf = WebApp.swfx(app.get("/App.mxml.swf"));
        assertTrue(swf, swf.indexOf("name='App'/>") != -1 && swf.indexOf("name='__Packages.mx.controls.Button'/>") != -1);

        // ?errors asks for the compile errors of a page that fails because Bogus is not a known
        // tag; they come back as XML that names the tag.
        c = app.get("/Bad.mxml?errors");
        String errors = WebApp.text(c);
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/xml"));
        assertTrue(errors, errors.indexOf("Bogus") != -1);

        // A missing page gives 404 both for its wrapper and for its SWF URL.
        assertEquals(404, app.get("/None.mxml").getResponseCode());
        assertEquals(404, app.get("/None.mxml.swf").getResponseCode());
    }

    @Test
    public void recompilesOnRequest() throws Exception
    {
        // Compiles Hello first so that a cached SWF exists; its printout is the baseline.
        String first = WebApp.swfx(app.get("/Hello.mxml.swf"));
        File page = new File(app.root, "Hello.mxml");
        // The date is saved so it can be put back after the rewrite, since the write itself moves
        // it.
        long modified = page.lastModified();
        FileOutputStream out = new FileOutputStream(page);
        // HELLO holds one 'Clip', so the result is <MovieClip width="300" xmlns="*" ...>, a page
        // whose SWF prints differently.
        out.write(HELLO.replace("Clip", "Clip width=\"300\"").getBytes("UTF-8"));
        out.close();
        // Restoring the old date hides the change from a date-based cache check.
        page.setLastModified(modified);
        // the page's date is unchanged, so the cached SWF is served until a recompile is asked for
        assertEquals(first, WebApp.swfx(app.get("/Hello.mxml.swf")));
        // recompile=true forces a new compile, so the new width shows up and the printout differs.
        assertFalse(first.equals(WebApp.swfx(app.get("/Hello.mxml.swf?recompile=true"))));
    }

    @Test
    public void servesPrecompiledSwfsAndSwcExtracts() throws Exception
    {
        // The precompiled SWF is served as is; its printout shows the header size written in
        // start().
        HttpURLConnection c = app.get("/m/movie.swf");
        assertTrue(WebApp.swfx(c).indexOf("size='400x200'") != -1);
        // Repeating the request with If-Modified-Since set to the served Last-Modified gets 304
        // Not Modified.
        assertEquals(304, app.request("/m/movie.swf", null, new String[] {"If-Modified-Since", c.getHeaderField("Last-Modified")})
            .getResponseCode());
        // Requesting lib.swc.swf serves the library.swf inside the SWC, which is the same movie.
        assertTrue(WebApp.swfx(app.get("/m/lib.swc.swf")).indexOf("size='400x200'") != -1);
    }

    @Test
    public void tagEmbedsInlineAndSourceMxml() throws Exception
    {
        String page = WebApp.text(app.get("/t/tag.jsp"));
        // Group 1 is the width, group 2 the height and group 3 the src URL of an embed tag with
        // empty flashvars; each find() moves on to the next tag in the page.
        Matcher m = Pattern.compile("<embed [^>]*width='(\\S+)' height='(\\S+)'\\s+flashvars=''\\s+src='([^']+)'").matcher(page);
        // inline MXML: a SWF named after the source's key, beside the page; the tag's size
        assertTrue(page, m.find());
        // The inline tag's SWF is named by digits, such as /app/t/12.mxml.swf, and keeps the tag's
        // width 300 and height 50%.
        assertTrue(page, m.group(3).matches("/app/t/\\d+\\.mxml\\.swf") && m.group(1).equals("300") && m.group(2).equals("50%"));
        // and the SWF it points at is compiled from the page's MXML and served
        String swf = WebApp.swfx(app.get(m.group(3).substring("/app".length())));
        // (?s) lets . span the printout's newlines, so matches() can test the whole text; the
        // class is named jsp followed by digits.
        assertTrue(swf, swf.matches("(?s).*<Export idref='1' name='jsp\\d+'/>.*"));
        // source=: the page's own SWF URL, served by the compiler
        assertTrue(page, m.find());
        // The source= URL is the relative path joined to the page's folder, with the '..' left in
        // place.
        assertEquals("/app/t/../Hello.mxml.swf", m.group(3));
        // That URL resolves to Hello's own compiled SWF.
        assertTrue(WebApp.swfx(app.get("/Hello.mxml.swf")).indexOf("<Export idref='1' name='Hello'/>") != -1);
    }
}
