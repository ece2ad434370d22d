package flex.messaging.endpoints.rtmp;

/**
 * What a flow control event asks of the connection once it has been handled: a write, when
 * the output stream may go on.
 */
public class RTMPActionRequest
{
    /**
     * When false, performBy does nothing and the output keeps waiting.
     */
    public boolean shouldScheduleWrite;

    public void performBy(BaseRTMPConnection connection)
    {
        if (shouldScheduleWrite)
            connection.scheduleWrite();
    }
}
