package macromedia.swf.tags;

import java.util.List;

import macromedia.swf.Tag;

/**
 * A tag that defines a character.
 */
public abstract class DefineTag extends Tag
{
    /**
     * Shared by all definitions: each new one takes the next number, from 1 up.
     */
    private static int count;

    /** the export name, or null */
    public String name;
    private int id = ++count;

    protected DefineTag(int code)
    {
        super(code);
    }

    /**
     * A number that tells this object apart from other definitions.
     */
    public int getID()
    {
        return id;
    }

    /**
     * Adds ref to refs unless it is null or already there.
     */
    static void addRef(List refs, Object ref)
    {
        // Matches by identity, not equals. The scan is linear, so building a list costs time
        // quadratic in its size.
        for (int i = 0; i < refs.size(); i++)
        {
            if (refs.get(i) == ref)
                return;
        }
        // null is never added.
        if (ref != null)
            refs.add(ref);
    }

    public String toString()
    {
        return name != null ? super.toString() + " " + name : super.toString();
    }
}
