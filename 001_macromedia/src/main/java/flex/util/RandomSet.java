package flex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A set whose iterators visit the elements in a new random order each time, so code that wrongly
 * relies on an order shows it. Used in place of sorted sets when assertions are on.
 */
public class RandomSet extends HashSet
{
    /**
     * toString and the other AbstractCollection methods that iterate also see a random order.
     */
    public Iterator iterator()
    {
        return shuffled(this, super.iterator());
    }

    /**
     * Returns an iterator over the elements of <code>i</code> in random order, whose
     * <code>remove</code> removes from <code>c</code>.
     */
    static Iterator shuffled(final java.util.Collection c, Iterator i)
    {
        // Copied so the shuffle leaves c untouched; the iterator sees c as it was when made.
        final List list = new ArrayList();
        while (i.hasNext())
        {
            list.add(i.next());
        }
        // A different order on each call.
        Collections.shuffle(list);
        final Iterator li = list.iterator();
        return new Iterator()
        {
            private Object last;

            public boolean hasNext()
            {
                return li.hasNext();
            }

            public Object next()
            {
                // Kept so remove knows which element to drop from c.
                return last = li.next();
            }

            public void remove()
            {
                // Removing from the copy first makes a remove before next throw
                // IllegalStateException while c is still untouched. It also keeps li consistent.
                li.remove();
                c.remove(last);
            }
        };
    }
}
