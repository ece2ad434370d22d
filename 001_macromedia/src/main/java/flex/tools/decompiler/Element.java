package flex.tools.decompiler;

/**
 * A member of an ISet, known by its number.
 */
public interface Element
{
    /**
     * DenseSet uses this as a bit index, so it must be non-negative and distinct among the
     * elements of one set.
     */
    int getNumber();
}
