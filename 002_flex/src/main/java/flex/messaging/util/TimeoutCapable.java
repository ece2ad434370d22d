package flex.messaging.util;

/**
 * Something that times out once it has not been used for its timeout period.
 */
public interface TimeoutCapable
{
    /**
     * Milliseconds, like getLastUse, since TimeoutManager adds the two and compares with the
     * clock.
     */
    long getTimeoutPeriod();

    long getLastUse();

    boolean isTimeoutCanceled();

    /**
     * Called once the object has been idle for its timeout period.
     */
    void timeout();
}
