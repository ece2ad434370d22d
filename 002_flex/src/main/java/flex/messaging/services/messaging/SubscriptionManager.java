package flex.messaging.services.messaging;

import flex.messaging.FlexContext;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The MessageClients of a destination, by client id, and which of them subscribed with a
 * subscribe command (the subscribers that get every message sent to the destination).
 */
public class SubscriptionManager implements MessageClientListener
{
    private final Map clients = new HashMap();
    private final Set subscriberIds = new HashSet();

    /**
     * The MessageClient for the client id, created on first use for the current FlexSession.
     */
    public synchronized MessageClient registerMessageClient(Object clientId, String endpointId)
    {
        // A later call for the same id returns the existing client, whatever endpoint or session
        // is current then.
        MessageClient client = (MessageClient)clients.get(clientId);
        if (client == null)
        {
            // The session is the one bound to the calling thread when the client is first
            // registered.
            client = new MessageClient(clientId, endpointId, FlexContext.getFlexSession());
            // This listener's messageClientDestroyed is the only place entries leave clients.
            client.addMessageClientDestroyedListener(this);
            clients.put(clientId, client);
        }
        return client;
    }

    public synchronized MessageClient getMessageClient(Object clientId)
    {
        return (MessageClient)clients.get(clientId);
    }

    public void addSubscriber(Object clientId, String endpointId)
    {
        // Registration takes the lock itself; the subscriber id is added in a second, separate
        // hold of the lock.
        registerMessageClient(clientId, endpointId);
        synchronized (this)
        {
            subscriberIds.add(clientId);
        }
    }

    /**
     * Ends the client's subscription and destroys its MessageClient.
     */
    public void removeSubscriber(Object clientId)
    {
        MessageClient client;
        synchronized (this)
        {
            subscriberIds.remove(clientId);
            client = (MessageClient)clients.get(clientId);
        }
        // Invalidated after the lock is released; this method leaves the entry in clients, which
        // only messageClientDestroyed removes.
        if (client != null)
            client.invalidate();
    }

    public synchronized Set getSubscriberIds()
    {
        // A copy, so callers can iterate it while subscribers are added or removed.
        return new HashSet(subscriberIds);
    }

    public void messageClientCreated(MessageClient client)
    {
    }

    public synchronized void messageClientDestroyed(MessageClient client)
    {
        clients.remove(client.getClientId());
        subscriberIds.remove(client.getClientId());
    }
}
