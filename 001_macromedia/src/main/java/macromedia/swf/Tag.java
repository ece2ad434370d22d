package macromedia.swf;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import macromedia.swf.tags.DefineTag;

/**
 * A SWF tag. Tags that stand for several tag codes dispatch on their code.
 * Two tags are equal when they are of the same class, have the same code
 * and name, and encode to the same bytes.
 */
public abstract class Tag
{
    public int code;

    protected Tag(int code)
    {
        this.code = code;
    }

    public abstract void visit(TagHandler h);

    /**
     * The character tags this tag needs defined before it.
     */
    public Iterator getReferences()
    {
        return Collections.EMPTY_LIST.iterator();
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        // Only tags of the same class and code can be equal.
        if (o == null || o.getClass() != getClass() || ((Tag) o).code != code)
            return false;
        if (this instanceof DefineTag)
        {
            String n1 = ((DefineTag) this).name, n2 = ((DefineTag) o).name;
            if (n1 == null ? n2 != null : !n1.equals(n2))
                return false;
        }
        // Encodes both tags on every call.
        return Arrays.equals(TagEncoder.toBytes(this), TagEncoder.toBytes((Tag) o));
    }

    /**
     * Uses the same bytes as equals, so equal tags always hash alike.
     */
    public int hashCode()
    {
        return Arrays.hashCode(TagEncoder.toBytes(this));
    }

    public String toString()
    {
        // Codes outside the name table print as "Tag" plus the number.
        return code >= 0 && code < TagValues.names.length ? TagValues.names[code] : "Tag" + code;
    }
}
