package flex.messaging.endpoints.rtmp;

/**
 * Told when an RTMP connection closes.
 */
public interface RTMPConnectionCloseListener
{
    /**
     * Called after the connection's socket or channel has been closed, on the thread that closed
     * it.
     */
    void close(RTMPConnection connection);
}
