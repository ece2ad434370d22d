// Stand-in for WebSphere's asynchronous beans API (com.ibm.websphere.asynchbeans), which no
// public repository serves: only the members the RTMP servers call. This one runs each piece of
// work on a new thread (daemon work on a daemon thread); com.ibm.websphere.naming.WsnInitialContextFactory
// hands one out through JNDI.
package com.ibm.websphere.asynchbeans;

/**
 * Runs work on threads.
 */
public class WorkManager
{
    /**
     * Returns no WorkItem here, unlike WebSphere's startWork.
     */
    public void startWork(Work work) throws WorkException
    {
        startWork(work, false);
    }

    public void startWork(Work work, boolean daemon) throws WorkException
    {
        if (work == null)
            throw new WorkException("No work to start");
        Thread t = new Thread(work, "WorkManager-" + work.getClass().getName());
        t.setDaemon(daemon);
        t.start();
    }
}
