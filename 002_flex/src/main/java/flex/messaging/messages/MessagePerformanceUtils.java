package flex.messaging.messages;

/**
 * Message performance recording; the broker records none unless an endpoint asks for it.
 */
public class MessagePerformanceUtils
{
    /**
     * Marks the time before the server pushes the replies to a message. Nothing is
     * recorded: no endpoint of this broker asks for message times.
     */
    public static void addServerPrePushTime(Message message)
    {
    }
}
