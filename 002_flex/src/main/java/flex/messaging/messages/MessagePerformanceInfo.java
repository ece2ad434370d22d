/*
 * Records times, sizes and overhead for one message. The record flags and overhead are private and
 * change only through their setters and addToOverhead.
 */
package flex.messaging.messages;

/**
 * Times and sizes recorded for a message on its way through the broker.
 */
public class MessagePerformanceInfo implements Cloneable
{
    public String infoType;
    public long receiveTime;
    public long sendTime;
    public long messageSize;
    private long overhead;
    private boolean recordMessageSizes;
    private boolean recordMessageTimes;

    public void setRMSizes(boolean value)
    {
        recordMessageSizes = value;
    }

    public void setRMTimes(boolean value)
    {
        recordMessageTimes = value;
    }

    public void addToOverhead(long value)
    {
        overhead += value;
    }

    public Object clone()
    {
        try
        {
            // A shallow field copy, so each message of a batch can get its own record with the
            // same values.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
