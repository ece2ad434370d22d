package flex.messaging.services;

import flex.management.BaseControl;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageDestination;
import flex.messaging.config.ConfigMap;
import flex.messaging.durability.StoreManager;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AbstractMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.security.MessagingSecurity;
import flex.messaging.security.SecurityException;
import flex.messaging.services.messaging.Subtopic;
import flex.messaging.services.messaging.SubscriptionManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A service whose destinations push messages to subscribed clients. A message goes to the
 * adapter of its destination; subscribe and unsubscribe commands manage the subscriptions.
 */
public abstract class MessageService implements Service
{
    /** The header of a subscribe command naming the client's endpoint. */
    private static final String ENDPOINT_HEADER = "DSEndpoint";
    /** The header of a subscribe command or a sent message naming its subtopic. */
    private static final String SUBTOPIC_HEADER = "DSSubtopic";

    /**
     * Insertion order is kept, so destinations start and stop in the order they were added. Access
     * is locked on the map itself; getDestinations hands out this map, so callers reading it need
     * the same lock.
     */
    protected Map destinations = new LinkedHashMap();

    private String id;
    private MessageBroker broker;
    private final boolean managed;
    private BaseControl control;
    private boolean started;
    /**
     * Both counters are guarded by this object's lock.
     */
    private long messageCount;
    private long commandCount;

    public MessageService(boolean enableManagement)
    {
        managed = enableManagement;
    }

    public void initialize(String id, ConfigMap properties)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public boolean isManaged()
    {
        return managed;
    }

    public MessageBroker getMessageBroker()
    {
        return broker;
    }

    public void setMessageBroker(MessageBroker broker)
    {
        this.broker = broker;
    }

    public void addDestination(Destination destination)
    {
        synchronized (destinations)
        {
            // A destination with an id already present replaces the earlier one.
            destinations.put(destination.getId(), destination);
        }
    }

    public Destination getDestination(String id)
    {
        synchronized (destinations)
        {
            return (Destination)destinations.get(id);
        }
    }

    /**
     * The destination of the message; an unknown one is reported with code 10002.
     */
    public Destination getDestination(Message message)
    {
        // A message without a destination name finds nothing unless a destination was added under
        // a null id.
        Destination destination = getDestination(message.getDestination());
        if (destination == null)
        {
            ServiceException se = new ServiceException();
            // Arguments: the unknown destination name, then this service's id.
            se.setMessage(10002, new Object[] {message.getDestination(), id});
            throw se;
        }
        return destination;
    }

    public Map getDestinations()
    {
        return destinations;
    }

    public void start()
    {
        // A second start does nothing.
        if (started)
            return;
        if (managed)
            setupServiceControl(broker);
        Object[] dests;
        // Copied under the lock and started outside it, so a destination's start doesn't run while
        // the lock is held and a destination added meanwhile can't break the loop.
        synchronized (destinations)
        {
            dests = destinations.values().toArray();
        }
        for (int i = 0; i < dests.length; i++)
            ((Destination)dests[i]).start();
        // Set only after every destination started; if one throws, the service stays not started.
        started = true;
    }

    public void stop()
    {
        if (!started)
            return;
        Object[] dests;
        synchronized (destinations)
        {
            dests = destinations.values().toArray();
        }
        for (int i = 0; i < dests.length; i++)
            ((Destination)dests[i]).stop();
        // The control is unregistered but kept; the next start of a managed service calls
        // setupServiceControl again.
        if (control != null)
            control.unregister();
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public Object serviceMessage(Message message)
    {
        return serviceMessage(message, true);
    }

    /**
     * Hands the message to the adapter of its destination.
     *
     * @param count whether the message is counted (false when the caller counted it)
     */
    public Object serviceMessage(Message message, boolean count)
    {
        if (count)
            incrementMessageCount(false);
        // An unknown destination fails with code 10002 before any check.
        Destination destination = getDestination(message);
        Object adapter = destination.getAdapter();
        Object subtopics = message.getHeader(SUBTOPIC_HEADER);
        // Only adapters that implement MessagingSecurity check sends; a message without a subtopic
        // header is never checked.
        if (subtopics != null && adapter instanceof MessagingSecurity)
        {
            // The header holds one subtopic name, or a list or an array of them.
            Object[] names = subtopics instanceof List ? ((List)subtopics).toArray()
                    : subtopics instanceof Object[] ? (Object[])subtopics : new Object[] {subtopics};
            // Each name is tested as text from String.valueOf; a list ["a", "b"] is two checks.
            // The first refused name stops the message with a SecurityException that carries no
            // message code.
            for (int i = 0; i < names.length; i++)
            {
                if (!((MessagingSecurity)adapter).allowSend(new Subtopic(String.valueOf(names[i]))))
                    throw new SecurityException();
            }
        }
        return destination.getAdapter().invoke(message);
    }

    public Object serviceCommand(CommandMessage message)
    {
        // Counted here, which is why manageSubscriptions is told not to count again.
        incrementMessageCount(true);
        // Common commands are tried first; null means the command is not one of them.
        Object result = serviceCommonCommands(message);
        if (result == null)
            result = manageSubscriptions(message, false);
        return result;
    }

    /**
     * Answers the commands every service knows (a client ping); null for any other command.
     */
    public Object serviceCommonCommands(CommandMessage message)
    {
        if (message.getOperation() == CommandMessage.CLIENT_PING_OPERATION)
            return new AcknowledgeMessage();
        return null;
    }

    /**
     * Subscribes or unsubscribes the sender of the command. An adapter that implements
     * MessagingSecurity may refuse the subscription (code 10560).
     *
     * @param count whether the command is counted (false when the caller counted it)
     */
    public Object manageSubscriptions(CommandMessage command, boolean count)
    {
        if (count)
            incrementMessageCount(true);
        // The destination must be a MessageDestination; any other kind fails this cast with
        // ClassCastException.
        MessageDestination destination = (MessageDestination)getDestination(command);
        SubscriptionManager subscriptions = destination.getSubscriptionManager();
        if (command.getOperation() == CommandMessage.SUBSCRIBE_OPERATION)
        {
            Object adapter = destination.getAdapter();
            // Without the header the Subtopic is built from null.
            Subtopic subtopic = new Subtopic((String)command.getHeader(SUBTOPIC_HEADER));
            // Adapters without MessagingSecurity allow every subscription.
            if (adapter instanceof MessagingSecurity && !((MessagingSecurity)adapter).allowSubscribe(subtopic))
            {
                SecurityException se = new SecurityException();
                se.setMessage(10560, new Object[] {subtopic});
                throw se;
            }
            // pushStoredMessages looks the client up in the subscription manager, so the
            // subscriber must be added first.
            subscriptions.addSubscriber(command.getClientId(), (String)command.getHeader(ENDPOINT_HEADER));
            // Only destinations with a store manager replay stored messages to a new subscriber.
            if (destination.getStoreManager() != null)
                pushStoredMessages(destination, command.getClientId());
        }
        else if (command.getOperation() == CommandMessage.UNSUBSCRIBE_OPERATION)
        {
            // Unsubscribing asks no security check.
            subscriptions.removeSubscriber(command.getClientId());
        }
        else
        {
            ServiceException se = new ServiceException();
            se.setMessage(10003, new Object[] {new Integer(command.getOperation())});
            throw se;
        }
        return new AcknowledgeMessage();
    }

    public void incrementMessageCount(boolean isCommand)
    {
        // The same lock the synchronized getters use, so a read never sees a half-done update.
        synchronized (this)
        {
            if (isCommand)
                commandCount++;
            else
                messageCount++;
        }
    }

    public synchronized long getMessageCount()
    {
        return messageCount;
    }

    public synchronized long getCommandCount()
    {
        return commandCount;
    }

    /**
     * The clients subscribed to the message's destination with a subscribe command.
     *
     * @param evalSelector whether subscribers are filtered by their selector; subscriptions
     *        here carry no selector, so every subscriber matches
     */
    public Set getSubscriberIds(Message message, boolean evalSelector)
    {
        return ((MessageDestination)getDestination(message)).getSubscriptionManager().getSubscriberIds();
    }

    /**
     * Sends a copy of the message, addressed to each client, to every client of the set that
     * has a MessageClient at the destination.
     */
    public void pushMessageToClients(Destination destination, Set subscriberIds, Message message, boolean evalSelector)
    {
        SubscriptionManager subscriptions = ((MessageDestination)destination).getSubscriptionManager();
        StoreManager store = ((MessageDestination)destination).getStoreManager();
        if (store != null)
        {
            // Zero means unset; the stored message gets the current time, and the copies below,
            // made afterwards, carry it too.
            if (message.getTimestamp() == 0)
                message.setTimestamp(System.currentTimeMillis());
            store.storeMessage(message);
        }
        for (Iterator it = subscriberIds.iterator(); it.hasNext();)
        {
            Object clientId = it.next();
            // Ids with no MessageClient at this destination are skipped and not recorded as sent.
            MessageClient client = subscriptions.getMessageClient(clientId);
            if (client == null)
                continue;
            // A copy per client, because setClientId on the shared message would readdress it for
            // every client; headers are copied, the body is shared. The message must extend
            // AbstractMessage.
            Message copy = ((AbstractMessage)message).copy();
            copy.setClientId(clientId);
            // Only a successful push is recorded, so pushStoredMessages can still send a failed
            // one when that client subscribes again.
            if (client.push(copy))
            {
                if (store != null)
                    store.storeMessageMap(message.getMessageId(), clientId);
                if (Log.isDebug())
                    Log.getLogger(getLogCategory()).debug("Pushed message to client '" + clientId + "': " + copy);
            }
        }
    }

    /**
     * Pushes to a new subscriber of a durable destination the stored messages that it has not
     * been sent yet.
     */
    private void pushStoredMessages(MessageDestination destination, Object clientId)
    {
        StoreManager store = destination.getStoreManager();
        MessageClient client = destination.getSubscriptionManager().getMessageClient(clientId);
        List messages = store.getMessages();
        // Maps a message id to the list of client ids it went to; null means nothing is recorded.
        Map sent = store.getMessageMap(messages);
        for (int i = 0; i < messages.size(); i++)
        {
            Message message = (Message)messages.get(i);
            List clientIds = sent == null ? null : (List)sent.get(message.getMessageId());
            // Messages already sent to this client are skipped, so subscribing again does not send
            // them twice.
            if (clientIds != null && clientIds.contains(clientId))
                continue;
            Message copy = ((AbstractMessage)message).copy();
            copy.setClientId(clientId);
            // Recorded only on success, as in pushMessageToClients.
            if (client.push(copy))
                store.storeMessageMap(message.getMessageId(), clientId);
        }
    }

    public BaseControl getControl()
    {
        return control;
    }

    public void setControl(BaseControl control)
    {
        this.control = control;
    }

    /**
     * The category used with Log.getLogger for push debug output.
     */
    protected abstract String getLogCategory();

    /**
     * Creates and registers the service's management control; called at start when the
     * service is managed.
     */
    protected abstract void setupServiceControl(MessageBroker broker);
}
