package flex.data.messages;

/**
 * A data message made by the server for its own use (for example to ask the adapter whether an
 * item belongs to a fill); it is not subject to the client's security constraints.
 */
public class InternalMessage extends DataMessage
{
    static final long serialVersionUID = 2049382736123981172L;

    /**
     * Only its class marks the message as internal; it carries the same fields as any DataMessage.
     */
    public static DataMessage createMessage()
    {
        return new InternalMessage();
    }
}
