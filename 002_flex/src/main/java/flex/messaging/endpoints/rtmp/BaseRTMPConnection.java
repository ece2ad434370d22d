package flex.messaging.endpoints.rtmp;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UUIDUtils;

import java.util.Iterator;
import java.util.List;

/**
 *  This represents a logical connection from a client over
 *  the RTMP protocol.  This might be a RTMPS socket connection
 *  or a RTMPT virtual connection.
 */
public abstract class BaseRTMPConnection extends TimeoutAbstractObject implements RTMPConnection, FlexSessionListener
{
    protected boolean closed;
    protected boolean sniffedProtocol;

    //--------------------------------------------------------------------------
    //
    // Public Constructor
    //
    //--------------------------------------------------------------------------
    /**
     * Create with the time out period for client connections.
     * Turn the incoming RTMP data into an IO stream.
     * Tell them that I'm the listener for any messages to be ack'ed.
     * Create my queue to hold output data.
     *
     * @param timeout
     */
    public BaseRTMPConnection(long timeout)
    {
        super();
        // The timeout period is set before the id and streams are created; it controls when
        // timeout() will later be called.
        this.setTimeoutPeriod(timeout); // set the RTMP client idle timeout
        // Make up a unique id
        this.id = UUIDUtils.createUUID(false);

        inchunks = new TCChunkInputStream();
        // The connection receives both the chunk callbacks and the ack callbacks, which come back
        // through onAck.
        inchunks.setCallbacks(this, this);
        inchunks.getAckContext().setCallbacks(this, this);

        outchunks = new TCChunkOutputStream();

        messageQueue = new TCMessageQueue(outchunks);

        // Unblock the output side so that messages can
        // go out immediately.
        messageQueue.setBlocked(false);
        // The queue starts unblocked and enabled, so isConnected() is true from construction until
        // it is changed.
        messageQueue.setEnabled(true);


    }

    //--------------------------------------------------------------------------
    //
    // Protected/Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private final List<RTMPConnectionCloseListener> closeListeners = new CopyOnWriteArrayList();

    /**
     * Volatile because the writer thread reads this flag after another thread sets it in
     * sendAndClose.
     */
    protected volatile boolean closeAfterWrite;    // For queuing up errors.

    protected boolean closing;   // mark as we are closing the connection.

    /**
     * -1 means the format is not yet set; getActionContext switches to version 3 only when the
     * format is 0.
     */
    protected byte dataFormat = -1;

    protected boolean debug;     // Set to true if we should dump the stream traffic.

    protected FlexClient flexClient;

    protected FlexSession flexSession;

    protected Object id;    // This is our client ID.

    protected TCChunkInputStream inchunks;    // incoming chunk data as a stream.

    protected TCChunkOutputStream outchunks;  // outgoing chunk data as a stream.

    protected RTMPTHandler rtmptHandler;    // Passed to me, if necessary.

    protected TCMessageQueue messageQueue;  // Simple encapsulation of an outgoing message queue of data.

    protected boolean tunneled;      // Shows that this is a RTMPT tunneled connection.

    public ActionContext getActionContext()
    {
        ActionContext context = new ActionContext();
        // Format 0 gives version 3 here; any other value keeps the ActionContext default.
        if (dataFormat == 0)
            context.setVersion(3); // Note, this is to trick things so that everything is AMF3 in the stream
        context.isDebug = debug;

        return context;
    }

    //--------------------------------------------------------------------------
    //
    // Public Accessors
    //
    //--------------------------------------------------------------------------

    public byte getDataFormat()
    {
        return dataFormat;
    }

    public void setDataFormat(byte format)
    {
        this.dataFormat = format;
    }
    public boolean getCloseAfterWrite()
    {
        return closeAfterWrite;
    }
    public void setCloseAfterWrite(boolean value)
    {
        closeAfterWrite = value;
    }
    public boolean isClosing()
    {
        return closing;
    }
    /* (non-Javadoc)
     * @see flex.messaging.endpoints.rtmp.RTMPConnection#isConnected()
     */
    public boolean isConnected()
    {
        // A null or disabled queue counts as disconnected; send() treats a null queue the same
        // way.
        return ((messageQueue != null) && messageQueue.isEnabled());
    }

    public boolean isDebug()
    {
        return debug;
    }
    public void setDebug(boolean d)
    {
        this.debug = d;
    }

    public FlexClient getFlexClient()
    {
        return flexClient;
    }
    public void setFlexClient(FlexClient value)
    {
        flexClient = value;
    }
    public FlexSession getFlexSession()
    {
        return flexSession;
    }
    public Object getId()
    {
        return id;
    }
    public TCChunkInputStream getInChunks()
    {
        return inchunks;
    }
    public TCChunkOutputStream getOutChunks()
    {
        return outchunks;
    }
    public RTMPTHandler getRTMPTHandler()
    {
        return rtmptHandler;
    }
    public TCMessageQueue getTCMessageQueue()
    {
        return messageQueue;
    }
    public boolean isTunneled()
    {
        return tunneled;
    }

    //--------------------------------------------------------------------------
    //
    // Protected/Private Instance Methods
    //
    //--------------------------------------------------------------------------

    /**
     * We now call back to invoke any waiting commands
     * that are queued, as this callback only happens
     * after the streams have been bi-directionally init'ed.
     *
     */
    public void accept(boolean needsConfig,
                       FlexClient flexClient)
    {
        // Send status message to client saying that you've been accepted.
        TCCommand response = new TCCommand();
        // The transaction id 1 matches the connect call that this replies to.
        response.setTrxID(new Integer(1));
        response.setMethodName("_result");
        response.setInfoObj("status","NetConnection.Connect.Success", "Connection succeeded.");

        ActionContext context = this.getActionContext();
        // The objectEncoding reported to the client is taken from the data-format context, before
        // the version is forced to 0 below.
        response.setInfoProperty("objectEncoding", new Double(context.getVersion()));

        if (needsConfig)
        {
            // An empty service description is left out of the reply.
            ConfigMap serverConfig = getServer().getServerEndpoint().getMessageBroker().describeServices(getServer().getServerEndpoint());
            if (serverConfig.size() > 0)
            {
                response.setInfoProperty("serverConfig", serverConfig);
            }
        }

        if (flexClient != null)
            response.setInfoProperty("id",flexClient.getId());

        // Since these are packets that are sent after a handshake, send
        // them back as AMF0 for everything!!
        context.setVersion(0);

        this.send(response.getCommandResponse(context));
    }

    /**
     *  Register callback for close events.
     *
     * @param listener - listener to notify on close.
     */
    public void addCloseListener(RTMPConnectionCloseListener listener)
    {
        // The check and the add are not atomic, so two threads adding the same listener at once
        // may both add it.
        if (!closeListeners.contains(listener))
            closeListeners.add(listener);
    }

    /**
     * When we get ACK messages back from the client, then we need to
     * a) Update the lastSequenceID for that queue
     * b) See if the sequence we just received was a transaction waiting for an ack.
     * c) If there is congestion control data in the stream, we need to pass that along.
     * d) Let all the people know that are waiting for an ACK if this ack message
     * was the one they were waiting for.
     *
     * @param iEvent -the type of event to process.
     * @param pArg1 -context sent with the event to setup callback.
     * @param pArg2 -context sent with the event.
     */
    public void onAck(Object context,
                      int iEvent,
                      Object pArg1,
                      Object pArg2)
    {
        RTMPActionRequest request = new RTMPActionRequest();
        // The flow-control handler fills in request, and request is performed even when the result
        // is false.
        boolean result = outchunks.handleFlowControlEvent(iEvent,pArg1,pArg2,request);
        request.performBy(this);

        // If it was result from the handshake or an ack notification, pretty much
        // we want to write out some data.  So, we'll schedule that now.
        if (result)
            scheduleWrite();
    }

    /**
     * Reject the connection, by sending an error message, and then closing the connection.
     */
    public void reject()
    {
        // Send status message to client saying that the connection was rejected.
        TCCommand response = new TCCommand();
        response.setTrxID(new Integer(1));
        response.setMethodName("_error");
        response.setInfoObj("error", "NetConnection.Connect.Rejected", "Connection rejected.");

        ActionContext context = this.getActionContext();

        // sendAndClose sets closeAfterWrite before queuing, so the connection is closed once the
        // reply has been written.
        this.sendAndClose(response.getCommandResponse(context));

    }

    /**
     * Unregister callback for close events.
     *
     * @see #addCloseListener(RTMPConnectionCloseListener)
     * @param listener - listener notify on close.
     */
    public void removeCloseListener(RTMPConnectionCloseListener listener)
    {
        closeListeners.remove(listener);
    }

    /**
     * Creates an action object, of the command type, and
     * queues it up in the output queue.
     * NOTE: needs to be synchronized for the output queue and
     *      associated variables.
     *
     * @param message
     */
    public synchronized void send(TCMessage message)
    {
        // Silently ignore if we're closed.
        if (messageQueue == null)
            return;

        // Tunneled connections queue output on the thread-local session's tunnel connection, so
        // this path needs an RTMPT FlexSession on the current thread.
        if (!tunneled) // For HTTP tunnels, queuing is done on the tunnel connection.
        {
            messageQueue.queueMessage(message);
            scheduleWrite();
        }
        else
            ((RTMPTFlexSession)FlexContext.getFlexSession()).getTunnelConnection().queueOutboundMessage(message);
    }

    /**
     * Queues up a raw message action on the stream, which
     * might be a connection reject or an error message.
     */
    public synchronized void sendAndClose(TCMessage message)
    {
        // The flag is set before the message is queued, so the writer cannot finish the write and
        // miss the close request.
        closeAfterWrite = true;
        send(message);
    }

    /**
     *  No-op
     */
    public void sessionCreated(FlexSession session)
    {
        // No-op
    }

    /**
     * If the FlexSession is destroyed while this connection is not closing, closed or tunneled,
     * a new session is created on the fly for this connection.
     *
     * NOTE: this may also be the session for the currently processed message, so this is
     *  the hardest code to get right!
     */
    public synchronized void sessionDestroyed(FlexSession session)
    {
        // The replacement session is created only for a live, non-tunneled connection; otherwise
        // the destroyed session is left as it is.
        if (!closing && !closed && !tunneled)
        {
            // This must be read before the session is replaced, while the thread-local value still
            // refers to the old session.
            boolean resetThreadLocalSession = FlexContext.getFlexSession() == session; // only reset the session if we were processing the session that is being destroyed
            session.removeSessionDestroyedListener(this);

            flexSession = RTMPFlexSession.createSession(this);
            // The new session gets the same listener, so if it is destroyed later another
            // replacement is made the same way.
            flexSession.addSessionDestroyedListener(this);
            if (resetThreadLocalSession)
                FlexContext.setThreadLocalSession(flexSession);

            // NOTE: messageQueue is not reset!
        }
    }

    /**
     * Synchronized so that the send and the close do not interleave with each other.
     */
    public synchronized void timeout()
    {
        // Synchronized with send, so the timeout notice and the close flag are queued together.
        if (!tunneled)
        {
            // Send the client a timeout message before closing.
            TCCommand command = new TCCommand();
            command.setMethodName("onstatus");
            command.setInfoObj("status","NetConnection.Connect.Closed", "Connection Timed Out");

            ActionContext context = getActionContext();

            sendAndClose(command.getCommandResponse(context));
        }
        else
        {
            // There is no decent way to notify the client using RTMPT.  They should be polling and have found out the connection was
            // closed.
            close();
        }
    }

    protected void notifyCloseListeners()
    {
        // The list is copy-on-write, so a listener can remove itself during close() without
        // breaking this iteration.
        Iterator iter = closeListeners.iterator();

        while (iter.hasNext())
        {
            ((RTMPConnectionCloseListener)iter.next()).close(this);
        }
    }


}
