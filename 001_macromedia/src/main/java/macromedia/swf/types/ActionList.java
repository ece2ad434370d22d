package macromedia.swf.types;

import java.util.ArrayList;
import java.util.List;

import macromedia.swf.Action;
import macromedia.swf.ActionHandler;

/**
 * A list of actions, with the byte offset each decoded action had when the
 * decoder kept offsets.
 */
public class ActionList
{
    private List actions = new ArrayList();
    /**
     * Parallel to actions: offsets[i] belongs to action i, and slots from size() on are unused.
     */
    private int[] offsets = new int[8];

    public int size()
    {
        return actions.size();
    }

    public Action getAction(int i)
    {
        return (Action) actions.get(i);
    }

    /**
     * The byte offset of action i, or -1 when it was not decoded with offsets.
     */
    public int getOffset(int i)
    {
        return offsets[i];
    }

    public void append(Action a)
    {
        append(a, -1);
    }

    /**
     * Appends an action decoded at the given offset.
     */
    public void append(Action a, int offset)
    {
        // Full when every slot is used; doubling gives 8, 16, 32, so the ninth append grows it to
        // 16.
        if (actions.size() == offsets.length)
        {
            int[] o = new int[offsets.length * 2];
            System.arraycopy(offsets, 0, o, 0, offsets.length);
            offsets = o;
        }
        // Written before the add, while size() is still the new action's index.
        offsets[actions.size()] = offset;
        actions.add(a);
    }

    public void remove(int i)
    {
        actions.remove(i);
        // Shifts later offsets down one so they stay with their actions; actions is already one
        // shorter, e.g. removing 1 of 5 moves 3 entries.
        System.arraycopy(offsets, i + 1, offsets, i, actions.size() - i);
    }

    /**
     * Visits each action in turn, telling the handler its offset first.
     */
    public void visitAll(ActionHandler h)
    {
        for (int i = 0; i < actions.size(); i++)
        {
            Action a = getAction(i);
            h.setActionOffset(getOffset(i), a);
            a.visit(h);
        }
    }
}
