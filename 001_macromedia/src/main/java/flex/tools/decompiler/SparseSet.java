/*
 * Sparse set that stores elements by number in the inherited IntMap, read through a second IntMap
 * given at construction, normally a graph's block map. Membership and removal go only by number.
 * Iteration maps each stored number back through the view map, so it yields the view's element for
 * that number rather than the object that was added.
 */
package flex.tools.decompiler;

import java.util.Iterator;
import java.util.Map;

import macromedia.util.IntMap;

public class SparseSet extends IntMap implements ISet
{
    IntMap intMap;

    public SparseSet(IntMap map)
    {
        intMap = map;
    }

    public ISet add(Element b)
    {
        int n = b.getNumber();
        
        // An element with a number already present is ignored, so the first one added for that
        // number stays stored.
        if (!contains(n)) {
            put(n, b);
        }
        
        return this;
    }

    public ISet remove(Element b)
    {
        remove(b.getNumber());
        return this;
    }
    
    /**
     * Removes and returns the first element in iteration order, which comes from the view map, or
     * null when the set is empty; the for header serves only as an emptiness test.
     */
    public Node take()
    {
        for (Iterator i = iterator(); i.hasNext(); ) {
            Node n = (Node) iterator().next();
            remove(n);
            return n;
        }
        return null;
    }
    
    public boolean isEmpty()
    {
        return cardinality() == 0;
    }
    
    public int cardinality()
    {
        return size();
    }
    
    public boolean contains(Element l)
    {
        return contains(l.getNumber());
    }
    
    public ISet addAll(ISet s)
    {
        for (Iterator i = s.iterator(); i.hasNext(); ) {
            Node n = (Node) i.next();
            add(n);
        }

        return this;
    }
    
    public ISet removeAll(ISet s)
    {
        for (Iterator i = s.iterator(); i.hasNext(); ) {
            Node n = (Node) i.next();
            remove(n);
        }

        return this;
    }

    public Iterator iterator()
    {
        return new SparseSetIterator(this, super.iterator());
    }

    class SparseSetIterator implements Iterator
    {
        private SparseSet spSet;
        private Iterator internalIter;

        SparseSetIterator(SparseSet set, Iterator iter)
        {
            spSet = set;
            internalIter = iter;
        }

        public boolean hasNext()
        {
            return internalIter.hasNext();
        }

        /**
         * This returns the Element instance that the number maps
         * to in the view intMap.
         */
        public Object next()
        {
            Map.Entry e = (Map.Entry) internalIter.next();
            return spSet.intMap.get(((Integer)e.getKey()).intValue());
        }
        
        public void remove()
        {
            internalIter.remove();
        }
    }
}
