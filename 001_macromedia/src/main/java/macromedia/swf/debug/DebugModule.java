package macromedia.swf.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * A script known to the debugger: its name and source text, and, once line
 * records for it are known, the byte offset where each line starts.
 */
public class DebugModule
{
    public int id;
    public int bitmap;
    public String name;
    public String text;
    /** the offset of each line, by line number from 1; 0 for a line with no code */
    public int[] offsets;
    /** line i of text runs from index[i-1] to index[i] */
    public int[] index;
    private Map lines = new HashMap();

    /**
     * Records that the code of a line of this module starts at offset.
     */
    public void addOffset(LineRecord lr, int offset)
    {
        // index and offsets are built from text on the first call, so text must be set by then.
        if (index == null)
        {
            // There is one line more than the number of newlines. For example, "a\nb" gives 2
            // lines and index {0, 2, 3}.
            int n = 1;
            for (int i = 0; i < text.length(); i++)
            {
                if (text.charAt(i) == '\n')
                    n++;
            }
            index = new int[n + 1];
            offsets = new int[n + 1];
            for (int i = 0, line = 1; i < text.length(); i++)
            {
                if (text.charAt(i) == '\n')
                    index[line++] = i + 1;
            }
            index[n] = text.length();
        }
        // Only the first offset of a line is kept. Line numbers outside 1 to n are left out of
        // offsets but still recorded in lines.
        if (lr.lineno > 0 && lr.lineno < offsets.length && offsets[lr.lineno] == 0)
            offsets[lr.lineno] = offset;
        // A second record at the same offset replaces the first one's line.
        lines.put(new Integer(offset), new Integer(lr.lineno));
    }

    /**
     * The line whose code holds the given offset: the line of the nearest
     * line record at or before it, or 0.
     */
    public int getLineNumber(int offset)
    {
        // best starts at -1 so that offset 0 can match. With no record at or before the offset,
        // the result is 0. This scans every record.
        int best = -1, line = 0;
        for (java.util.Iterator i = lines.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            int o = ((Integer) e.getKey()).intValue();
            if (o <= offset && o > best)
            {
                best = o;
                line = ((Integer) e.getValue()).intValue();
            }
        }
        return line;
    }
}
