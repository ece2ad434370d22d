package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.RTMPEndpoint;

import javax.management.ObjectName;

/**
 * The management control of an RTMP endpoint: the bytes it read and wrote, and its server's
 * control.
 */
public class RTMPEndpointControl extends BaseControl
{
    private long bytesDeserialized;
    private long bytesSerialized;
    private ObjectName rtmpServer;

    public RTMPEndpointControl(RTMPEndpoint endpoint, BaseControl parent)
    {
        super(parent, "RTMPEndpoint", endpoint.getId());
    }

    /**
     * Synchronized because += on a long is not atomic when threads add at the same time.
     */
    public synchronized void addToBytesDeserialized(int count)
    {
        bytesDeserialized += count;
    }

    /**
     * Same lock as the read counter, so both totals stay consistent.
     */
    public synchronized void addToBytesSerialized(int count)
    {
        bytesSerialized += count;
    }

    public void setRTMPServer(ObjectName value)
    {
        rtmpServer = value;
    }
}
