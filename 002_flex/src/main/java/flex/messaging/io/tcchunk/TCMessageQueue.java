package flex.messaging.io.tcchunk;

import java.util.LinkedList;

/**
 * A queue of messages sent on their own chunk stream of a chunk output stream. Nothing is
 * taken from it while it is blocked or disabled.
 */
public class TCMessageQueue implements TCMessageProcessor
{
    private final LinkedList messages = new LinkedList();
    /**
     * Starts blocked and disabled: nothing goes out until setBlocked(false) and setEnabled(true).
     */
    private boolean blocked = true;
    private boolean enabled;

    public TCMessageQueue(TCChunkOutputStream out)
    {
        TChunkContext chunkContext = new TChunkContext();
        // The queue is both the context and the processor of its chunk stream.
        chunkContext.setCallbacks(this, this);
        out.register(chunkContext, 100, 1);
    }

    public synchronized void setBlocked(boolean value)
    {
        blocked = value;
    }

    public synchronized void setEnabled(boolean value)
    {
        enabled = value;
    }

    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    public synchronized void queueMessage(TCMessage message)
    {
        // Messages are accepted while blocked or disabled and wait in order.
        messages.add(message);
    }

    public synchronized int size()
    {
        return messages.size();
    }

    public synchronized TCMessage getMessage(Object context, int priority, int[] streamId, long[] timestamp)
    {
        if (blocked || !enabled || messages.isEmpty())
            return null;
        // First in, first out. The message's own stream id and time are handed on.
        TCMessage msg = (TCMessage)messages.removeFirst();
        streamId[0] = msg.getStreamID();
        timestamp[0] = msg.getMsgTime();
        return msg;
    }
}
