/*
 * Encodes the shared test movie together with its debug file, decodes both and compares tags,
 * action codes and line records; encoding the decoded tags again must give the same bytes. A
 * DoAction whose body fails to decode must be reported through the handler's error method and
 * dropped, while later tags still arrive, and input that is not a SWF must raise IOException.
 */
package macromedia.swf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import macromedia.swf.actions.DefineFunction;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.tags.GenericTag;
import macromedia.swf.tags.ShowFrame;
import macromedia.swf.types.ActionList;
import macromedia.swf.types.Rect;
import macromedia.swf.types.TagList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwfRoundTripTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Encodes a movie with every tag kind the compiler writes and its SWD,
     * decodes both and gets the same tags, actions and line records back;
     * encoding the decoded tags gives the same files again.
     */
    @Test
    public void decodingInvertsEncoding() throws Exception
    {
        TagList tags = TestMovies.tags();
        // The movie is written as a.swf, and the test later reads a.swd from the same folder.
        File swf = TestMovies.write(tags, tmp.getRoot(), "a");
        TagList decoded = decode(swf, 1);
        assertEquals(tags.tags.size(), decoded.tags.size());
        for (int i = 0; i < tags.tags.size(); i++)
        {
            // Besides tag equality, the action lists of DoAction and DoInitAction tags are
            // compared through codes, which walks into function bodies and line records.
            Tag t = (Tag) tags.tags.get(i), d = (Tag) decoded.tags.get(i);
            assertEquals(t.toString(), t, d);
            if (t instanceof DoAction)
                assertEquals(codes(((DoAction) t).actionList), codes(((DoAction) d).actionList));
            if (t instanceof DoInitAction)
                assertEquals(codes(((DoInitAction) t).actionList), codes(((DoInitAction) d).actionList));
        }
        File again = TestMovies.write(decoded, tmp.getRoot(), "b");
        // Both the movie and the debug file must match byte for byte after the second encoding.
        assertArrayEquals(Files.readAllBytes(swf.toPath()), Files.readAllBytes(again.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "a.swd").toPath()),
                Files.readAllBytes(new File(tmp.getRoot(), "b.swd").toPath()));
    }

    /**
     * A tag that does not decode is reported and skipped; the tags after it
     * still come. Input that is not a SWF is refused.
     */
    @Test
    public void badTagsAreReported() throws Exception
    {
        Header h = new Header();
        h.version = 6;
        h.size = new Rect(100, 100);
        TagEncoder e = new TagEncoder();
        e.header(h);
        GenericTag jump = new GenericTag(TagValues.stagDoAction);
        // The body is set as raw bytes, so it goes into the movie as given; the decoder is
        // expected to reject it with a message naming offset 19 and branch target 29.
        jump.data = new byte[] {(byte) 0x99, 2, 0, 5, 0, 0};
        jump.visit(e);
        new ShowFrame().visit(e);
        e.finish();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        e.writeTo(b);
        final List errors = new ArrayList();
        // This handler collects error messages instead of failing, so decoding can go on past the
        // bad tag.
        TagList tags = new TagList()
        {
            public void error(String message)
            {
                errors.add(message);
            }
        };
        new TagDecoder(new ByteArrayInputStream(b.toByteArray())).parse(tags);
        assertEquals(1, errors.size());
        assertTrue((String) errors.get(0), ((String) errors.get(0)).startsWith("bad DoAction at 19: branch target 29"));
        // Only the ShowFrame is left, because the bad DoAction is not added to the list.
        assertEquals(1, tags.tags.size());
        assertTrue(tags.tags.get(0) instanceof ShowFrame);
        try
        {
            // These bytes do not start like a SWF, and the decoder is expected to throw
            // IOException rather than report through the handler.
            new TagDecoder(new ByteArrayInputStream("GIF89a...".getBytes())).parse(tags);
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    /**
     * Opens the debug file beside the movie by swapping its trailing "swf" for "swd" (a.swf
     * becomes a.swd). The header must say version 7, the given frame count and a width of 11000,
     * and any decode error fails the test at once.
     */
    static TagList decode(File swf, final int frames) throws Exception
    {
        TagList tags = new TagList()
        {
            public void header(Header h)
            {
                assertEquals(7, h.version);
                assertEquals(frames, h.framecount);
                assertEquals(11000, h.size.getWidth());
            }

            public void error(String message)
            {
                fail(message);
            }
        };
        String swd = swf.getPath().replaceAll("swf$", "swd");
        new TagDecoder(new FileInputStream(swf), new FileInputStream(swd)).parse(tags);
        return tags;
    }

    /**
     * The action codes, with function bodies and line records spelled out.
     */
    private static List codes(ActionList list)
    {
        List codes = new ArrayList();
        for (int i = 0; i < list.size(); i++)
        {
            Action a = list.getAction(i);
            codes.add(new Integer(a.code));
            // A line record adds its line number and module name after its code, and a function
            // adds a nested list for its body, so lists compare equal only if every level matches.
            if (a instanceof LineRecord)
                codes.add(((LineRecord) a).lineno + " " + ((LineRecord) a).module.name);
            if (a instanceof DefineFunction)
                codes.add(codes(((DefineFunction) a).actionList));
        }
        return codes;
    }
}
