package flex.messaging.endpoints.rtmp;

import flex.messaging.MessageException;

/**
 * An RTMP server could not start, accept or run its work.
 */
public class RTMPException extends MessageException
{
    /**
     * Kept fixed so instances serialized by one build still deserialize in another.
     */
    static final long serialVersionUID = 1726384657340918342L;

    public RTMPException()
    {
    }
}
