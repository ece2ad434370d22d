/*
 * Checks the order in which a path resolver looks up a relative name: the folder set as local path
 * first, then the app folder, then the root it was built with, returning null when none of them
 * holds the file. Leading-slash, absolute and protocol-bearing locations are checked too, and so
 * is the reverse mapping onto a context path.
 */
package flex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathResolverTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates an empty file under the temporary root, making its parent folders first, so a nested
     * name such as "app/comp/a.as" works.
     */
    private File file(String path) throws Exception
    {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void resolvesAgainstIncludingFolderThenAppFolderThenWebRoot() throws Exception
    {
        File root = tmp.getRoot();
        File inRoot = file("a.as");
        File inApp = file("app/a.as");
        File inLocal = file("app/comp/a.as");
        File onlyInApp = file("app/b.as");
        File onlyInRoot = file("c.as");
        PathResolver r = new PathResolver(root.getPath());
        r.setAppPath(new File(root, "app").getPath());
        r.setLocalPath(new File(root, "app/comp").getPath());

        assertEquals(inLocal, r.resolveLocation("a.as"));
        assertEquals(onlyInApp, r.resolveLocation("b.as"));
        assertEquals(onlyInRoot, r.resolveLocation("c.as"));
        assertNull(r.resolveLocation("missing.as"));
        // a path from '/' is taken against the web root, an absolute one as it is
        assertEquals(inRoot, r.resolveLocation("/a.as"));
        assertEquals(inApp, r.resolveLocation(inApp.getAbsolutePath()));
        // without the including folder (class look-ups), the app folder and the root count
        assertEquals(onlyInApp, r.resolveFile("b.as", false));
        assertEquals(inApp, r.resolveFile("a.as", false));
        // With the app folder cleared, the look-up that skips the local folder falls through to
        // the root's copy of "a.as".
        r.setAppPath(null);
        assertEquals(inLocal, r.resolveFile("a.as", true));
        assertEquals(inRoot, r.resolveFile("a.as", false));
        // a location with a protocol is a URL
        assertTrue(r.resolveLocation("http://127.0.0.1/x.swf") instanceof URL);
        // The context path and the relative path come back joined by a slash.
        assertEquals("/ctx/app/b.as", r.reverseResolve("/ctx", "app/b.as"));
    }
}
