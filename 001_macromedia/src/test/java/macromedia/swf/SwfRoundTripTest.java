package macromedia.swf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import macromedia.swf.actions.DefineFunction;
import macromedia.swf.debug.LineRecord;
import macromedia.swf.tags.DoAction;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.types.ActionList;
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
        File swf = TestMovies.write(tags, tmp.getRoot(), "a");
        TagList decoded = decode(swf, 1);
        assertEquals(tags.tags.size(), decoded.tags.size());
        for (int i = 0; i < tags.tags.size(); i++)
        {
            Tag t = (Tag) tags.tags.get(i), d = (Tag) decoded.tags.get(i);
            assertEquals(t.toString(), t, d);
            if (t instanceof DoAction)
                assertEquals(codes(((DoAction) t).actionList), codes(((DoAction) d).actionList));
            if (t instanceof DoInitAction)
                assertEquals(codes(((DoInitAction) t).actionList), codes(((DoInitAction) d).actionList));
        }
        File again = TestMovies.write(decoded, tmp.getRoot(), "b");
        assertArrayEquals(Files.readAllBytes(swf.toPath()), Files.readAllBytes(again.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "a.swd").toPath()),
                Files.readAllBytes(new File(tmp.getRoot(), "b.swd").toPath()));
    }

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
            if (a instanceof LineRecord)
                codes.add(((LineRecord) a).lineno + " " + ((LineRecord) a).module.name);
            if (a instanceof DefineFunction)
                codes.add(codes(((DefineFunction) a).actionList));
        }
        return codes;
    }
}
