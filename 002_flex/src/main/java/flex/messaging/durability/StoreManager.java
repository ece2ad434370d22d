package flex.messaging.durability;

import flex.messaging.MessageDestination;
import flex.messaging.messages.Message;

import java.util.List;
import java.util.Map;

/**
 * Keeps the messages of a durable destination so that they outlive a restart of the broker.
 */
public interface StoreManager 
{
    /**
     * Prepares the store for the destination; called once before any other method.
     */
    void initStore(MessageDestination destination);

    /**
     * Keeps the message itself; which clients received it is recorded separately through
     * storeMessageMap.
     */
    void storeMessage(Message m);

    /**
     * Records that the message was sent to the client.
     */
    void storeMessageMap(String messageId, Object clientId);

    /**
     * The stored messages that have not timed out.
     */
    List getMessages();

    /**
     * For each of the messages that was sent to any client, the list of those clients, by
     * message id; null if none was.
     */
    Map getMessageMap(List messages);
}
