package flex.messaging.io.tcchunk;

/**
 * A node of a singly linked list of messages.
 */
public class TMsgList
{
    TCMessage fpMsg;
    TMsgList fpNext;

    public TMsgList(TCMessage msg)
    {
        fpMsg = msg;
    }

    /**
     * Clears both references, so the node no longer holds the message or the rest of the list.
     */
    public void Release()
    {
        fpMsg = null;
        fpNext = null;
    }
}
