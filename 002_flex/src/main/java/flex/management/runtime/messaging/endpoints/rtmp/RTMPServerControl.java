package flex.management.runtime.messaging.endpoints.rtmp;

import flex.management.BaseControl;
import flex.messaging.endpoints.rtmp.AbstractRTMPServer;

/**
 * The management control of an RTMP server: whether it is running.
 */
public class RTMPServerControl extends BaseControl
{
    /**
     * Counts as not running until setRunning says otherwise.
     */
    private Boolean running = Boolean.FALSE;

    public RTMPServerControl(AbstractRTMPServer server, BaseControl parent)
    {
        // The id comes from the server's name.
        super(parent, "RTMPServer", server.getServerName());
    }

    public void setRunning(Boolean value)
    {
        running = value;
    }
}
