package macromedia.tools.profiler;

import java.util.ArrayList;

/**
 * This class implements a FIFO queue as an array list.
 */
class MethodQueue
{
    private ArrayList graphs;

    MethodQueue()
    {
        this.graphs = new ArrayList();
    }

    public synchronized void
    enqueue(Method g)
    {
        graphs.add(g);
    }

    public synchronized Method
    dequeue()
    {
        // Returns null on empty rather than throwing, so callers must check.
        return graphs.size() != 0 ? (Method)graphs.remove(0) : null;
    }

    public synchronized int
    size()
    {
        return graphs.size();
    }

} // class MethodQueue
