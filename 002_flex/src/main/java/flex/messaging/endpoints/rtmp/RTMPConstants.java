package flex.messaging.endpoints.rtmp;

/**
 * Constants of the RTMP server.
 */
public interface RTMPConstants
{
    /**
     * The chunk streams run on the server side, answering the peer's handshake (a stream in
     * client mode starts it instead).
     */
    boolean TINCAN_SERVER = true;
}
