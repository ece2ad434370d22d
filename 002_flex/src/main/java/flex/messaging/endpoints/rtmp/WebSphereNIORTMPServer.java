package flex.messaging.endpoints.rtmp;

import com.ibm.websphere.asynchbeans.Work;
import com.ibm.websphere.asynchbeans.WorkException;
import com.ibm.websphere.asynchbeans.WorkManager;

import flex.messaging.config.ChannelSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.util.TimeoutCapable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * NIO RTMP server with support for WebSphere server.
 */
public class WebSphereNIORTMPServer extends BaseNIORTMPServer implements Work
{
    private static final String WEBSPHERE_WORKMANAGER_JNDI_NAME = "websphere-workmanager-jndi-name";
    private WorkManager wm;

    /**
     * Constructs a new <tt>WebSphereNIORTMPServer</tt> instance with the specified configuration settings.
     * 
     * @param settings The configuration settings.
     */    
    public WebSphereNIORTMPServer(ChannelSettings settings)
    {
        super();
        // Retrieve and cast the works manager from WebSphere.
        ConfigMap properties = settings.getProperties();
        // No default; a missing JNDI name fails construction with message 10141.
        String workmanager = properties.getPropertyAsString(WEBSPHERE_WORKMANAGER_JNDI_NAME, null);
        if (workmanager == null)
        {
            RTMPException re = new RTMPException();
            re.setMessage(10141);
            throw re;
        }
        try
        {
            InitialContext ic = new InitialContext();
            // A bound object that is not a WorkManager causes a ClassCastException here.
            wm = (WorkManager)ic.lookup(workmanager);
        } catch (NamingException ne) {
            RTMPException re = new RTMPException();
            re.setMessage(10142, new Object[] {workmanager});
            re.setRootCause(ne);
            throw re;
        }
    }

    /**
     * Runs the server on the WebSphere work manager thread.
     */
    public void doStartServer()
    {
        super.doStartServer();
        setRunning(true); // before the work starts, so run() finds the server running
        try
        {
            // Daemon work so the server loop can run indefinitely; on refusal the error is
            // rethrown and the server is marked not running.
            wm.startWork(this, true /* daemon */);
        }
        catch (WorkException we)
        {
            setRunning(false);
            RTMPException re = new RTMPException();
            re.setMessage(10143);
            re.setRootCause(we);
            throw re;
        }
    }

    /**
     * Executes a NIO-based RTMP reader/writer using a WebSphere work manager thread.
     */
    public void executeThread(Runnable r)
    {
        try
        {
            // Failure to start the reader or writer is only logged and the runnable is dropped.
            wm.startWork(new WebSphereRunnable(r));
        }
        catch (WorkException we)
        {
            Log.getLogger("Endpoint.RTMP").
                    error("Unable to start WebSphere RTMPReader/RTMPWriter.", we);
        }
    }

    /**
     * Stops the server when WebSphere releases this work.
     */
    public synchronized void release()
    {
        // Stops the server when WebSphere releases this work.
        stopServer();
    }

    /**
     * Not implemented.
     */
    public void scheduleTimeout(TimeoutCapable connection)
    {
    }

    /**
     * Runnable for an RTMP connection.
     */
    private class WebSphereRunnable implements Work
    {
        private Runnable r;

        public WebSphereRunnable(Runnable r)
        {
            this.r = r;
        }

        public void run()
        {
            r.run();
        }

        /**
         * Release is ignored; the wrapped runnable keeps running until it ends itself.
         */
        public synchronized void release()
        {
        }
    }
}
