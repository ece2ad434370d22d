package flex.messaging.endpoints;

import flex.management.BaseControl;
import flex.management.runtime.messaging.endpoints.RTMPEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ChannelSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.endpoints.rtmp.AbstractRTMPServer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.translator.ASTranslator;
import flex.messaging.messages.Message;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.UUIDUtils;

import java.net.InetAddress;
import java.util.List;

/**
 * The endpoint of an RTMP channel: it creates, configures and starts the RTMP server that the
 * channel's url names the port of, and hands the messages the server reads to the broker.
 * Properties: server-class (the AbstractRTMPServer to run, by default
 * flex.messaging.endpoints.rtmp.NIORTMPServer; a class with a ChannelSettings constructor is
 * given the channel's settings), bind-address, accept-backlog, idle-timeout-minutes,
 * max-worker-threads, rtmpt-poll-wait-millis-on-client, record-message-times,
 * record-message-sizes, security-constraint (the roles allowed to connect; a client must log in
 * as a user with one of them).
 */
public class RTMPEndpoint implements Endpoint
{
    /**
     * A rule on the client's address that the server screens connections with.
     */
    public interface AccessRule
    {
        boolean execute(InetAddress address);
    }

    private String id;
    private String url;
    /**
     * Empty until initialize gets a map, so lookups made before then see defaults instead of
     * failing.
     */
    private ConfigMap properties = new ConfigMap();
    private MessageBroker broker;
    private RTMPEndpointControl control;
    private AbstractRTMPServer server;

    public String getId()
    {
        return id;
    }

    public void initialize(String id, ConfigMap properties)
    {
        this.id = id;
        if (properties != null)
            this.properties = properties;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public MessageBroker getMessageBroker()
    {
        return broker;
    }

    public void setMessageBroker(MessageBroker broker)
    {
        this.broker = broker;
    }

    public boolean isManaged()
    {
        return broker != null && broker.isManaged();
    }

    public BaseControl getControl()
    {
        return control;
    }

    /**
     * Creates the server, configures it and starts it.
     */
    public void start()
    {
        // A control exists only when the broker was made with management on.
        if (isManaged())
        {
            control = new RTMPEndpointControl(this, broker.getControl());
            control.register();
        }
        String serverClass = properties.getPropertyAsString("server-class", "flex.messaging.endpoints.rtmp.NIORTMPServer");
        // Loaded through the broker's class loader, so a broker must be set before start.
        Class c = ClassUtil.createClass(serverClass, broker.getClassLoader());
        try
        {
            try
            {
                // A constructor taking ChannelSettings is preferred; the no-argument constructor
                // is used only when that one is absent.
                server = (AbstractRTMPServer)c.getConstructor(new Class[] {ChannelSettings.class})
                        .newInstance(new Object[] {new ChannelSettings(properties)});
            }
            catch (NoSuchMethodException e)
            {
                server = (AbstractRTMPServer)c.newInstance();
            }
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // An unchecked exception from the server's constructor is rethrown as it is; a checked
            // one is wrapped in a MessageException.
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException)e.getCause();
            throw new flex.messaging.MessageException(e.getCause());
        }
        catch (Exception e)
        {
            // Other failures, such as an abstract class, an inaccessible constructor or a class
            // that is not an AbstractRTMPServer, are wrapped in a MessageException.
            throw new flex.messaging.MessageException(e);
        }
        // The port comes from the url, which must be set before start.
        server.setServerPort(getPort());
        String bindAddress = properties.getPropertyAsString("bind-address", null);
        if (bindAddress != null)
            server.processBindAddressString(bindAddress);
        // An absent numeric setting passes 0 to the server; a non-numeric one throws a
        // ConfigurationException before the server starts.
        server.setAcceptBacklog(properties.getPropertyAsInt("accept-backlog", 0));
        // Minutes become milliseconds: 5 gives 300000. The long literal keeps the product from
        // overflowing int.
        server.setClientTimeout(properties.getPropertyAsInt("idle-timeout-minutes", 0) * 60000L);
        server.setMaxWorkerThreads(properties.getPropertyAsInt("max-worker-threads", 0));
        server.setRtmptPollWaitMillisOnClient(properties.getPropertyAsInt("rtmpt-poll-wait-millis-on-client", 0));
        // Any security-constraint entry turns the check on. An entry that is text rather than a
        // block gives a constraint with no roles, which allows no one.
        if (properties.get("security-constraint") != null)
            server.setSecurityConstraint(new SecurityConstraint(properties.getPropertyAsMap("security-constraint", new ConfigMap())));
        server.setSerializationContext(new SerializationContext());
        server.setTypeMarshaller(new ASTranslator());
        server.setServerEndpoint(this);
        // Started only after every setting, the endpoint included, is in place.
        server.startServer();
    }

    public void stop()
    {
        // Without a server, as when start never ran, only the control is unregistered. Clearing
        // server makes a later start build a new one.
        if (server != null)
            server.stopServer();
        server = null;
        if (control != null)
            control.unregister();
    }

    /**
     * The FlexClient with the id the client gave, or a new one when it gave none.
     */
    public FlexClient setupFlexClient(String id)
    {
        // A missing id gets a new UUID, so each such call yields a different client.
        return new FlexClient(id != null ? id : UUIDUtils.createUUID(false));
    }

    /**
     * The FlexClient of the message's DSId header.
     */
    public FlexClient setupFlexClient(Message message)
    {
        Object id = message.getHeader("DSId");
        // A DSId header that is not a String counts as absent.
        return setupFlexClient(id instanceof String ? (String)id : null);
    }

    public boolean isRecordMessageTimes()
    {
        // Read on every call, so it follows later changes to the properties.
        return properties.getPropertyAsBoolean("record-message-times", false);
    }

    public boolean isRecordMessageSizes()
    {
        return properties.getPropertyAsBoolean("record-message-sizes", false);
    }

    /**
     * Hands the message to the broker and returns the reply.
     */
    public Object serviceMessage(Message message)
    {
        // Tags the message with this endpoint's id before the broker sees it.
        message.setHeader("DSEndpoint", id);
        return broker.routeMessageToService(message, this);
    }

    /**
     * No address rules are configured: every client may connect.
     */
    public List getBlacklistRules()
    {
        return null;
    }

    public List getWhitelistRules()
    {
        return null;
    }

    /**
     * The port of the url (rtmp://host:port/...), 1935 when it names none.
     */
    private int getPort()
    {
        // The search starts after "//", so the scheme's colon is skipped; without "//" it starts
        // at index 1.
        int colon = url == null ? -1 : url.indexOf(':', url.indexOf("//") + 2);
        if (colon < 0)
            return 1935;
        int end = colon + 1;
        while (end < url.length() && Character.isDigit(url.charAt(end)))
            end++;
        return Integer.parseInt(url.substring(colon + 1, end));
    }
}
