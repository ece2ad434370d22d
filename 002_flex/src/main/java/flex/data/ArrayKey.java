package flex.data;

import java.util.Arrays;

/**
 * An array (fill parameters) used as a map key: equal when the elements are equal.
 */
public class ArrayKey
{
    private final Object[] array;

    public ArrayKey(Object[] array)
    {
        // The array is kept, not copied, so changing its elements after it is used as a key breaks
        // map lookups.
        this.array = array;
    }

    public boolean equals(Object o)
    {
        // deepEquals compares nested arrays by content; deepHashCode keeps hashCode consistent
        // with it.
        return o instanceof ArrayKey && Arrays.deepEquals(array, ((ArrayKey)o).array);
    }

    public int hashCode()
    {
        return Arrays.deepHashCode(array);
    }

    public String toString()
    {
        return Arrays.asList(array).toString();
    }
}
