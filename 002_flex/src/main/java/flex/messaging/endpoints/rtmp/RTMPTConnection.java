package flex.messaging.endpoints.rtmp;

import edu.emory.mathcs.backport.java.util.PriorityQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.TCChunkFlowControlListener;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * An RTMPTConnection represents the conversation between a servlet container and a Flash Player
 * client connected over HTTP.
 *
 * The equivalent RTMP connection for communicating over a socket is the
 * <code>RTMPSocketConnection</code> class.
 *
 * @see flex.messaging.endpoints.rtmp.RTMPConnection
 */
public class RTMPTConnection extends TimeoutAbstractObject implements FlexSessionListener, TCChunkFlowControlListener
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    /** Amount of polling time a client can idle between sending to the server. */
    private static final int MAX_IDLE_POST_INTERVAL_MILLIS = 4000;

    /** Duration the server is willing to wait before sending an ack. */
    private static final int MAX_IDLE_ACK_INTERVAL_MILLIS = 4000;

    //--------------------------------------------------------------------------
    //
    // Private Static Variables
    //
    //--------------------------------------------------------------------------

    /** Thread-safe map of RTMPTConnection objects. Key is the connection id (clientid/tunnelid). */
    private static final Map connections = new ConcurrentHashMap();

    //--------------------------------------------------------------------------
    //
    // Public Static Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a new tunnel connection.
     *
     * @param timeout The maximum amount of time to wait for a pending outbound message before returning.
     * @param context The ActionContext from the previous response that created this connection.
     * @return New RTMPTConnection instance.
     */
    public static RTMPTConnection createConnection(long timeout, ActionContext context)
    {
        // The connection is registered before it is returned, so getConnection can find it by the
        // same id the client will send back.
        RTMPTConnection conn = new RTMPTConnection(timeout, context);
        connections.put(conn.getId(), conn);
        return conn;
    }

    /**
     * Gets the specified RTMPTConnection instance.
     *
     * @param id The connection id (clientid/tunnelid).
     * @return The RTMPTConnection instance.
     */
    public static RTMPTConnection getConnection(String id)
    {
        // Returns null for an unknown id; RTMPTRequest.close relies on that check.
        return (RTMPTConnection) connections.get(id);
    }

    //--------------------------------------------------------------------------
    //
    // Private Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Private constructor.
     *
     * @param timeout The maximum amount of time to wait for a pending outbound message before returning.
     * @param context The ActionContext from the previous response that created this connection.
     */
    private RTMPTConnection(long timeout, ActionContext context)
    {
        // Both the stream and its ack context report back to this object, so onAck receives flow
        // control events before any input is read.
        inchunks = new TCChunkInputStream();
        inchunks.setCallbacks(this, this);
        inchunks.getAckContext().setCallbacks(this, this);
        outchunks = new TCChunkOutputStream();

        // The message queue writes into outchunks and starts unblocked and enabled, so messages
        // can flow right away.
        messageQueue = new TCMessageQueue(outchunks);
        messageQueue.setBlocked(false);
        messageQueue.setEnabled(true);
        setTimeoutPeriod(timeout);

        // context is assigned before the session is created, because timeout() uses it to build
        // the closing status response.
        this.context = context;
        flexSession = RTMPTFlexSession.createSession(this);
        // Registering as listener lets sessionDestroyed swap in a fresh session for as long as the
        // tunnel is open.
        flexSession.addSessionDestroyedListener(this);
    }

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    /** Used for all synchronization. */
    private final Object lock = new Object();

    /** The context of the last response written to the client. */
    private final ActionContext context;

    /** Indicates whether we are in the process of closing the flex session. */
    private boolean closing;

    /** Indicates whether this tunnel connection has been closed. */
    private boolean closed;

    /** Counter for the number of consecutive idle requests from the client. */
    private int emptyRequests;

    /** Counter for the number of consecutive empty responses from the server. */
    private int emptyResponses;

    /** List of outbound messages queued by the server to be sent to the client. */
    private ArrayList outboundMessages = new ArrayList();

    /** Use for synchronizing all messages read/write operations. */
    private final Object outboundMessagesLock = new Object();

    /** Value used to override the maximum time to wait for a pending outbound message. */
    private int overrideIdlePostDelay = -1;

    /** Time of last request. */
    private volatile long lastUse;

    /** Sequence number of the next request to process. */
    private int readSequenceNumber = 0;

    /** Queue of requests for processing. */
    private final PriorityQueue requestQueue = new PriorityQueue();

    /** The Flex session for this tunnel connection. */
    private RTMPTFlexSession flexSession;

    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the Flex session for this tunnel connection.
     *
     * @return The Flex session for this tunnel connection.
     */
    public RTMPTFlexSession getFlexSession()
    {
        return flexSession;
    }

    /** Unique identifier for this tunnel connection (clientid/tunnelid). */
    private final String id = UUIDUtils.createUUID(false).substring(1).replaceAll("-", "");

    /**
     * Returns the unique identifier for this tunnel connection (clientid/tunnelid).
     *
     * @return Unique identifier for this tunnel connection (clienid/tunnelid).
     */
    public String getId()
    {
        return id;
    }

    //--------------------------------------------------------------------------
    //
    // Protected Variables
    //
    //--------------------------------------------------------------------------

    /** Implementation of the input stream for messages from the client. */
    protected TCChunkInputStream inchunks;

    /** Implementation of the output stream for messages queued for the client. */
    protected TCChunkOutputStream outchunks;

    /** Queue of messages for the client. */
    protected TCMessageQueue messageQueue;

    //--------------------------------------------------------------------------
    //
    // Package Protected Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the TCChunkInputStream for this tunnel connection.
     *
     * @return The TCChunkInputStream for this tunnel connection.
     */
    TCChunkInputStream getInChunks()
    {
        return inchunks;
    }

    /**
     * Returns the TCChunkOutputStream for this tunnel connection.
     *
     * @return The TCChunkOutputStream for this tunnel connection.
     */
    TCChunkOutputStream getOutChunks()
    {
        return outchunks;
    }

    /**
     * Returns the TCMessageQueue for this tunnel connection.
     *
     * @return The TCMessageQueue for this tunnel connection.
     */
    TCMessageQueue getTCMessageQueue()
    {
        return messageQueue;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Closes this tunnel connection and releases its resources.
     */
    public void close()
    {
        // Close runs in two phases. The closing flag is set under the lock, and the session is
        // invalidated outside it. Invalidation fires sessionDestroyed, which sees closing and
        // returns instead of creating a replacement session. A second call, or a call made while a
        // close is in progress, returns at once.
        synchronized (lock)
        {
            if (closed || closing)
                return;

            this.closing = true;
        }

        // Cancelling first keeps timeout() from firing and queueing a second close for a
        // connection that is already shutting down.
        cancelTimeout();
        connections.remove(id); // later requests for this id get the close response

        if (flexSession != null)
            flexSession.invalidate();

        synchronized (lock)
        {
            this.closed = true;
            this.closing = false;
        }
    }


    /**
     * The onAck hook for flow control events which are queued on TCChunkOutputStream.
     *
     * @param iEvent the flow control event type
     * @param pArg1 entity specific event argument
     * @param pArg2 entity specific event argument
     */
    public void onAck(Object context, int iEvent, Object pArg1, Object pArg2)
    {
        // Each flow control event gets its own request object.
        RTMPActionRequest request = new RTMPActionRequest();
        outchunks.handleFlowControlEvent(iEvent, pArg1, pArg2, request);
    }

    /**
     * Adds a message to the list of outbound messages to send to the client.
     *
     * @param message The message to send.
     */
    public void queueOutboundMessage(TCMessage message)
    {
        if (Log.isDebug())
        {
            Log.getLogger("Protocol.RTMPT").debug(
                    "Queueing message for RTMPTConnection '" + id + "'. Message: " + message.toString());
        }

        // The list is changed under outboundMessagesLock, while waiters are woken on the list's
        // own monitor. That monitor is the one an idle request in processRequest waits on, so a
        // new message makes the idle request answer early.
        synchronized (outboundMessagesLock)
        {
            outboundMessages.add(message);
        }
        synchronized (outboundMessages)
        {
            outboundMessages.notifyAll();
        }
    }

    /**
     * Adds a normal message to the list of outbound messages to send to the client.
     * This usually comes from the client session when pushing data to the client.
     *
     * @param message The message to send.
     */
    public void queueOutboundMessage(Message message)
    {
        if (Log.isDebug())
        {
            Log.getLogger("Protocol.RTMPT").debug(
                    "Queueing message for RTMPTConnection '" + id + "'. Message: " + message.toString());
        }

        // Same locking and wake-up as the TCMessage overload above.
        synchronized (outboundMessagesLock)
        {
            outboundMessages.add(message);
        }
        synchronized (outboundMessages)
        {
            outboundMessages.notifyAll();
        }
    }

    //--------------------------------------------------------------------------
    //
    // Implementation of FlexSessionListener interface
    //
    //--------------------------------------------------------------------------

    public void sessionCreated(FlexSession session) { }

    /**
     * Only a session destroyed while the tunnel is open is replaced. During or after close() the
     * method returns, so no orphan session is created.
     */
    public void sessionDestroyed(FlexSession session)
    {
        // When a flex session has been destroyed, remove it from our flex session listener and create a new one.
        synchronized (lock)
        {
            if (closing || closed)
                return;

            // If this is the current FlexSession of the currently executing thread;
            // replace it with the new FlexSession.
            boolean resetThreadLocalSession = FlexContext.getFlexSession() == session;

            // The old session is unhooked before the new one is hooked, so this listener is
            // registered on exactly one session at a time.
            session.removeSessionDestroyedListener(this);
            flexSession = RTMPTFlexSession.createSession(this);
            flexSession.addSessionDestroyedListener(this);

            // The thread-local session is only swapped when it still points at the destroyed one,
            // so other threads' contexts are left alone.
            if (resetThreadLocalSession)
                FlexContext.setThreadLocalSession(flexSession);
        }
    }

    //--------------------------------------------------------------------------
    //
    // Implementation of TimeoutAbstractObject interface
    //
    //--------------------------------------------------------------------------

    public void timeout()
    {
        // Add close command to response.
        TCCommand command = new TCCommand();
        // The closed status is queued before close() runs, so a waiting or upcoming poll can still
        // deliver it to the client.
        command.setMethodName("onstatus");
        command.setInfoObj("status", "NetConnection.Connect.Closed", "Connection Timed Out");
        queueOutboundMessage(command.getCommandResponse(this.context));

        synchronized (outboundMessages)
        {
            outboundMessages.notifyAll();
        }

        // Cleanup and terminate this session.
        close();
    }

    //--------------------------------------------------------------------------
    //
    // Package Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the delay in milliseconds that the client should wait before
     * the next poll if no data is being sent / received.
     *
     * @return The idle post delay (in milliseconds).
     */
    int getClientPostDelay()
    {
        // Backoff for the client's next idle poll. An override takes precedence. 0 is returned
        // after a non-empty response. Otherwise the value is 2^n ms, capped at 4000 ms. For
        // example, n=1 gives 2, n=11 gives 2048, and n=12 gives 4096, which is returned as 4000.
        synchronized (lock)
        {
            if (overrideIdlePostDelay != -1)
                return overrideIdlePostDelay;

            if (emptyResponses == 0)
                return 0;

            // The limit of 20 keeps the shift far below 31, where 1 << n would overflow int. Any
            // higher count returns the maximum directly.
            if (emptyResponses <= 20)
            {
                // Exponentially back off idle polling, but absolutely no more than the max.
                int idleDelay = 1 << emptyResponses;
                return (idleDelay < RTMPTConnection.MAX_IDLE_POST_INTERVAL_MILLIS) ? idleDelay : RTMPTConnection.MAX_IDLE_POST_INTERVAL_MILLIS;
            }

            // If we've got a large number of polls return MAX.
            return RTMPTConnection.MAX_IDLE_POST_INTERVAL_MILLIS;
        }
    }

    /**
     * Sets the idle post delay. This normally does nothing, since the server has a default waiting time before it returns data to the client.
     * A value (in milliseconds) can be set to override the default waiting time.
     *
     * @param value Number of milliseconds for override default. -1 resets the default.
     */
    void setClientPostDelay(int value)
    {
        synchronized (lock)
        {
            // Clamps the override. A negative value restores the computed backoff (-5 becomes -1),
            // and anything above the maximum is cut down (10000 becomes 4000).
            if (value < 0)
                overrideIdlePostDelay = -1;
            else if (value > MAX_IDLE_POST_INTERVAL_MILLIS)
                overrideIdlePostDelay = MAX_IDLE_POST_INTERVAL_MILLIS;
            else
                overrideIdlePostDelay = value;

            if (Log.isInfo() && overrideIdlePostDelay > -1)
            {
                Log.getLogger("Protocol.RTMPT").info(
                    "Overriding idle post delay to: " + overrideIdlePostDelay + "ms.");
            }
        }
    }

    /**
     * Returns the list of outbound messages queued for the client. Resets the message list
     * once it has been copied.
     *
     * @return List of outbound messages queued for the client.
     */
    ArrayList getOutboundMessages()
    {
        ArrayList currentOutboundMessage;

        // The list is swapped rather than copied. The caller owns the returned list, which is
        // never null but may be empty. Later messages go to the new list.
        synchronized (outboundMessagesLock)
        {
            currentOutboundMessage = this.outboundMessages;
            this.outboundMessages = new ArrayList();
        }

        return currentOutboundMessage;
    }

    /**
     * Increments the number of consecutive times the server has returned an empty response to the client.
     */
    void incrementEmptyResponses()
    {
        synchronized (lock)
        {
            this.emptyResponses++;
        }
    }

    /**
     * Processes an RTMPTRequest object. Requests are sorted and processed in the
     * order they are received.
     *
     * @param request RTMPTRequest object to process.
     */
    void processRequest(RTMPTRequest request)
    {
        boolean doPollWait = false;

        // Add request to our queue and process all requests
        // with known sequence numbers, starting with the first request.
        RTMPTRequest queuedRequest;
        // Requests may arrive out of order over separate HTTP requests. They are held in the
        // priority queue and only run when their number equals readSequenceNumber. A gap leaves
        // later requests queued until the missing one shows up on another call.
        synchronized (lock)
        {
            // A null request only drains requests that are already queued.
            if (request == null)
            {
                queuedRequest = (RTMPTRequest) requestQueue.peek();
            }
            else if (request.getSequenceNumber() < readSequenceNumber)
            {
                // We're repeating the current one.
                // Make sure we don't try to dispatch any messages since they
                // have already been processed.
                request.setCommand(RTMPTRequest.CLOSE_COMMAND);
                // A request numbered below readSequenceNumber has already been handled. Rewriting
                // it to close makes sure its messages are never dispatched again.
                queuedRequest = request;
            }
            else
            {
                requestQueue.add(request);
                queuedRequest = (RTMPTRequest) requestQueue.peek();
            }

            while ((queuedRequest != null) && (queuedRequest.getSequenceNumber() == readSequenceNumber))
            {
                queuedRequest = (RTMPTRequest) requestQueue.poll();
                readSequenceNumber++;

                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Processing RTMPT request: " + String.valueOf(queuedRequest));

                // Open does not consume a sequence number, so the ack reports the number the
                // client should use next.
                if (queuedRequest.getCommand().equals(RTMPTRequest.OPEN_COMMAND))
                {
                    // Keep the readSequenceNumber at its current value,
                    // so the ack will have an accurate sequence number.
                    readSequenceNumber--;
                    queuedRequest.getConnection().getRTMPTHandler().wrap(queuedRequest, null);
                }
                else if (queuedRequest.getCommand().equals(RTMPTRequest.SEND_COMMAND))
                {
                    // A send resets the idle tracking and the server ack backoff.
                    updateLastUse();
                    this.emptyRequests = 0;

                    // Get server and connection objects from the request.
                    RTMPConnection connection = queuedRequest.getConnection();
                    AbstractRTMPServer server = connection.getServer();

                    // Process the request only if there is a message list.
                    ArrayList messages = queuedRequest.getMessages();
                    if (messages != null)
                    {
                        // Thread locals are set for the length of the dispatch, so message
                        // handling sees this tunnel's session and HTTP request. They are cleared
                        // afterwards so the worker thread does not carry them into unrelated work.
                        // Messages are dispatched in list order.
                        FlexContext.setThreadLocalObjects(null, this.flexSession, server.getServerEndpoint().getMessageBroker());
                        FlexContext.setThreadLocalTunnelHttpRequest(queuedRequest.getServletRequest());

                        Iterator iter = messages.iterator();
                        while (iter.hasNext())
                        {
                            TCMessage message = (TCMessage) iter.next();
                            server.dispatchMessage(connection, message);
                        }

                        FlexContext.setThreadLocalTunnelHttpRequest(null);
                        FlexContext.clearThreadLocalObjects();
                    }

                    connection.getRTMPTHandler().wrap(queuedRequest, this);
                }
                else if (queuedRequest.getCommand().equals(RTMPTRequest.IDLE_COMMAND))
                {
                    // Each consecutive idle poll lengthens the server's ack delay. For example,
                    // after 3 idle polls the delay is 8 ms.
                    this.emptyRequests++;
                    if (!hasOutboundMessages())
                    {
                        // If no messages to queue, then wait for the server ack delay.
                        // Otherwise, if there is a message to send back to the client, we skip the wait.
                        doPollWait = true;
                        // Leaving the loop leaves any later queued requests for a following call.
                        // The wait happens below, outside the lock, so senders and other requests
                        // are not blocked meanwhile.
                        break; // Don't process any more requests below.
                    }

                    // An outbound message was queued, so send it to the client.
                    queuedRequest.getConnection().getRTMPTHandler().wrap(queuedRequest, this);
                }
                else if (queuedRequest.getCommand().equals(RTMPTRequest.CLOSE_COMMAND))
                {
                    // Now close this tunnel connection.
                    ((BaseRTMPConnection) queuedRequest.getConnection()).setCloseAfterWrite(true);
                    // The close-after-write flag is set before wrap, so the response is written
                    // before the socket is closed. close() reacquires the same lock on this
                    // thread, which Java monitors allow.
                    queuedRequest.getConnection().getRTMPTHandler().wrap(queuedRequest, null);
                    close();
                }
                queuedRequest = (RTMPTRequest) requestQueue.peek(); // the next request, if it is due
            }
        }

        // Wait outside of lock.
        if (queuedRequest != null && doPollWait)
        {
            // getServerAckDelay() exponentially increases up to MAX_IDLE_ACK_INTERVAL_MILLIS.
            int pollWaitIntervalMillis = getServerAckDelay();
            // Waits on the list's monitor, the one queueOutboundMessage notifies, so the wait ends
            // early once a message is queued.
            synchronized (outboundMessages)
            {
                // An interrupt just ends the wait early, and the ack is still sent.
                try
                {
                     // Wait for messages or timeout.
                    outboundMessages.wait(pollWaitIntervalMillis);
                }
                catch (InterruptedException ignore) { }
            }

            // Repeat lock.
            synchronized (lock)
            {
                // Send ack.
                queuedRequest.getConnection().getRTMPTHandler().wrap(queuedRequest, this);
            }
        }
    }

    /**
     * Resets the number of consecutive times the server has returned an empty resposne to the client.
     */
    void resetEmptyResponses()
    {
        synchronized (lock)
        {
            this.emptyResponses = 0;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the delay before the server answers an idle request.
     *
     * @return The server's ack delay.
     */
    private int getServerAckDelay()
    {
        // Same backoff shape as getClientPostDelay, driven by consecutive idle requests. With 1
        // idle request the delay is 2 ms, with 11 it is 2048 ms, and from 12 onward it is 4000 ms.
        synchronized (lock)
        {
            if (this.emptyRequests == 0)
                return 0;

            if (this.emptyRequests <= 20)
            {
                // Exponentially back off idle polling, but absolutely no more than the max.
                int idleDelay = 1 << this.emptyRequests;
                return (idleDelay < MAX_IDLE_ACK_INTERVAL_MILLIS) ? idleDelay : MAX_IDLE_ACK_INTERVAL_MILLIS;
            }

            // If we've got a large number of idle polls then throttle back our ack rate.
            return MAX_IDLE_ACK_INTERVAL_MILLIS;
        }
    }

    /**
     * Checks whether the server has any outbound message.
     *
     * @return true if there is at least one message queued.
     */
    private boolean hasOutboundMessages()
    {
        synchronized (outboundMessagesLock)
        {
            return !outboundMessages.isEmpty();
        }
    }
}
