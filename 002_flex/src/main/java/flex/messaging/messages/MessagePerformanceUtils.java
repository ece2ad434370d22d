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

    /**
     * The incoming performance information of the message (header DSMPII), made if absent.
     */
    public static MessagePerformanceInfo getMPII(Message message)
    {
        // A header of another type fails this cast with ClassCastException.
        MessagePerformanceInfo mpi = (MessagePerformanceInfo)message.getHeader("DSMPII");
        if (mpi == null)
        {
            mpi = new MessagePerformanceInfo();
            // Stored on the message, so later calls return this same object.
            setMPII(message, mpi);
        }
        return mpi;
    }

    public static void setMPII(Message message, MessagePerformanceInfo mpi)
    {
        message.setHeader("DSMPII", mpi);
    }

    public static void setMPIO(Message message, MessagePerformanceInfo mpi)
    {
        // The outgoing counterpart, stored as given.
        message.setHeader("DSMPIO", mpi);
    }

    /**
     * Gives the messages of a batch body the batch's incoming information.
     */
    public static void propogateMPIDownBatch(Message message)
    {
        // Bodies that are not arrays are left alone, and array elements that are not messages are
        // skipped.
        if (message.getBody() instanceof Object[])
        {
            Object[] batch = (Object[])message.getBody();
            for (int i = 0; i < batch.length; i++)
            {
                if (batch[i] instanceof Message)
                    setMPII((Message)batch[i], (MessagePerformanceInfo)getMPII(message).clone());
            }
        }
    }
}
