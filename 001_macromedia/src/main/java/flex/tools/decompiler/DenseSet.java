package flex.tools.decompiler;

import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import macromedia.util.IntMap;

/**
 * A set of elements kept as a bit per number; intMap turns numbers back into
 * elements on iteration.
 */
public class DenseSet implements ISet
{
    /**
     * Bit n is set exactly when the element numbered n is in the set.
     */
    private BitSet bits = new BitSet();
    /**
     * Must map each number held here back to its element; take and the iterator return what it
     * gives.
     */
    private IntMap intMap;

    public DenseSet(IntMap map)
    {
        intMap = map;
    }

    public ISet add(Element e)
    {
        // Numbers must not be negative, because BitSet throws IndexOutOfBoundsException for them.
        // Two elements with one number count as one.
        bits.set(e.getNumber());
        return this;
    }

    public ISet remove(Element e)
    {
        bits.clear(e.getNumber());
        return this;
    }

    public int cardinality()
    {
        return bits.cardinality();
    }

    public boolean contains(Element e)
    {
        return bits.get(e.getNumber());
    }

    public ISet addAll(ISet s)
    {
        for (Iterator i = s.iterator(); i.hasNext(); )
            add((Element) i.next());
        return this;
    }

    public ISet removeAll(ISet s)
    {
        for (Iterator i = s.iterator(); i.hasNext(); )
            remove((Element) i.next());
        return this;
    }

    public boolean isEmpty()
    {
        return bits.isEmpty();
    }

    /**
     * Removes and returns the element of lowest number, or null when the set is empty.
     */
    public Node take()
    {
        // nextSetBit gives -1 when no bit is set.
        int n = bits.nextSetBit(0);
        if (n < 0)
            return null;
        bits.clear(n);
        return (Node) intMap.get(n);
    }

    /**
     * Iterates in ascending number order over the elements the set holds when the
     * iterator is made, whatever is removed meanwhile; remove removes the element
     * from this set.
     */
    public Iterator iterator()
    {
        // Iterating a copy lets the caller add, remove or take while looping, without skipping or
        // repeating elements.
        final BitSet snapshot = (BitSet) bits.clone();
        return new Iterator()
        {
            private int last = -1;
            private int next = snapshot.nextSetBit(0);

            public boolean hasNext()
            {
                return next >= 0;
            }

            public Object next()
            {
                if (next < 0)
                    throw new NoSuchElementException();
                last = next;
                next = snapshot.nextSetBit(next + 1);
                return intMap.get(last);
            }

            public void remove()
            {
                // Clears the live set, not the copy, so the walk goes on unchanged. Before the
                // first next, last is -1 and BitSet.clear throws IndexOutOfBoundsException.
                bits.clear(last);
            }
        };
    }
}
