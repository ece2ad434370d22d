package flex.messaging.endpoints.rtmp;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;

import flex.messaging.util.TimeoutCapable;
import flex.messaging.util.TimeoutManager;

import java.io.IOException;

/**
 * The RTMP server on blocking sockets (server-class flex.messaging.endpoints.rtmp.LegacyRTMPServer):
 * its accept loop runs on a daemon thread, each connection on a thread of a pool of
 * RTMPWorkerFactory threads (max-worker-threads of them, or as many as needed when that is 0),
 * and idle connections time out through a TimeoutManager.
 */
public class LegacyRTMPServer extends BaseLegacyRTMPServer
{
    private ExecutorService workers;
    private TimeoutManager timeoutManager;

    public void doStartServer()
    {
        super.doStartServer();
        RTMPWorkerFactory factory = new RTMPWorkerFactory(getWorkerName());
        // Each connection holds a worker for its whole life. With N > 0, only N connections are
        // served at once and later ones wait in the pool's queue.
        workers = getMaxWorkerThreads() > 0 ? Executors.newFixedThreadPool(getMaxWorkerThreads(), factory)
                                            : Executors.newCachedThreadPool(factory);
        timeoutManager = new TimeoutManager(getServerName() + "-Timeout");
        // Set before the accept thread starts, so its loop sees the server running.
        setRunning(true);
        Thread thread = new Thread(this, getServerName());
        // Daemon, so the accept thread never keeps the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Also closes the accept socket, which ends the accept loop, and the open connections.
     */
    public void doStopServer()
    {
        super.doStopServer();
        try
        {
            if (acceptSocket != null)
                acceptSocket.close();
        }
        catch (IOException ignore)
        {
        }
        // Copied first, because close removes each connection from the map being walked.
        Object[] open = connections.values().toArray();
        for (int i = 0; i < open.length; i++)
            ((LegacyRTMPConnection)open[i]).close();
        // shutdown lets running tasks finish and interrupts none.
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
