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
 * Legacy RTMP server with support for WebSphere server.
 */
public class WebSphereLegacyRTMPServer extends BaseLegacyRTMPServer implements Work
{
    /**
     * Config key naming the JNDI location of the WebSphere work manager; there is no default, so
     * the channel must set it.
     */
    private static final String WEBSPHERE_WORKMANAGER_JNDI_NAME = "websphere-workmanager-jndi-name";

    private WorkManager wm;

    /**
     * Constructs a new <tt>WebSphereLegacyRTMPServer</tt> instance with the specified configuration settings.
     * 
     * @param settings The configuration settings.
     */    
    public WebSphereLegacyRTMPServer(ChannelSettings settings)
    {
        super();
        // Retrieve and cast the works manager from WebSphere.
        ConfigMap properties = settings.getProperties();
        String workmanager = properties.getPropertyAsString(WEBSPHERE_WORKMANAGER_JNDI_NAME, null);
        // Fails construction when the key is absent, before any JNDI lookup, so a server is never
        // built without a work manager.
        if (workmanager == null)
        {
            RTMPException re = new RTMPException();
            re.setMessage(10141);
            throw re;
        }
        try
        {
            InitialContext ic = new InitialContext();
            // The cast fails with ClassCastException, not NamingException, if the bound object is
            // not a WorkManager.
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
        // The base start runs first; the server is marked running before the work manager
        // starts this work and unmarked if it refuses it.
        super.doStartServer();
        setRunning(true); // before the work starts, so run() finds the server running
        try
        {
            // Runs this server as daemon (long-lived) work on the work manager; a refusal is
            // rethrown.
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
     * Executes an RTMP reader/writer using a WebSphere work manager thread.
     */
    public void executeThread(Runnable r)
    {
        try
        {
            // Each reader or writer is wrapped as work; if it cannot start, the error is logged
            // only and the runnable never runs.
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
        // WebSphere calls release when it wants the work to end, so the server is stopped here.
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

        /**
         * Adapts a plain Runnable to the work manager's Work type.
         */
        public WebSphereRunnable(Runnable r)
        {
            this.r = r;
        }

        public void run()
        {
            r.run();
        }

        /**
         * Nothing to stop; the wrapped runnable is not told of the release.
         */
        public synchronized void release()
        {
        }
    }
}
