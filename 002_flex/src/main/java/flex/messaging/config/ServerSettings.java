package flex.messaging.config;

/**
 * The server settings of a messaging destination: how messages reach clustered peers, and
 * whether and where its messages are kept across restarts.
 */
public class ServerSettings
{
    /**
     * Broadcast stays on unless configuration turns it off, including when initialize sees no
     * server block.
     */
    private boolean broadcastRoutingMode = true;
    private boolean durable;
    /**
     * Null when not configured.
     */
    private String fileStoreRoot;
    /**
     * Kept as text with its unit suffix and not parsed here; null when MessageDestination saw no
     * server block.
     */
    private String maxFileSize;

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

    /**
     * True when the destination keeps its messages in a store that outlives a restart of the
     * broker ("server/durable").
     */
    public boolean isDurable()
    {
        return durable;
    }

    public void setDurable(boolean durable)
    {
        this.durable = durable;
    }

    /**
     * The folder of the message store below the broker's flex write path
     * ("server/file-store-root"); null for the default.
     */
    public String getFileStoreRoot()
    {
        return fileStoreRoot;
    }

    public void setFileStoreRoot(String fileStoreRoot)
    {
        this.fileStoreRoot = fileStoreRoot;
    }

    /**
     * The size at which a store file is full, such as "200K" or "2M" ("server/max-file-size").
     */
    public String getMaxFileSize()
    {
        return maxFileSize;
    }

    public void setMaxFileSize(String maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }
}
