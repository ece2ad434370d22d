package flex.messaging.io.tcchunk;

/**
 * A source of messages for a chunk stream: returns the next message, or null, and gives its
 * message stream id and timestamp.
 */
public interface TCMessageProcessor
{
    /**
     * streamId and timestamp are one-element arrays, filled only when a message is returned.
     */
    TCMessage getMessage(Object context, int priority, int[] streamId, long[] timestamp);
}
