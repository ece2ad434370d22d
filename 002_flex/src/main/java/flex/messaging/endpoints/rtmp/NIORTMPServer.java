package flex.messaging.endpoints.rtmp;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;

import flex.messaging.util.TimeoutCapable;
import flex.messaging.util.TimeoutManager;

/**
 * The NIO RTMP server, which the RTMPEndpoint runs unless server-class names another: its
 * selector loop runs on a daemon thread, connection reads and writes on a pool of
 * RTMPWorkerFactory threads (max-worker-threads of them, or as many as needed when that is 0),
 * and idle connections time out through a TimeoutManager.
 */
public class NIORTMPServer extends BaseNIORTMPServer
{
    private ExecutorService workers;
    private TimeoutManager timeoutManager;

    public void doStartServer()
    {
        super.doStartServer();
        RTMPWorkerFactory factory = new RTMPWorkerFactory(getWorkerName());
        // Workers run single read and write tasks, not whole connections, so a fixed pool of N can
        // serve more than N connections while tasks queue.
        workers = getMaxWorkerThreads() > 0 ? Executors.newFixedThreadPool(getMaxWorkerThreads(), factory)
                                            : Executors.newCachedThreadPool(factory);
        timeoutManager = new TimeoutManager(getServerName() + "-Timeout");
        // Set before the selector thread starts, so its loop sees the server running.
        setRunning(true);
        Thread thread = new Thread(this, getServerName());
        // Daemon, so the selector thread never keeps the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    public void doStopServer()
    {
        super.doStopServer();
        // shutdown lets queued and running tasks finish and interrupts none.
        workers.shutdown();
        timeoutManager.shutdown();
    }

    public void executeThread(Runnable runnable)
    {
        workers.execute(runnable);
    }

    public void scheduleTimeout(TimeoutCapable timeout)
    {
        timeoutManager.scheduleTimeout(timeout);
    }
}
