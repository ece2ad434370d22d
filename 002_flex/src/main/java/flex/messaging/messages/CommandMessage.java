package flex.messaging.messages;

/**
 * A message that asks the broker to do something for the client, such as subscribe it to a
 * destination, rather than carrying data.
 */
public class CommandMessage extends AsyncMessage
{
    static final long serialVersionUID = -6447287488216810185L;

    /**
     * Operation codes handled by MessageService; any other code except the ping is refused with
     * code 10003.
     */
    public static final int SUBSCRIBE_OPERATION = 0;
    public static final int UNSUBSCRIBE_OPERATION = 1;
    public static final int CLIENT_PING_OPERATION = 5;

    /**
     * A command whose operation is never set is a subscribe (0).
     */
    private int operation;

    public int getOperation()
    {
        return operation;
    }

    public void setOperation(int operation)
    {
        this.operation = operation;
    }
}
