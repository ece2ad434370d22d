package flex.messaging;

import flex.management.BaseControl;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message broker: it holds the services and routes each message to the service that owns
 * its destination. Brokers are found by id; the one made without an id is the default.
 */
public class MessageBroker
{
    public static final String DEFAULT_ID = "__default__";

    private static final Map brokers = new HashMap();

    private final String id;
    private final List services = new ArrayList();
    private final boolean managed;
    private final BaseControl control;
    private final ClusterManager clusterManager = new ClusterManager();
    private final LicenseService licenseService = new LicenseService();
    private final ClassLoader classLoader;
    private boolean started;

    /**
     * Creates and registers a broker; a null id makes the default broker.
     *
     * @param enableManagement whether the broker and its parts have management controls
     */
    public MessageBroker(String id, boolean enableManagement, ClassLoader classLoader)
    {
        this.id = id == null ? DEFAULT_ID : id;
        this.managed = enableManagement;
        this.classLoader = classLoader == null ? MessageBroker.class.getClassLoader() : classLoader;
        control = enableManagement ? new BaseControl(null, "MessageBroker", this.id) : null;
        synchronized (brokers)
        {
            brokers.put(this.id, this);
        }
    }

    /**
     * The broker with the id; null asks for the default broker.
     */
    public static MessageBroker getMessageBroker(String id)
    {
        synchronized (brokers)
        {
            return (MessageBroker)brokers.get(id == null ? DEFAULT_ID : id);
        }
    }

    public String getId()
    {
        return id;
    }

    public boolean isManaged()
    {
        return managed;
    }

    public synchronized void addService(Service service)
    {
        service.setMessageBroker(this);
        services.add(service);
    }

    public synchronized List getServices()
    {
        return new ArrayList(services);
    }

    /**
     * The first service of the class.
     */
    public synchronized Service getServiceByType(String className)
    {
        for (int i = 0; i < services.size(); i++)
        {
            Service service = (Service)services.get(i);
            if (service.getClass().getName().equals(className))
                return service;
        }
        return null;
    }

    public LicenseService getLicenseService()
    {
        return licenseService;
    }

    public BaseControl getControl()
    {
        return control;
    }

    public ClusterManager getClusterManager()
    {
        return clusterManager;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * Makes this the broker of the current thread (FlexContext.getMessageBroker()).
     */
    public void initThreadLocals()
    {
        FlexContext.setThreadLocalMessageBroker(this);
    }

    /**
     * The configuration the clients of the endpoint need: each service's description.
     */
    public ConfigMap describeServices(Endpoint endpoint)
    {
        ConfigMap servicesConfig = new ConfigMap();
        List list = getServices();
        for (int i = 0; i < list.size(); i++)
        {
            ConfigMap serviceConfig = ((Service)list.get(i)).describeService(endpoint);
            if (serviceConfig != null && serviceConfig.size() > 0)
                servicesConfig.addProperty("service", serviceConfig);
        }
        return servicesConfig;
    }

    public void start()
    {
        if (started)
            return;
        if (control != null)
            control.register();
        List list = getServices();
        for (int i = 0; i < list.size(); i++)
            ((Service)list.get(i)).start();
        started = true;
    }

    /**
     * Stops the services and forgets the broker.
     */
    public void stop()
    {
        List list = getServices();
        for (int i = 0; i < list.size(); i++)
            ((Service)list.get(i)).stop();
        if (control != null)
            control.unregister();
        started = false;
        synchronized (brokers)
        {
            brokers.remove(id);
        }
    }

    /**
     * Hands the message to the service that owns its destination and returns the reply,
     * correlated with the message. An unknown destination is reported with code 10001.
     */
    public AcknowledgeMessage routeMessageToService(Message message, Endpoint endpoint)
    {
        initThreadLocals();
        Service service = null;
        List list = getServices();
        for (int i = 0; i < list.size() && service == null; i++)
        {
            if (((Service)list.get(i)).getDestination(message.getDestination()) != null)
                service = (Service)list.get(i);
        }
        if (service == null)
        {
            MessageException me = new MessageException();
            me.setMessage(10001, new Object[] {message.getDestination()});
            throw me;
        }
        Object result;
        if (message instanceof CommandMessage)
            result = service.serviceCommand((CommandMessage)message);
        else
            result = service.serviceMessage(message);
        AcknowledgeMessage ack;
        if (result instanceof AcknowledgeMessage)
        {
            ack = (AcknowledgeMessage)result;
        }
        else
        {
            ack = new AcknowledgeMessage();
            ack.setBody(result);
        }
        ack.setCorrelationId(message.getMessageId());
        ack.setClientId(message.getClientId());
        ack.setDestination(message.getDestination());
        return ack;
    }
}
