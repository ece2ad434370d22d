package flex.messaging;

import flex.messaging.config.ConfigMap;
import flex.messaging.config.ServerSettings;
import flex.messaging.durability.FileStoreManager;
import flex.messaging.durability.StoreManager;
import flex.messaging.services.messaging.RemoteSubscriptionManager;
import flex.messaging.services.messaging.SubscriptionManager;

/**
 * A destination whose clients subscribe to receive pushed messages.
 */
public abstract class MessageDestination extends Destination
{
    private final ServerSettings serverSettings = new ServerSettings();
    private final SubscriptionManager subscriptionManager = new SubscriptionManager();
    private final RemoteSubscriptionManager remoteSubscriptionManager = new RemoteSubscriptionManager();
    private boolean backendShared;
    private StoreManager storeManager;

    public MessageDestination(boolean enableManagement)
    {
        super(enableManagement);
    }

    /**
     * Also reads "server/cluster-message-routing" ("broadcast" or "server-to-server"),
     * "server/durable", "server/file-store-root", "server/max-file-size" and
     * "network/cluster/shared-backend".
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        // Without properties every server and network setting keeps its default: broadcast
        // routing, not durable, no shared back end.
        if (properties == null)
            return;
        ConfigMap server = properties.getPropertyAsMap("server", null);
        if (server != null)
        {
            // Only the exact value "server-to-server" turns broadcast routing off; any other text,
            // or none, keeps it on.
            serverSettings.setBroadcastRoutingMode(!"server-to-server".equals(server.getPropertyAsString("cluster-message-routing", "broadcast")));
            serverSettings.setDurable(server.getPropertyAsBoolean("durable", false));
            serverSettings.setFileStoreRoot(server.getPropertyAsString(FileStoreManager.DURABLE_PATH_ELEMENT, null));
            // FileStoreManager.DEFAULT_MAX_SIZE applies when the setting is absent. When the
            // server block itself is missing, the size stays null.
            serverSettings.setMaxFileSize(server.getPropertyAsString(FileStoreManager.MAX_FILE_SIZE_ELEMENT, FileStoreManager.DEFAULT_MAX_SIZE));
        }
        ConfigMap network = properties.getPropertyAsMap("network", null);
        ConfigMap cluster = network == null ? null : network.getPropertyAsMap("cluster", null);
        // Shared only when "network/cluster/shared-backend" reads "true" in any case; a missing
        // network or cluster block means not shared.
        backendShared = cluster != null && cluster.getPropertyAsBoolean("shared-backend", false);
    }

    /**
     * A durable destination opens its message store when it first starts.
     */
    public void start()
    {
        super.start();
        // The null check makes a restart reuse the store already opened instead of opening a
        // second one.
        if (serverSettings.isDurable() && storeManager == null)
        {
            storeManager = new FileStoreManager();
            storeManager.initStore(this);
        }
    }

    /**
     * The message store of a durable destination; null for any other.
     */
    public StoreManager getStoreManager()
    {
        return storeManager;
    }

    public ServerSettings getServerSettings()
    {
        return serverSettings;
    }

    public SubscriptionManager getSubscriptionManager()
    {
        return subscriptionManager;
    }

    public RemoteSubscriptionManager getRemoteSubscriptionManager()
    {
        return remoteSubscriptionManager;
    }

    /**
     * True when the clustered peers share one back end, so a peer's change is not applied to
     * it again here.
     */
    public boolean isBackendShared()
    {
        return backendShared;
    }
}
