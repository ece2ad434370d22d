/*
 * Keeps a two-way map between DefineTag objects and numeric character ids, looking tags up by
 * identity and ids by value. An id is either given explicitly or handed out as the lowest free
 * number at or after nextId.
 */
package macromedia.swf;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import macromedia.swf.tags.DefineTag;

/**
 * Maps character tags to their ids and back.
 */
public class Dictionary
{
    private Map ids = new IdentityHashMap();
    private Map tags = new HashMap();
    private int nextId = 1;

    public boolean contains(DefineTag tag)
    {
        return ids.containsKey(tag);
    }

    /**
     * Gives the tag the next free id.
     */
    public int add(DefineTag tag)
    {
        Integer id = (Integer) ids.get(tag);
        if (id != null)
            return id.intValue();
        // nextId is not moved past the id just given; the next call skips it because it is now in
        // tags. With ids 1 and 2 taken, a new tag gets 3.
        while (tags.containsKey(new Integer(nextId)))
            nextId++;
        add(nextId, tag);
        return nextId;
    }

    public int getId(DefineTag tag)
    {
        Integer id = (Integer) ids.get(tag);
        if (id == null)
            throw new IllegalArgumentException("not in dictionary: " + tag);
        return id.intValue();
    }

    /**
     * @throws IllegalArgumentException when the id is taken by another tag
     */
    public void add(int id, DefineTag tag) throws IllegalArgumentException
    {
        Integer key = new Integer(id);
        Object old = tags.get(key);
        // Adding the same tag again under its own id is allowed and changes nothing.
        if (old != null && old != tag)
            throw new IllegalArgumentException("id " + id + " already defined by " + old);
        tags.put(key, tag);
        ids.put(tag, key);
    }

    public void addName(DefineTag tag, String name)
    {
        tag.name = name;
    }

    DefineTag getTag(int id)
    {
        // Null when no tag holds the id.
        return (DefineTag) tags.get(new Integer(id));
    }
}
