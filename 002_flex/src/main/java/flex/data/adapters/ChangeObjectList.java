package flex.data.adapters;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The changes handed to a sync method. While the sync method runs the list is locked: the
 * method can change the ChangeObjects but not the list.
 */
public class ChangeObjectList extends ArrayList
{
    static final long serialVersionUID = 7219387134613285931L;

    /**
     * False by default, so the list stays writable until the adapter locks it.
     */
    private boolean writeLock;

    public void setWriteLock(boolean writeLock)
    {
        this.writeLock = writeLock;
    }

    public boolean add(Object o)
    {
        // Each mutator checks the lock before touching the list, so a refused call leaves the list
        // as it was.
        checkLock();
        return super.add(o);
    }

    public void add(int index, Object o)
    {
        checkLock();
        super.add(index, o);
    }

    public boolean addAll(Collection c)
    {
        checkLock();
        return super.addAll(c);
    }

    public Object remove(int index)
    {
        checkLock();
        return super.remove(index);
    }

    public boolean remove(Object o)
    {
        checkLock();
        return super.remove(o);
    }

    public Object set(int index, Object o)
    {
        checkLock();
        return super.set(index, o);
    }

    public void clear()
    {
        checkLock();
        super.clear();
    }

    private void checkLock()
    {
        // The unchecked exception surfaces in the sync method that tried the change.
        if (writeLock)
            throw new UnsupportedOperationException("The list of changes can't be changed by the sync method.");
    }
}
