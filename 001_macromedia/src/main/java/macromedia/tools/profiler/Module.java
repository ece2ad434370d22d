/*
 * Splits a module's script text into Line objects at the given index boundaries, and indexes the
 * lines with a positive offset so getLine can find them.
 */
package macromedia.tools.profiler;

import java.util.HashMap;

public class Module
{
    public String name;
    public Line[] allLines;
    private HashMap debuggableLines;

    Module() {}

    public Module(String name, int offset[], String script, int scriptIndex[])
    {
        this.name = name;

        allLines = new Line[offset.length];

        debuggableLines = new HashMap();
        // Entry 0 has no text; entry i takes the script between scriptIndex[i-1] and
        // scriptIndex[i], so scriptIndex {0, 10, 25} gives lines of 10 and 15 characters.
        allLines[0] = new Line(null, offset[0]);
        for (int i = 1; i < allLines.length; i++) {
            String line = script.substring(scriptIndex[i - 1], scriptIndex[i]);
            allLines[i] = new Line(line, offset[i]);
            if (offset[i] > 0) {
                debuggableLines.put(new Integer(allLines[i].offset), allLines[i]);
            }
        }
    }

    public Line getLine(int offset)
    {
        // Offsets of zero or below, or offsets with no indexed line, return null.
        if (offset > 0) {
            return (Line)debuggableLines.get(new Integer(offset));
        } else return null;
    }
}
