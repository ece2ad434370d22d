/*
 * Keeps, in processing order, the batches a transaction has handled, and finds a data message by
 * id across them. Within each batch the messages to push are searched before the incoming message,
 * so a processed message shadows the one that arrived.
 */
package flex.data;

import flex.data.messages.DataMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The batches a transaction has processed, in order.
 */
class MessageBatches
{
    /**
     * Not synchronized; one transaction is expected to fill and read it.
     */
    private final List batches = new ArrayList();

    void addProcessedBatch(MessageBatch batch)
    {
        batches.add(batch);
    }

    Iterator batchesIterator()
    {
        return batches.iterator();
    }

    /**
     * The processed (else the incoming) data message with the id; null when no batch has it.
     */
    DataMessage findMessageInBatch(String messageId)
    {
        // The first batch with a match wins, so earlier batches take precedence over later ones.
        for (int i = 0; i < batches.size(); i++)
        {
            MessageBatch batch = (MessageBatch)batches.get(i);
            DataMessage m = find(batch.messagesToPush, messageId);
            if (m == null && batch.incomingBatchedMessage != null)
            {
                Object body = batch.incomingBatchedMessage.getBody();
                // A batched incoming message carries its parts as a List body; otherwise the
                // incoming message itself is compared by id.
                if (body instanceof List)
                    m = find((List)body, messageId);
                else if (messageId.equals(batch.incomingBatchedMessage.getMessageId()))
                    m = batch.incomingBatchedMessage;
            }
            if (m != null)
                return m;
        }
        return null;
    }

    private static DataMessage find(List messages, String messageId)
    {
        if (messages == null)
            return null;
        for (int i = 0; i < messages.size(); i++)
        {
            Object o = messages.get(i);
            // Non-DataMessage entries are skipped; messageId must be non-null, as equals is called
            // on it.
            if (o instanceof DataMessage && messageId.equals(((DataMessage)o).getMessageId()))
                return (DataMessage)o;
        }
        return null;
    }
}
