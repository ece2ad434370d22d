package flex.messaging.endpoints.rtmp;

import flex.messaging.client.FlexClient;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.TCChunkFlowControlListener;
import flex.messaging.io.tcchunk.TCMessage;

/**
 * A client's connection to an RTMP server, direct or through an HTTP tunnel.
 */
public interface RTMPConnection extends TCChunkFlowControlListener
{
    /**
     * As a string, this is also the id of the connection's RTMPFlexSession.
     */
    Object getId();

    AbstractRTMPServer getServer();

    ActionContext getActionContext();

    void setDataFormat(byte format);

    boolean isTunneled();

    RTMPTHandler getRTMPTHandler();

    void setFlexClient(FlexClient client);

    /**
     * Answers the connect command with success.
     */
    void accept(boolean needsConfig, FlexClient flexClient);

    /**
     * Answers the connect command with an error and closes the connection.
     */
    void reject();

    void send(TCMessage message);

    void sendAndClose(TCMessage message);

    /**
     * Asks for the queued output to be written.
     */
    void scheduleWrite();

    /**
     * Closes the connection once its output has been written.
     */
    void startClosing();

    void close();

    /**
     * In both implementations shown, listeners are told once, when close first runs, after the
     * socket or channel is closed.
     */
    void addCloseListener(RTMPConnectionCloseListener listener);

    void removeCloseListener(RTMPConnectionCloseListener listener);
}
