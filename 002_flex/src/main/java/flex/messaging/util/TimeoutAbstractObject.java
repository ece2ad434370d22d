package flex.messaging.util;

/**
 * The base of objects a TimeoutManager watches: it keeps the time of last use and the idle
 * period after which timeout() is called.
 */
public abstract class TimeoutAbstractObject implements TimeoutCapable
{
    /**
     * Set at construction, so idleness counts from creation until the first updateLastUse.
     */
    private volatile long lastUse = System.currentTimeMillis();
    /**
     * 0 until set; TimeoutManager never schedules an object whose period is 0 or less.
     */
    private volatile long timeoutPeriod;
    private volatile boolean timeoutCanceled;

    public long getTimeoutPeriod()
    {
        return timeoutPeriod;
    }

    public void setTimeoutPeriod(long value)
    {
        timeoutPeriod = value;
    }

    public long getLastUse()
    {
        return lastUse;
    }

    public void updateLastUse()
    {
        lastUse = System.currentTimeMillis();
    }

    public boolean isTimeoutCanceled()
    {
        return timeoutCanceled;
    }

    /**
     * Stops the watch; timeout() will not be called.
     */
    public void cancelTimeout()
    {
        timeoutCanceled = true;
    }
}
