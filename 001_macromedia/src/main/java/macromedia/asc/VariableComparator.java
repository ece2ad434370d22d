package macromedia.asc;

import java.util.Comparator;

/**
 * Orders variable names: case-sensitively for players that treat names so
 * (version 7 and later), else ignoring case, so that "Foo" and "foo" are the
 * same variable.
 */
public class VariableComparator implements Comparator
{
    private boolean m_caseSensitive;

    public VariableComparator(boolean caseSensitive)
    {
        m_caseSensitive = caseSensitive;
    }

    public int compare(Object obj1, Object obj2)
    {
        String name1 = (String)obj1;
        String name2 = (String)obj2;
        // Any argument that is not a String throws ClassCastException. With case ignored, "Foo"
        // and "foo" compare as 0, so a sorted map keeps only one of them.
        return m_caseSensitive ? name1.compareTo(name2) : name1.compareToIgnoreCase(name2);
    }
}
