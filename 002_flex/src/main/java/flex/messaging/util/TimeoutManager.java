package flex.messaging.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls timeout() on the objects scheduled with it once they have been idle for their timeout
 * period (a period of 0 or less never times out), on one daemon timer thread.
 */
public class TimeoutManager
{
    private final Timer timer;

    public TimeoutManager(String name)
    {
        // A daemon thread, so pending timeouts do not keep the JVM running.
        timer = new Timer(name, true);
    }

    public void scheduleTimeout(TimeoutCapable object)
    {
        // The period is checked once here; the task rereads it when it runs.
        if (object.getTimeoutPeriod() > 0)
            schedule(object, object.getTimeoutPeriod());
    }

    public void shutdown()
    {
        timer.cancel();
    }

    private void schedule(final TimeoutCapable object, long delay)
    {
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                if (object.isTimeoutCanceled())
                    return;
                // E.g. last use 1000, period 500, now 1200: 300 ms are left, so the object is
                // checked again then instead of timing out.
                long left = object.getLastUse() + object.getTimeoutPeriod() - System.currentTimeMillis();
                if (left > 0)
                    schedule(object, left);
                else
                    object.timeout();
            }
        }, delay);
    }
}
