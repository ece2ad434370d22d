package flex.messaging.endpoints.rtmp;

import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;

import flex.messaging.log.Log;

/**
 * ThreadFactory implementation for the custom RTMP worker thread pool.
 */
public class RTMPWorkerFactory implements ThreadFactory, RTMPConstants
{
    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    /** Base worker thread name. */
    private final String baseWorkerThreadName;

    /** Counter for number of worker threads created. */
    private int workerCount;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a worker thread factory.
     *
     * @param baseWorkerThreadName Base name for new worker threads.
     */
    public RTMPWorkerFactory(String baseWorkerThreadName)
    {
        this.baseWorkerThreadName = baseWorkerThreadName;
    }

    //--------------------------------------------------------------------------
    //
    // Implementation of ThreadFactory Interface
    //
    //--------------------------------------------------------------------------

    /**
     * Creates and returns a new worker thread.
     *
     * @param worker Runnable worker that handles the tasks.
     * @return A new worker thread.
     */
    public synchronized Thread newThread(Runnable worker)
    {
        // Synchronized so concurrent pool growth still gives each thread a distinct suffix:
        // base-0, base-1, and so on.
        Thread t = new Thread(worker); 
        // Daemon threads keep the worker pool from holding the JVM open at shutdown.
        t.setDaemon(true);
        t.setName(baseWorkerThreadName + "-" + workerCount++);

        if (Log.isDebug())
            Log.getLogger("Endpoint.RTMP").debug("Created worker thread: " + t.getName());

        return t;
    }
}
