package flex.messaging.endpoints.rtmp;

import flex.messaging.io.tcchunk.TCMessage;

import java.util.ArrayList;

/**
 * A single request received over an RTMPT tunnel; requests are ordered by sequence number.
 */
public class RTMPTRequest implements RTMPConnectionCloseListener, Comparable
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    public static final String OPEN_COMMAND = "open";
    public static final String SEND_COMMAND = "send";
    public static final String IDLE_COMMAND = "idle";
    public static final String CLOSE_COMMAND = "close";

    /**
     * This value and the HTTP version and MIME strings below are plain header values.
     */
    public static final String RTMPT_1 = "RTMPT1";
    public static final String HTTP_1_0 = "HTTP/1.0";
    public static final String HTTP_1_1 = "HTTP/1.1";
    public static final String RTMP_MIME_TYPE = "application/x-fcs";

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an RTMPTRequest.
     *
     * @param connection The RTMPConnection handling this request.
     */
    public RTMPTRequest(RTMPConnection connection)
    {
        // The request listens for the socket connection closing until complete() or close()
        // unregisters it. A request that is never completed stays registered.
        this.connection = connection;
        this.connection.addCloseListener(this);
    }

    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    private String command;

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String value)
    {
        command = value;
    }

    private RTMPConnection connection;

    /**
     * Returns the connection for this request.
     *
     * @return The RTMPConnection for this request.
     */
    public RTMPConnection getConnection()
    {
        return connection;
    }

    /** Unique identifier for the rtmp connection. */
    private String connectionId;

    /**
     * Returns the unique identifier for the rtmp connection.
     * @return Unique identifier for the rtmp connection.
     */
    public String getConnectionId()
    {
        return connectionId;
    }

    /**
     * Sets the unique identifier for the rtmp connection.
     */
    public void setConnectionId(String value)
    {
        connectionId = value;
    }

    /** The http servlet request wrapper for this request. */
    private RTMPTHttpServletRequest servletRequest;

    /**
     * Returns the http servlet request wrapper for this request.
     *
     * @return The http servlet request wrapper for this request.
     */
    public RTMPTHttpServletRequest getServletRequest()
    {
        return servletRequest;
    }

    /**
     * Sets the http servlet request wrapper for this request.
     *
     * @param value The http servlet request wrapper for this request.
     */
    public void setServletRequest(RTMPTHttpServletRequest value)
    {
        servletRequest = value;
    }

    /** Version of http. */
    private String httpVersion;

    /**
     * Returns the version of http.
     *
     * @return HTTP version.
     */
    public String getHttpVersion()
    {
        return httpVersion;
    }

    /**
     * Sets the version of http.
     *
     * @param value HTTP version.
     */
    public void setHttpVersion(String value)
    {
        httpVersion = value;
    }

    /** Indicates whether "connection: keep-alive header was set. */
    private boolean keepAlive;

    /**
     * Returns whether the "connection: keep-alive" header was set.
     *
     * @return Keep-alive flag.
     */
    public boolean isKeepAlive()
    {
        return keepAlive;
    }

    /**
     * Sets whether the "connection: keep-alive" header was set.
     *
     * @param value Keep-alive flag.
     */
    public void setKeepAlive(boolean value)
    {
        keepAlive = value;
    }

    /** List of RTMP messages in this request. */
    private ArrayList messages;
    
    /**
     * Returns list of RTMP messages in this request.
     * 
     * @return List of RTMP messages.
     */
    public ArrayList getMessages()
    {
        return messages;
    }

    /** Mime type for this request. */
    private String mimeType = RTMP_MIME_TYPE;

    /**
     * Returns the mime type for this request.
     *
     * @return The mime type for this request.
     */
    public String getMimeType()
    {
        return mimeType;
    }

    /**
     * Sets the mime type for this request.
     *
     * @param value The mime type for this request.
     */
    public void setMimeType(String value)
    {
        mimeType = value;
    }

    /** HTTP header for the RTMP version the client wants to use. */
    private String rtmptVersion;

    public String getRTMPTVersion()
    {
        return rtmptVersion;
    }

    public void setRTMPTVersion(String value)
    {
        rtmptVersion = value;
    }

    /** Order within the session stream which should be a monotonically increasing integer. */
    private int sequenceNumber;

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(int value)
    {
        sequenceNumber = value;
    }

    /** Client's timestamp for this request. */
    private long timestamp;

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long value)
    {
        timestamp = value;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Adds a message to this request's message list.
     *
     * @param message The message to add.
     */
    public void addMessage(TCMessage message)
    {
        // The list is created lazily, so getMessages returns null for a request with no messages.
        // processRequest skips dispatch in that case.
        if (messages == null)
          messages = new ArrayList();
        messages.add(message);
    }

    /**
     * Called by the RTMPConnection when it is being closed.
     *
     * @param conn The RTMPConnection being closed.
     */
    public void close(RTMPConnection conn)
    {
        // If we're being called, then the connection is already closed.
        connection.removeCloseListener(this);
        // Without a connection id, or with an id no longer registered, only the listener is
        // removed. RTMPTConnection.close ignores repeat calls.
        if (connectionId != null)
        {
            // Tell the tunnel connection to close as well.
            RTMPTConnection tunnelConnection = RTMPTConnection.getConnection(connectionId);
            if (tunnelConnection != null)
            {
                tunnelConnection.close();
            }
        }
    }

    /**
     * Compares this request's sequence number to another RTMPTRequest.
     *
     * @param other Another RTMPTRequest.
     * @return < 0, 0, or > 0 indicating the sort order of this request.
     */
    public int compareTo(Object other)
    {
        // Orders requests by ascending sequence number, so the PriorityQueue head is always the
        // lowest one. Two requests with the same number compare equal.
        return sequenceNumber - ((RTMPTRequest) other).sequenceNumber;
    }

    /**
     * Releases the resources used by this request.
     */
    public void complete()
    {
        connection.removeCloseListener(this);
    }

    //--------------------------------------------------------------------------
    //
    // Overriden Public Methods
    //
    //--------------------------------------------------------------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[RTMPTRequest: command=").append(getCommand());
        sb.append(", connectionId=").append(connectionId);
        sb.append(", sequenceNumber=").append(sequenceNumber);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", HttpVersion=").append(httpVersion);
        sb.append(", keepAlive=").append(keepAlive);
        sb.append(", mimeType=").append(mimeType);
        // A request with no messages reports 0 rather than failing on the null list.
        sb.append(", messageCount=").append((messages != null) ? messages.size() : 0);
        sb.append("]");
        return sb.toString();
    }
}
