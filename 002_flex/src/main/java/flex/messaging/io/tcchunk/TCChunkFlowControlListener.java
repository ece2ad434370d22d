package flex.messaging.io.tcchunk;

/**
 * Told of the handshake and flow control events that the chunk input stream reads
 * (6 version byte, 7 peer's handshake block with its read time, 8 echo of our block,
 * 1 acknowledgement to send, 2 acknowledgement received, 9 peer bandwidth, 10 window size).
 */
public interface TCChunkFlowControlListener
{
    /**
     * The context is the one given with the listener. What arg1 and arg2 hold depends on the
     * event.
     */
    void onAck(Object context, int event, Object arg1, Object arg2);
}
