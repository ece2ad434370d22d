package flex.data;

import flex.data.messages.DataMessage;

import java.util.List;

/**
 * One batch handed to an adapter and what came of it: the messages to push and the errors.
 */
class MessageBatch
{
    DataMessage incomingBatchedMessage;
    /**
     * Null when the batch pushes nothing; MessageBatches treats null as empty.
     */
    List messagesToPush;
    List errorMessages;
    boolean sendMessagesToPeers;
}
