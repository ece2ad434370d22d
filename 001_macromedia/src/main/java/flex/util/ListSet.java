package flex.util;

import java.util.ArrayList;

/**
 * A list that keeps the order in which elements were first added and holds each element once.
 */
public class ListSet extends ArrayList
{
    /**
     * Appends the element unless the list already holds it.
     */
    public boolean add(Object o)
    {
        // A duplicate gives false. contains is a linear scan, so n adds cost O(n²).
        return !contains(o) && super.add(o);
    }
}
