/*
 * Base of every destination: a named target in a service, served by a ServiceAdapter and, through
 * a FactoryInstance, by an object built from its "source" and "scope" properties. initialize reads
 * the properties; validate checks that id, service and adapter are set; start validates, sets up a
 * management control when the destination is managed, and starts the adapter; stop undoes this.
 * start and stop each return early when the destination is already in the requested state. The
 * adapter must be set before start, and the service before initialize if the broker's class loader
 * is to load the source class.
 */
package flex.messaging;

import flex.management.BaseControl;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.NetworkSettings;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A named target of messages in a service, served by its adapter. It is initialized from its
 * properties, validated and started with its service, and stopped with it.
 */
public abstract class Destination
{
    protected NetworkSettings networkSettings = new NetworkSettings();

    private String id;
    private Service service;
    private ServiceAdapter adapter;
    private FactoryInstance factoryInstance;
    private final List channels = new ArrayList();
    private boolean managed;
    private BaseControl control;
    private boolean valid;
    private boolean started;

    public Destination(boolean enableManagement)
    {
        managed = enableManagement;
    }

    /**
     * Reads "source" and "scope" (the object serving the destination) and
     * "network/cluster/ref".
     */
    public void initialize(String id, ConfigMap properties)
    {
        setId(id);
        // With no service set yet, the destination's own class loader loads the source class
        // instead of the broker's.
        MessageBroker broker = service == null ? null : service.getMessageBroker();
        factoryInstance = new FactoryInstance(id, properties, broker == null ? getClass().getClassLoader() : broker.getClassLoader());
        // Each level may be absent; a missing network or cluster map leaves the cluster id as it
        // was.
        ConfigMap network = properties == null ? null : properties.getPropertyAsMap("network", null);
        ConfigMap cluster = network == null ? null : network.getPropertyAsMap("cluster", null);
        if (cluster != null)
            networkSettings.setClusterId(cluster.getPropertyAsString("ref", null));
    }

    /**
     * A destination needs an id, a service and an adapter (code 10010).
     */
    protected void validate()
    {
        // Once the check has passed, it is not repeated on later starts.
        if (valid)
            return;
        if (id == null || service == null || adapter == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(10010, new Object[] {id});
            throw ce;
        }
        // A destination that was never initialized gets a factory with no properties, so its scope
        // is "request" and lookup returns null because there is no source.
        if (factoryInstance == null)
            factoryInstance = new FactoryInstance(id, null, null);
        valid = true;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void start()
    {
        if (started)
            return;
        validate();
        if (managed)
            setupDestinationControl(service);
        adapter.start();
        // started is set only after the adapter has started, so if adapter.start throws, a later
        // start call tries again.
        started = true;
    }

    public void stop()
    {
        if (!started)
            return;
        adapter.stop();
        // The control reference is kept after it is unregistered; a later start calls
        // setupDestinationControl again.
        if (control != null)
            control.unregister();
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Service getService()
    {
        return service;
    }

    public void setService(Service service)
    {
        this.service = service;
    }

    public ServiceAdapter getAdapter()
    {
        return adapter;
    }

    public void setAdapter(ServiceAdapter adapter)
    {
        this.adapter = adapter;
    }

    public FactoryInstance getFactoryInstance()
    {
        return factoryInstance;
    }

    public String getScope()
    {
        return factoryInstance == null ? null : factoryInstance.getScope();
    }

    /**
     * A destination is clustered when its network settings name a cluster.
     */
    public boolean isClustered()
    {
        return networkSettings.getClusterId() != null;
    }

    public NetworkSettings getNetworkSettings()
    {
        return networkSettings;
    }

    public void setNetworkSettings(NetworkSettings networkSettings)
    {
        this.networkSettings = networkSettings;
    }

    /**
     * The ids of the channels the destination is reached through.
     */
    public List getChannels()
    {
        return channels;
    }

    public void addChannel(String channelId)
    {
        // Duplicates are ignored, so a channel that is added twice is listed only once.
        if (!channels.contains(channelId))
            channels.add(channelId);
    }

    /**
     * The destination as the client sees it: its id and channels.
     */
    public ConfigMap describeDestination()
    {
        ConfigMap destinationConfig = new ConfigMap();
        destinationConfig.addProperty("id", id);
        // With no channels, the description holds only the id and has no empty channels entry.
        if (channels.size() > 0)
        {
            ConfigMap channelsConfig = new ConfigMap();
            for (int i = 0; i < channels.size(); i++)
            {
                ConfigMap channel = new ConfigMap();
                channel.addProperty("ref", channels.get(i));
                channelsConfig.addProperty("channel", channel);
            }
            destinationConfig.addProperty("channels", channelsConfig);
        }
        return destinationConfig;
    }

    public boolean isManaged()
    {
        return managed;
    }

    public void setManaged(boolean managed)
    {
        this.managed = managed;
    }

    public BaseControl getControl()
    {
        return control;
    }

    public void setControl(BaseControl control)
    {
        this.control = control;
    }

    public String toString()
    {
        return " id=" + id + " channels=" + channels;
    }

    protected abstract String getLogCategory();

    /**
     * Creates and registers the destination's management control; called at start when the
     * destination is managed.
     */
    protected abstract void setupDestinationControl(Service parent);
}
