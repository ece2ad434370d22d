package flex.messaging;

/**
 * Told when a MessageClient is created or destroyed.
 */
public interface MessageClientListener
{
    void messageClientCreated(MessageClient client);

    /**
     * Called at most once per MessageClient, after it has stopped being valid.
     */
    void messageClientDestroyed(MessageClient client);
}
