package flex.messaging;

import flex.management.BaseControl;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.security.LoginManager;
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
    /**
     * The key under which a broker made with a null id is registered and looked up.
     */
    public static final String DEFAULT_ID = "__default__";

    /**
     * All registered brokers by id, guarded by its own monitor. A broker made with an id already
     * in use replaces the older one here.
     */
    private static final Map brokers = new HashMap();

    private final String id;
    private final List services = new ArrayList();
    private final List endpoints = new ArrayList();
    private final LoginManager loginManager = new LoginManager();
    private final boolean managed;
    private final BaseControl control;
    private final ClusterManager clusterManager = new ClusterManager();
    private final LicenseService licenseService = new LicenseService();
    private final ClassLoader classLoader;
    private boolean started;
    private String flexWritePath;

    /**
     * Creates and registers a broker; a null id makes the default broker.
     *
     * @param enableManagement whether the broker and its parts have management controls
     */
    public MessageBroker(String id, boolean enableManagement, ClassLoader classLoader)
    {
        this.id = id == null ? DEFAULT_ID : id;
        this.managed = enableManagement;
        // A null class loader falls back to the one that loaded this class; endpoints load their
        // server classes through it.
        this.classLoader = classLoader == null ? MessageBroker.class.getClassLoader() : classLoader;
        // control stays null without management; start and stop check for that before registering.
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

    /**
     * Adds an endpoint, started and stopped with the broker.
     */
    public synchronized void addEndpoint(Endpoint endpoint)
    {
        endpoint.setMessageBroker(this);
        endpoints.add(endpoint);
    }

    public synchronized List getServices()
    {
        // A copy, so callers may iterate it while services are added.
        return new ArrayList(services);
    }

    /**
     * The first service of the class.
     */
    public synchronized Service getServiceByType(String className)
    {
        // Matches the exact class name; a subclass of the named class does not match.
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

    public LoginManager getLoginManager()
    {
        return loginManager;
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
     * The folder, ending in a separator, below which the broker writes its files (the durable
     * message stores); null when none is set.
     */
    public String getFlexWritePath()
    {
        return flexWritePath;
    }

    public void setFlexWritePath(String flexWritePath)
    {
        this.flexWritePath = flexWritePath;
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
            // A service with nothing to describe adds no entry. Several entries all stay under
            // "service", as a List built by ConfigMap.addProperty.
            if (serviceConfig != null && serviceConfig.size() > 0)
                servicesConfig.addProperty("service", serviceConfig);
        }
        return servicesConfig;
    }

    /**
     * Starts the services; the starting thread serves this broker, so components that look up
     * their destination while starting find it.
     */
    public void start()
    {
        // A second start does nothing until stop clears started.
        if (started)
            return;
        // Set first, so services starting below see this broker through FlexContext.
        initThreadLocals();
        if (control != null)
            control.register();
        List list = getServices();
        // Services start before endpoints, so messages arrive only once every service is up; stop
        // runs in the reverse order.
        for (int i = 0; i < list.size(); i++)
            ((Service)list.get(i)).start();
        for (int i = 0; i < endpoints.size(); i++)
            ((Endpoint)endpoints.get(i)).start();
        started = true;
    }

    /**
     * Stops the services and forgets the broker.
     */
    public void stop()
    {
        for (int i = 0; i < endpoints.size(); i++)
            ((Endpoint)endpoints.get(i)).stop();
        List list = getServices();
        for (int i = 0; i < list.size(); i++)
            ((Service)list.get(i)).stop();
        if (control != null)
            control.unregister();
        started = false;
        synchronized (brokers)
        {
            // After stop the broker is no longer found by getMessageBroker, and a later start does
            // not register it again.
            brokers.remove(id);
        }
    }

    /**
     * Hands the message to the service that owns its destination and returns the reply,
     * correlated with the message. An unknown destination is reported with code 10001.
     */
    public AcknowledgeMessage routeMessageToService(Message message, Endpoint endpoint)
    {
        // Routing threads need not be the one that ran start, so the calling thread is made this
        // broker's on every call.
        initThreadLocals();
        Service service = null;
        List list = getServices();
        // The first service, in the order added, that knows the destination handles the message.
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
        // A reply that is already an AcknowledgeMessage is used as it is; any other result, null
        // included, becomes the body of a new one.
        if (result instanceof AcknowledgeMessage)
        {
            ack = (AcknowledgeMessage)result;
        }
        else
        {
            ack = new AcknowledgeMessage();
            ack.setBody(result);
        }
        // Correlation id, client id and destination always come from the request, overwriting any
        // the service set.
        ack.setCorrelationId(message.getMessageId());
        ack.setClientId(message.getClientId());
        ack.setDestination(message.getDestination());
        return ack;
    }
}
