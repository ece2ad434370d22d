package flex.messaging.endpoints.rtmp;

import flex.messaging.FlexSession;
import flex.messaging.client.FlexClient;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

/**
 * The RTMPTFlexSession class is the subclass of FlexSession used when
 * Flash Players are connecting to a Flex server over RTMP tunneled with HTTP.
 *
 * @see flex.messaging.endpoints.rtmp.RTMPTConnection
 */
public class RTMPTFlexSession extends FlexSession
{
    //--------------------------------------------------------------------------
    //
    // Private Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Private constructor.
     *
     * @param tunnelConnection The underlying tunnel connection for this session.
     */
    private RTMPTFlexSession(RTMPTConnection tunnelConnection)
    {
        // Field initializers run right after super(), so id is already set when the debug line
        // below calls getId().
        super();
        
        this.tunnelConnection = tunnelConnection;

        if (Log.isDebug())
        {
            Log.getLogger("Endpoint.FlexSession").debug(
                "FlexSession created with id '" + getId() + "' for a tunneled RTMPT client connection.");
        }
    }

    //--------------------------------------------------------------------------
    //
    // Public Static Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Creates an RTMPTFlexSession for an underlying tunnel connection.
     *
     * @param tunnelConnection The underlying tunnel connection.
     * @return The RTMPTFlexSession created.
     */
    public static RTMPTFlexSession createSession(RTMPTConnection tunnelConnection)
    {
        RTMPTFlexSession session = new RTMPTFlexSession(tunnelConnection);
        // Listeners are notified only after the constructor finishes, so they always see the
        // tunnel connection set.
        session.notifyCreated();
        return session;
    }

    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the client for this session.
     *
     * @return Client for the session.
     */
    public FlexClient getFlexClient()
    {
        // flexClient is read and written under the session's lock, so a value set by one thread is
        // visible to others.
        synchronized (lock)
        {
            return flexClient;
        }
    }

    /**
     * Sets a FlexClient on this session.
     * This method is called to set the client instance for this session.
     *
     * @param value Client for the session.
     */
    public void setFlexClient(FlexClient value)
    {
        synchronized (lock)
        {
            flexClient = value;
        }
    }

    /** Client for this session. */
    private FlexClient flexClient;

    /** Unique identifier for this session. */
    private final String id = UUIDUtils.createUUID(false);

    /**
     * Returns the unique identifier for the session.
     *
     * @return The session's unique identifier.
     */
    public String getId()
    {
        return id;
    }

    /** The tunnel connection for this session. */
    private final RTMPTConnection tunnelConnection;

    /**
     * Returns the underlying tunnel connection for this session.
     *
     * @return The RTMPTConnection for this session.
     */
    public RTMPTConnection getTunnelConnection()
    {
        return tunnelConnection;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    // Indicates whether this type of FlexSession supports push operations. 
    public boolean isPushSupported()
    {
        return true;
    }

    // Enqueues a message to be pushed to the client.
    public void push(Message message)
    {
        // Pushed messages are only queued. They reach the client in the response to its next
        // tunnel request.
        tunnelConnection.queueOutboundMessage(message);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    // Methods required to be implemented by subclasses.

    protected void internalInvalidate()
    {
        // Invalidation only logs here. The tunnel connection stays open, and
        // RTMPTConnection.sessionDestroyed supplies a new session unless the tunnel is closing.
        if (Log.isDebug())
        {
            Log.getLogger("Endpoint.FlexSession").debug(
                "FlexSession with id '" + getId() + "' for a tunneled RTMPT client connection has been invalidated.");
        }
    }
}
