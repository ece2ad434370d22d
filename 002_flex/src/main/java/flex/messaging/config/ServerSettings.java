package flex.messaging.config;

/**
 * The server settings of a messaging destination: how messages reach clustered peers.
 */
public class ServerSettings
{
    private boolean broadcastRoutingMode = true;

    /**
     * True (the default) when messages go to every peer rather than only to the peers with
     * subscribers ("server/cluster-message-routing" set to "server-to-server").
     */
    public boolean isBroadcastRoutingMode()
    {
        return broadcastRoutingMode;
    }

    public void setBroadcastRoutingMode(boolean broadcastRoutingMode)
    {
        this.broadcastRoutingMode = broadcastRoutingMode;
    }
}
