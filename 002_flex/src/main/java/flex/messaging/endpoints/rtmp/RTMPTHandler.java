/*
 * Parses RTMPT HTTP POST requests from bytes arriving on an RTMPConnection and builds the HTTP
 * responses sent back on it. unwrap appends input to requestBuffer and drives a state machine:
 * request line, then headers, then either the chunked body of a send or a one-byte body skip,
 * after which the finished RTMPTRequest goes to the RTMPTConnection named by its id. Responses are
 * built later through wrap, which writes status line, headers and body into responseBuffer under
 * responseLock and schedules a write; writePendingData then drains that buffer into a
 * caller-supplied buffer. Parse progress (state, readIndex, startIndex, currentHeader, body
 * lengths) lives in fields, so a request split across several unwrap calls resumes where it
 * stopped. Malformed input throws RTMPTParseException, which closes the connection.
 */
package flex.messaging.endpoints.rtmp;

import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.log.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One handler belongs to one RTMPConnection and holds at most one request in progress; its parse
 * fields return to BEGIN_STATE and index 0 after each request is dispatched.
 */
public class RTMPTHandler implements RTMPConstants
{

    /**
     * Current parser stage, one of the *_STATE constants; unwrap returns early whenever a stage
     * needs more bytes, so the next call resumes in that same stage.
     */
    private int state;
    /**
     * Absolute index in requestBuffer of the first byte of the line nextLine is scanning; the line
     * length limit is measured from here.
     */
    private int startIndex;
    /**
     * Absolute index of the next byte not yet examined; bytes from readIndex up to
     * requestBuffer.position() are received but not yet parsed.
     */
    private int readIndex;
    /**
     * Body bytes of a send request still to consume, set from Content-Length and reduced by
     * processData until it reaches zero.
     */
    private int rtmpLength;
    /**
     * Body bytes to discard for close, idle and open requests; processRequestLine sets it to 1 and
     * skipData clears it.
     */
    private int skipLength;

    /**
     * Interim reply queued by doContinueResponse for "Expect: 100-continue"; it ends with a blank
     * line, so it forms a complete header block ahead of the final response.
     */
    private static final String HTTP_1_1_100_CONTINUE_RESPONSE = 
            "HTTP/1.1 100 Continue\r\n" +
            "Connection: Keep-Alive\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Server: FDS\r\n" +
            "\r\n";
    private static final String HTTP_1_0_200_OK = "HTTP/1.0 200 OK\r\n";
    private static final String HTTP_1_1_200_OK = "HTTP/1.1 200 OK\r\n";
    /**
     * Placeholders here and in CONTENT_TYPE_HEADER and COOKIE_HEADERS are filled with
     * String.replaceAll, not String.format, so "%d" and "%s" are matched as literal
     * regular-expression text.
     */
    private static final String CONTENT_LENGTH_HEADER = "Content-Length: %d\r\n";
    private static final String CONTENT_TYPE_HEADER = "Content-Type: %s\r\n";
    private static final String PRAGMA_NO_CACHE_HEADER = "Pragma: no-cache\r\n";
    private static final String CACHE_CONTROL_NO_CACHE_HEADER = "Cache-Control: no-cache\r\n";
    private static final String KEEP_ALIVE_HEADER = "Connection: Keep-Alive\r\n";
    private static final String SERVER_HEADER = "Server: FDS\r\n";
    /**
     * Every %s receives the same connection id, so the client gets the id cookie scoped to each of
     * the send, idle and close paths.
     */
    private static final String COOKIE_HEADERS =
            "Set-Cookie: RTMPTID=%s; Path=/send\r\n" +
            "Set-Cookie: RTMPTID=%s; Path=/idle\r\n" +
            "Set-Cookie: RTMPTID=%s; Path=/close\r\n" +
            "Set-Cookie2: RTMPTID=\"%s\"; Version=\"1\"; Path=\"/send\"\r\n" +
            "Set-Cookie2: RTMPTID=\"%s\"; Version=\"1\"; Path=\"/idle\"\r\n" +
            "Set-Cookie2: RTMPTID=\"%s\"; Version=\"1\"; Path=\"/close\"\r\n";
    private static final String EMPTY_HEADER = "\r\n";

    private static final int BEGIN_STATE = 0;
    private static final int REQUEST_LINE_STATE = 1;
    private static final int HEADERS_STATE = 2;
    private static final int DATA_STATE = 4;
    private static final int SKIP_STATE = 5;
    private static final int END_STATE = 6;

    /**
     * Initial capacity of requestBuffer and responseBuffer; resizeBuffer grows them when needed.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Initial capacity of the per-response scratch buffer that doDataResponse encodes the body
     * into.
     */
    private static final int BODY_BUFFER_SIZE = 4096;

    /**
     * Returns false when the first byte is 0 or 3 and true for any other value, such as the 'P' of
     * POST. Uses absolute get(0), so the buffer's position is untouched, but the buffer must hold
     * at least one byte.
     */
    public static final boolean isRTMPT(ByteBuffer data)
    {
        byte version = data.get(0);

        return !(version == 0 ||
                 version == 3);
    }

    /**
     * Request being parsed; created in BEGIN_STATE and set to null once dispatched in END_STATE.
     */
    private RTMPTRequest request;
    /**
     * Servlet-style view of the same request that collects its headers and cookies.
     */
    private RTMPTHttpServletRequest servletRequest;
    /**
     * Kept in write mode: position marks the end of received data, and the parsers read with
     * absolute get(index) so they leave it alone; processData moves it temporarily and restores
     * it.
     */
    private ByteBuffer requestBuffer;
    /**
     * Also kept in write mode, so position() is the count of response bytes waiting to be written;
     * every access in this class happens while holding responseLock.
     */
    private ByteBuffer responseBuffer;
    private final Object responseLock = new Object();

    private RTMPConnection connection;

    public RTMPConnection getConnection()
    {
        return connection;
    }

    /**
     * Looks up the tunnel connection by the in-progress request's id; returns null while no
     * request is being parsed or its request line has not yet supplied an id.
     */
    public RTMPTFlexSession getFlexSession()
    {
        if (request != null && request.getConnectionId() != null)
        {
            RTMPTConnection tunnelConnection =
                RTMPTConnection.getConnection(request.getConnectionId());
            return tunnelConnection.getFlexSession();
        }
        else
        {
            return null;
        }
    }

    /**
     * Span of one line in requestBuffer: start is its first byte and end is the index of its
     * terminating '\n', so end is inclusive.
     */
    class HttpLine
    {
        public final int start;
        public final int end;

        public HttpLine(int start, int end)
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Header being assembled; the StringBuffers let continuation lines keep appending to the
     * value.
     */
    class HttpHeader
    {
        public final StringBuffer name  = new StringBuffer();
        public final StringBuffer value = new StringBuffer();
    }

    /**
     * Header parsed but not yet committed; kept across unwrap calls because the next line, which
     * decides whether it continues, may not have arrived.
     */
    private HttpHeader currentHeader;

    /**
     * Entire body of a close response: one zero byte, which is why its Content-Length is 1.
     */
    private static final byte[] CLOSE_BYTE = { 0 };

    /**
     * Caps how far nextLine scans a single line before giving up and throwing.
     */
    private static final int MAX_STRING_LENGTH = 1024;

    /**
     * Unchecked signal thrown by every parser here for malformed input; unwrap catches it and
     * closes the connection.
     */
    class RTMPTParseException extends RuntimeException 
    {
        /* Intentionally left blank. */
    }

    /**
     * Starts in BEGIN_STATE with both buffers at BUFFER_SIZE and both parse indices at 0.
     */
    public RTMPTHandler(RTMPConnection connection)
    {
        this.connection = connection;
        requestBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        responseBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        state = BEGIN_STATE;
    }

    /**
     * True while responseBuffer holds bytes that writePendingData has not yet copied out.
     */
    public boolean hasPendingData()
    {
        synchronized (responseLock)
        {
            return responseBuffer.position() > 0;
        }
    }

    /**
     * Appends all of inBuffer, then runs the state machine until the buffered input is used up or
     * a stage needs more bytes. A stage returning false exits with all parse state kept, so a
     * request split across calls resumes exactly. Several pipelined requests in one buffer are
     * handled in one call, because END_STATE loops back to BEGIN_STATE.
     */
    public void unwrap(ByteBuffer inBuffer)
    {
        // resizeBuffer may return a new buffer; readIndex and startIndex stay valid because
        // existing bytes are copied to the same offsets.
        requestBuffer = resizeBuffer(requestBuffer, inBuffer.remaining());
        requestBuffer.put(inBuffer);

        try
        {
            while (readIndex < requestBuffer.position())
            {
                if (state == BEGIN_STATE)
                {
                    // A new request pair is created per HTTP request, so nothing from the previous
                    // request carries over.
                    servletRequest = new RTMPTHttpServletRequest();
                    request = new RTMPTRequest(connection);
                    request.setServletRequest(servletRequest);
                    // Capture the creation timestamp on the request object.
                    request.setTimestamp(System.currentTimeMillis());
                    state = REQUEST_LINE_STATE;
                }

                if (state == REQUEST_LINE_STATE)
                {
                    // processRequestLine returns false until a complete CRLF-terminated line is
                    // buffered.
                    if (processRequestLine())
                    {
                        state = HEADERS_STATE;
                    }
                    else
                    {
                        return;
                    }
                }

                if (state == HEADERS_STATE)
                {
                    if (processHeaders())
                    {
                        // An open request gets its tunnel connection here, before its body byte is
                        // skipped, so END_STATE finds it by the id stored on the request and
                        // doOpenResponse can return that id.
                        if (request.getCommand().equals("open"))
                        {
                            // The same timeout is handed to the new connection; values below 1,
                            // such as 0, skip the scheduling below.
                            long idleConnectionTimeout = connection.getServer().getClientTimeout(); 
                            RTMPTConnection tunnelConnection =
                                RTMPTConnection.createConnection(idleConnectionTimeout, connection.getActionContext());
                            tunnelConnection.setClientPostDelay(getConnection().getServer().getRtmptPollWaitMillisOnClient());

                            request.setConnectionId(tunnelConnection.getId());
                            //Enforce idle timeout if one is specified
                            if (idleConnectionTimeout >= 1)
                            {
                                connection.getServer().scheduleTimeout(tunnelConnection);
                            }
                        }

                        // Only send carries chunked RTMP data sized by Content-Length; close, idle
                        // and open were given skipLength 1 by processRequestLine.
                        if (request.getCommand().equals("send"))
                        {
                            state = DATA_STATE;
                        }
                        else
                        {
                            state = SKIP_STATE;
                        }
                    }
                    else
                    {
                        return;
                    }
                }

                if (state == SKIP_STATE)
                {
                    if (skipData())
                    {
                        state = END_STATE;
                    }
                    else
                    {
                        return;
                    }
                }

                if (state == DATA_STATE)
                 {
                     if (processData())
                     {
                         state = END_STATE;
                     }
                     else
                     {
                         return;
                     }
                 }

                if (state == END_STATE)
                {
                    // Moves unread bytes that belong to the next pipelined request down to index 0
                    // and resets both indices, so every request is parsed from offset 0. Example:
                    // position 120 and readIndex 100 give delta 20; bytes 100 to 119 move to 0 to
                    // 19 and position becomes 20.
                    int delta = requestBuffer.position() - readIndex;
                    if (delta > 0)
                    {
                        int i = 0;
                        while (i < delta)
                        {
                            requestBuffer.put(i, requestBuffer.get(readIndex++));
                            i++;
                        }
                        requestBuffer.position(i);
                    }
                    else
                    {
                        requestBuffer.position(0);
                    }

                    startIndex = 0;
                    readIndex = 0;

                    // When the id no longer maps to a connection, the handler answers with a close
                    // response itself and marks the socket to close once that response is written.
                    RTMPTConnection tunnelConnection = RTMPTConnection.getConnection(request.getConnectionId());
                    if (tunnelConnection != null)
                    {
                        tunnelConnection.processRequest(request);
                    }
                    else
                    {
                        if(Log.isDebug())
                            Log.getLogger("Protocol.RTMPT").debug("Closing session for client with a null RTMPT connection id: {0}. timed out or logged out.",
                                new Object[]{request.getConnectionId()});
                        request.setCommand("close");
                        ((BaseRTMPConnection)connection).setCloseAfterWrite(true);
                        wrap(request, null);
                    }

                    // Clearing these returns the next byte to BEGIN_STATE as the start of a new
                    // request.
                    servletRequest = null;
                    request = null;
                    state = BEGIN_STATE;
                }
            }
        }
        catch (RTMPTParseException e)
        {
            connection.close();
        }
    }

    /**
     * Builds the response for a finished request into responseBuffer, marks the request complete
     * and asks the connection to schedule a write; the bytes go out later through
     * writePendingData. tunneledConnection is used only for send and idle, and unwrap passes null
     * only together with the close command.
     */
    public void wrap(RTMPTRequest request, RTMPTConnection tunneledConnection)
    {
        if (request.getCommand().equals("open"))
        {
            doOpenResponse(request);
        }
        else if (request.getCommand().equals("send"))
        {
            // Send and idle produce the same kind of response, carrying whatever outbound messages
            // are queued.
            doDataResponse(request, tunneledConnection);
        }
        else if (request.getCommand().equals("idle"))
        {
            doDataResponse(request, tunneledConnection);
        }
        else if (request.getCommand().equals("close"))
        {
            doCloseResponse(request);
        }

        request.complete();

        if (Log.isDebug())
            Log.getLogger("Protocol.RTMPT").debug("Handled RTMPT request and scheduled response write. Request: "+request.toString());
        connection.scheduleWrite();
    }

    /**
     * Copies as many pending bytes as fit in out's remaining space and keeps the rest for the next
     * call. flip switches to read mode; compact then moves any unsent tail to index 0 and returns
     * to write mode, so position again counts the pending bytes.
     */
    public void writePendingData(ByteBuffer out)
    {
        synchronized (responseLock)
        {
            // Measured before flip, while limit still reflects the write-mode state.
            int padding = responseBuffer.capacity() - responseBuffer.limit();
            responseBuffer.flip();

            if (responseBuffer.hasRemaining())
            {
                int length = Math.min(responseBuffer.remaining(), out.remaining());
                for (int i = 0; i < length; ++i)
                {
                    out.put(responseBuffer.get());
                }
                // When everything was sent and padding reaches BUFFER_SIZE, a buffer of the
                // initial size replaces the current one.
                if (padding >= BUFFER_SIZE && !responseBuffer.hasRemaining())
                {
                    responseBuffer = ByteBuffer.allocate(BUFFER_SIZE);
                }
                else
                {
                    responseBuffer.compact();
                }
            }
        }
    }

    /**
     * Callers hold responseLock; resizeBuffer may swap in a larger buffer, which is why the field
     * is reassigned.
     */
    private void bufferResponseData(byte[] bytes)
    {
        responseBuffer = resizeBuffer(responseBuffer, bytes.length);
        responseBuffer.put(bytes);
    }

    /**
     * Close response: status line, a no-cache header that matches the HTTP version, optional
     * keep-alive, Content-Length 1, a blank line, then the single close byte. US-ASCII is a
     * charset every JVM must support, so the ignored exception does not arise.
     */
    private void doCloseResponse(RTMPTRequest request)
    {
        try
        {
            synchronized (responseLock)
            {
                if (request.getHttpVersion().equals("HTTP/1.1"))
                {
                    bufferResponseData(HTTP_1_1_200_OK.getBytes("US-ASCII"));
                    bufferResponseData(CACHE_CONTROL_NO_CACHE_HEADER.getBytes("US-ASCII"));
                }
                else
                {
                    bufferResponseData(HTTP_1_0_200_OK.getBytes("US-ASCII"));
                    bufferResponseData(PRAGMA_NO_CACHE_HEADER.getBytes("US-ASCII"));
                }

                // Do we need a keep-alive header?
                if (request.isKeepAlive())
                {
                    bufferResponseData(KEEP_ALIVE_HEADER.getBytes("US-ASCII"));
                }

                bufferResponseData(
                        CONTENT_LENGTH_HEADER.replaceAll("%d",
                                Integer.toString(CLOSE_BYTE.length)).getBytes("US-ASCII"));
                bufferResponseData(SERVER_HEADER.getBytes("US-ASCII"));
                bufferResponseData(EMPTY_HEADER.getBytes("US-ASCII"));

                bufferResponseData(CLOSE_BYTE);
            }
        }
        catch (UnsupportedEncodingException ignore){}
    }

    /**
     * Queues the interim reply during header parsing, ahead of the final response for the same
     * request; no write is scheduled here, so it goes out with the next scheduled write.
     */
    private void doContinueResponse(RTMPTRequest request)
    {
        // Answers a request carrying "Expect: 100-continue" so the client
        // goes on to send the request body.

        try
        {
            synchronized (responseLock)
            {
                bufferResponseData(HTTP_1_1_100_CONTINUE_RESPONSE.getBytes("US-ASCII"));
            }
        }
        catch (UnsupportedEncodingException ignore){}
    }

    /**
     * Open response whose body is the new connection id followed by a newline; the cookie headers
     * carry the same id.
     */
    private void doOpenResponse(RTMPTRequest request)
    {
        try
        {
            synchronized (responseLock)
            {
                if (request.getHttpVersion().equals("HTTP/1.1"))
                {
                    bufferResponseData(HTTP_1_1_200_OK.getBytes("US-ASCII"));
                    bufferResponseData(CACHE_CONTROL_NO_CACHE_HEADER.getBytes("US-ASCII"));
                }
                else
                {
                    bufferResponseData(HTTP_1_0_200_OK.getBytes("US-ASCII"));
                    bufferResponseData(PRAGMA_NO_CACHE_HEADER.getBytes("US-ASCII"));
                }

                if (request.isKeepAlive())
                {
                    bufferResponseData(KEEP_ALIVE_HEADER.getBytes("US-ASCII"));
                }

                // 32 counts the id bytes plus the '\n', which fits only a 31-character id, the
                // length processRequestLine requires of ids in later URIs.
                bufferResponseData(
                        CONTENT_LENGTH_HEADER.replaceAll("%d",
                                "32").getBytes("US-ASCII"));
                bufferResponseData(SERVER_HEADER.getBytes("US-ASCII"));

                // The id was stored by unwrap right after the tunnel connection was created.
                String cookie = request.getConnectionId();
                bufferResponseData(COOKIE_HEADERS.replaceAll("%s", cookie).getBytes("US-ASCII"));

                bufferResponseData(EMPTY_HEADER.getBytes("US-ASCII"));

                bufferResponseData(request.getConnectionId().getBytes("US-ASCII"));
                responseBuffer.put((byte)'\n');
            }
        }
        catch (UnsupportedEncodingException ignore){}
    }

    /**
     * Data response for send and idle. The body is encoded first into a separate scratch buffer
     * because Content-Length, written earlier in the headers, depends on its size; the body then
     * follows a one-byte status prefix.
     */
    private void doDataResponse(RTMPTRequest request, RTMPTConnection tunneledConnection)
    {
        try
        {
            synchronized (responseLock)
            {
                if (request.getHttpVersion().equals("HTTP/1.1"))
                {
                    bufferResponseData(HTTP_1_1_200_OK.getBytes("US-ASCII"));
                    bufferResponseData(CACHE_CONTROL_NO_CACHE_HEADER.getBytes("US-ASCII"));
                }
                else
                {
                    bufferResponseData(HTTP_1_0_200_OK.getBytes("US-ASCII"));
                    bufferResponseData(PRAGMA_NO_CACHE_HEADER.getBytes("US-ASCII"));
                }

                if (request.isKeepAlive())
                {
                    bufferResponseData(KEEP_ALIVE_HEADER.getBytes("US-ASCII"));
                }

                // Queue any outbound messages so they are delivered in this
                // response.
                ArrayList messages = tunneledConnection.getOutboundMessages();
                // Stays null when getOutboundMessages returns null.
                TCMessageQueue messageQueue = null;
                if (messages != null)
                {
                    if (!messages.isEmpty())
                    {
                        // Only a non-empty batch counts as use of the connection.
                        tunneledConnection.updateLastUse();
                    }

                    messageQueue = tunneledConnection.getTCMessageQueue();
                    Iterator iter = messages.iterator();
                    while (iter.hasNext())
                    {
                        Object message = iter.next();
                        // TCMessage objects are queued as they are; anything else becomes the
                        // argument of a "receive" command, and that command's response is queued,
                        // built with the action context flagged as a push.
                        if (message instanceof TCMessage)
                        {
                            messageQueue.queueMessage((TCMessage) message);
                        }
                        else
                        {
                            TCCommand command = new TCCommand();
                            command.setMethodName("receive");
                            command.setUserArg(message);
                            ActionContext context = connection.getActionContext();
                            context.isPush = true;
                            messageQueue.queueMessage(command.getCommandResponse(context));
                        }
                    }
                }

                // Encode any outbound chunked messages into segments.

                boolean[] pbDidWrite = new boolean[] { true };
                // pbDidWrite is a one-element array that writeMessage sets as an out parameter to
                // report whether it wrote anything.
                TCChunkOutputStream tcOutput = tunneledConnection.getOutChunks();
                ByteBuffer responseBodyBuffer = ByteBuffer.allocate(BODY_BUFFER_SIZE); 

                // Each pass first makes sure capacity/20 bytes are free, 204 at the initial 4096,
                // growing the buffer otherwise. The loop continues while the last pass wrote, or
                // while output is not stalled and chunks or queued messages remain.
                do
                {
                    // Make sure we have enough room to ask for more data.
                    responseBodyBuffer = resizeBuffer(
                            responseBodyBuffer,
                            responseBodyBuffer.capacity() / 20);

                    // Have the TC stream segmentor actually do some work.
                    tcOutput.writeMessage(pbDidWrite, responseBodyBuffer);
                }
                while (pbDidWrite[0] || (!tcOutput.outputStalled() &&
                      (tcOutput.pendingData() || messageQueue.size() > 0)));

                // Content-Length below is this plus 1 for the status byte; for example, 250 body
                // bytes give "Content-Length: 251", and an empty body still gives 1.
                int rtmpBodyLength = responseBodyBuffer.position();

                // Compute Content-Length for the response.

                bufferResponseData(
                        CONTENT_LENGTH_HEADER.replaceAll("%d",
                                new Integer(1 + rtmpBodyLength).toString()).getBytes("US-ASCII"));
                bufferResponseData(SERVER_HEADER.getBytes("US-ASCII"));

                // A non-empty body resets the connection's empty-response count and an empty one
                // increments it, so the count tracks consecutive empty replies.
                if (rtmpBodyLength > 0)
                {
                    tunneledConnection.resetEmptyResponses();

                    // Content-Type is only sent when the response has body
                    // content.

                    String mimeType = request.getMimeType();
                    // The request's Content-Type is echoed back; without one, no Content-Type
                    // header is sent.
                    if (mimeType != null)
                    {
                        bufferResponseData(
                            CONTENT_TYPE_HEADER.replaceAll("%s", mimeType).getBytes("US-ASCII"));
                    }
                }
                else
                {
                    tunneledConnection.incrementEmptyResponses();
                }

                bufferResponseData(EMPTY_HEADER.getBytes("US-ASCII"));

                // Begin actual RTMP response content.

                // The upper bits of the status byte carry the client post delay.
                byte status = 1;
                // Example: postDelay 100 gives 100 / 32 = 3, shifted left to 6, masked with 0xFE
                // to 6, so status is 1 | 6 = 7. The shift binds tighter than the mask, and the low
                // bit always stays 1; a delay under 32 leaves status at 1.
                int postDelay = tunneledConnection.getClientPostDelay();
                if (postDelay > 0)
                {
                    status |= (0xFE & (postDelay / 32) << 1);
                }

                // Record the first byte (status byte) for the response.

                responseBuffer.put(status);

                // The copy reads with absolute get(i) from index 0, so the scratch buffer needs no
                // flip; clear then simply resets it.
                if (rtmpBodyLength > 0)
                {
                    // Copy the body content...
                    
                    responseBuffer = resizeBuffer(responseBuffer, rtmpBodyLength);
                    
                    for (int i = 0; i < rtmpBodyLength; ++i)
                    {
                        responseBuffer.put(responseBodyBuffer.get(i));
                    }
                    
                    responseBodyBuffer.clear();
                }
            }
        }
        catch (UnsupportedEncodingException ignore){}
    }

    /**
     * A line beginning with a space or tab continues the previous header's value, as in HTTP/1.x
     * folding. line.start is always readable because every line contains at least its '\n'.
     */
    private boolean isLineAHeaderContinuation(HttpLine line)
    {
        byte next;

        next = requestBuffer.get(line.start);
        if (next == ' ' || next == '\t')
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Scans from readIndex for the next '\n' and returns the line from startIndex through it,
     * moving both indices past it. Returns null when no terminator is buffered yet, and readIndex
     * keeps its place so the next call continues the scan instead of restarting. Strict mode, used
     * for the request line, accepts a '\n' only after '\r', so a bare '\n' stays inside the line;
     * non-strict mode, used for headers, accepts a bare '\n'.
     */
    private HttpLine nextLine(boolean strict)
    {
        HttpLine line;
        byte current;
        int n;

        n = requestBuffer.position();

        while (readIndex < n)
        {
            /* Make sure this actual line isn't too long. */
            int tempLength = (readIndex - startIndex);
            // The check runs before each byte, so a line's '\n' must fall at offset 1024 or less
            // from startIndex, within its first 1025 bytes.
            if (tempLength > MAX_STRING_LENGTH)
            {
                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Closing connection. The request line or a header line is too long (possibly unterminated).");
                throw new RTMPTParseException();
            }

            /* Find an end-of-line at start of next line. */
            current = requestBuffer.get(readIndex);
            if (current == '\n')
            {
                if (strict)
                {
                    int crIndex = readIndex - 1;
                    // A '\n' at index 0 has no earlier byte that could be the '\r'.
                    if (crIndex < 0) // In case request is malformed...
                    {
                        if (Log.isDebug())
                            Log.getLogger("Protocol.RTMPT").debug("Closing connection. The HTTP request is malformed.");
                        throw new RTMPTParseException();
                    }
                }

                // In strict mode a line feed only ends the line after a carriage return.
                if (!strict || requestBuffer.get(readIndex - 1) == '\r')
                {
                    line = new HttpLine(startIndex, readIndex++);
                    startIndex = readIndex;
                    return line;
                }
            }        
            readIndex++;
        }

        return null;
    }

    /**
     * Parses one header line into name and value, or returns null for a bare CRLF line, which ends
     * the header block. Name bytes must be HTTP token characters up to the colon; the loop needs
     * no end check because CR and LF fail the token test and throw.
     */
    private HttpHeader parseHttpHeader(HttpLine line)
    {
        HttpHeader header;
        StringBuffer name;
        StringBuffer value;
        int i;
        byte current;

        i = line.start;

        /* Check if this is just an empty line. */
        if ((line.end - i) == 1 &&
                requestBuffer.get(i) == '\r' &&
                requestBuffer.get(i + 1) == '\n')
        {
            return null;
        }

        header = new HttpHeader();
        name = header.name;

        while (true)
        {
            current = requestBuffer.get(i++);

            if (current == ':')
            {
                if (name.length() == 0)
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed HTTP header.");
                    throw new RTMPTParseException();
                }
                break;
            }
            else if (current > 32 && current < 127 &&
                    current != '(' && current != ')' &&
                    current != '<' && current != '>' &&
                    current != '@' && current != ',' &&
                    current != ';' && current != '\\' &&
                    current != '\"' && current != '/' &&
                    current != '[' && current != ']' &&
                    current != '?' && current != '=' &&
                    current != '{' && current != '}')
            {
                name.append((char)current);
            }
            else
            {
                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed HTTP header.");
                throw new RTMPTParseException();
            }
        }

        /* Skip linear white space. */
        while ((current = requestBuffer.get(i)) == ' ' || current == '\t')
        {
            i++;
        }

        value = header.value;

        /* Handle value characters. */
        boolean newSpace = false;
        // Value bytes must be printable ASCII 32 to 126; runs of spaces collapse to one, and tabs
        // or other control bytes throw. A '\r' ends the value only as the byte just before the
        // '\n'; for a line ending in a bare '\n' the loop stops at line.end.
        while (i < line.end)
        {
            current = requestBuffer.get(i);
            if (current > 31 && current < 127)
            {
                if (current == ' ')
                {
                    if (newSpace == false)
                    {
                        value.append((char)current);
                        newSpace = true;
                    }
                }
                else
                {
                    value.append((char)current);
                    newSpace = false;
                }
                i++;
            }
            else if (current == '\r' && i == line.end - 1)
            {
                /* Move on to the trailing linear white space sweep. */
                break;
            }
            else
            {
                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed HTTP header.");
                throw new RTMPTParseException();
            }
        }

        /* Sweep backwards over any trailing linear white space. */
        if (value.length() > 0)
        {
            int end = value.length() - 1;
            int trailingPos = end;
            while (trailingPos >= 0)
            {
                char trailingChar = value.charAt(trailingPos);
                if (trailingChar == ' ' || trailingChar == '\t')
                {
                    trailingPos--;
                }
                else
                {
                    trailingPos++;
                    break;
                }
            }

            // Check for malformed line that starts with linear white
            // space.
            if (trailingPos < 0)
            {
                trailingPos = 0;
            }

            if (trailingPos <= end)
            {
                value.delete(trailingPos, end + 1);
            }
        }

        return header;
    }

    /**
     * Appends a folded continuation line to header.value, joined by one space, with the same
     * character rules and trailing trim as parseHttpHeader. Example: "X: a\r\n" followed by "
     * b\r\n" yields "a b".
     */
    private void parseHttpHeaderContinuation(
        HttpHeader header,
        HttpLine line)
    {
        byte current;
        int i = line.start;
        StringBuffer value = header.value;

        // We put back one space character so that compound header values
        // are put back together correctly.
        value.append(' ');

        /* Skip linear white space. */
        while (true)
        {
            current = requestBuffer.get(i);
            if (current == ' ' || current == '\t')
            {
                i++;
            }
            else
            {
                break;
            }
        }

        /* Handle value characters. */
        boolean newSpace = false;
        while (i < line.end)
        {
            current = requestBuffer.get(i);
            if (current > 31 && current < 127)
            {
                if (current == ' ')
                {
                    if (newSpace == false)
                    {
                        value.append((char)current);
                        newSpace = true;
                    }
                }
                else
                {
                    value.append((char)current);
                    newSpace = false;
                }
                i++;
            }
            else if (current == '\r' && i == line.end - 1)
            {
                /* Move on to the trailing linear white space sweep. */
                break;
            }
            else
            {
                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed HTTP header continuation.");
                throw new RTMPTParseException();
            }
        }

        /* Sweep backwards over any trailing linear white space. */
        if (value.length() > 0)
        {
            int end = value.length() - 1;
            int trailingPos = end;
            while (trailingPos >= 0)
            {
                char trailingChar = value.charAt(trailingPos);
                if (trailingChar == ' ' || trailingChar == '\t')
                {
                    trailingPos--;
                }
                else
                {
                    trailingPos++;
                    break;
                }
            }

            // Check for malformed line that starts with linear white
            // space.
            if (trailingPos < 0)
            {
                trailingPos = 0;
            }

            if (trailingPos <= end)
            {
                value.delete(trailingPos, end + 1);
            }
        }        
    }

    /**
     * Feeds received body bytes, up to rtmpLength, to the tunnel connection's chunk reader and
     * adds each decoded message to the request; returns true once the whole body is consumed. It
     * narrows requestBuffer's position and limit to the body slice, then restores limit to
     * capacity and position to the end of received data, keeping the write-mode rule for
     * requestBuffer.
     */
    private boolean processData()
    {
        int available = requestBuffer.position() - readIndex;
        if (available == 0)
        {
            return false;
        }

        // Only bytes already received are consumed; for example, Content-Length 500 with 300
        // available takes 300 now and leaves rtmpLength at 200 for later calls.
        int dataLength = Math.min(available, rtmpLength);

        RTMPTConnection tunnelConnection = RTMPTConnection.getConnection(request.getConnectionId());
        if (tunnelConnection == null)
        {
            // The body is dropped; END_STATE then sends the close response for the unknown id.
            readIndex += dataLength;
            rtmpLength -= dataLength;
            return rtmpLength == 0;
        }

        int end = requestBuffer.position();
        requestBuffer.position(readIndex);
        requestBuffer.limit(readIndex + dataLength);
        TCChunkInputStream inchunks = tunnelConnection.getInChunks();

        boolean[] pbBytesRemaining = new boolean[] { true };

        TCMessage m = null;
        while ((m = inchunks.readMessage(pbBytesRemaining, requestBuffer)) != null)
        {
            request.addMessage(m);
        }
        inchunks.triggerAck();

        // readIndex moves to wherever the reader left position, while rtmpLength drops by the full
        // slice length.
        readIndex = requestBuffer.position();
        requestBuffer.limit(requestBuffer.capacity());
        requestBuffer.position(end);
        rtmpLength -= dataLength;

        return rtmpLength == 0;
    }

    /**
     * Reads header lines until the blank line and commits each header once the following line
     * shows it has no more continuation lines. Returns false whenever a line is missing, and
     * currentHeader plus readIndex hold the progress, so the next call may resume in the middle of
     * a header. Returns true at the blank line, leaving readIndex at the first body byte.
     */
    private boolean processHeaders()
    {
        boolean isContinuation;

        HttpLine line = nextLine(false);
        if (line == null)
        {
            return false;
        }

        while (true)
        {
            if (currentHeader == null)
            {
                currentHeader = parseHttpHeader(line);
                if (currentHeader == null)
                {
                    return true;
                }
                line = nextLine(false);
                if (line == null)
                {
                    return false;
                }
            }

            // A header is final only when the line after it is not a continuation, so each header
            // is committed one line late.
            while ((isContinuation = isLineAHeaderContinuation(line)) == true)
            {
                parseHttpHeaderContinuation(currentHeader, line);
                line = nextLine(false);

                if (line == null)
                {
                    return false;
                }
            }

            String headerName = currentHeader.name.toString();
            String headerValue = currentHeader.value.toString();
            servletRequest.addHeader(headerName, headerValue);

            // Cookies are also passed on to the servlet request.
            if (headerName.equalsIgnoreCase("Cookie") ||
                    headerName.equalsIgnoreCase("Cookie2"))
            {
                servletRequest.addCookie(headerName, headerValue);
            }

            // Only the headers below change request state; every header is recorded on
            // servletRequest regardless. Content-Length must parse as an int, and an empty or
            // non-numeric value throws.
            if (headerName.compareToIgnoreCase("Content-Length") == 0)
            {
                if (headerValue.length() == 0)
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Invalid Content-Length header value, '" + headerValue + "'.");
                    throw new RTMPTParseException();
                }

                try
                {
                    rtmpLength = Integer.parseInt(headerValue);
                }
                catch (NumberFormatException nfe)
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Invalid Content-Length header value, '" + headerValue + "'.");
                    throw new RTMPTParseException();
                }
            }
            else if (headerName.compareToIgnoreCase("Connection") == 0)
            {
                if (headerValue.length() == 0)
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Invalid Connection header value, ''.");
                    throw new RTMPTParseException();
                }

                // Values other than Keep-Alive and Close leave the flag as processRequestLine set
                // it: true for HTTP/1.1, not set for HTTP/1.0.
                if (headerValue.compareToIgnoreCase("Keep-Alive") == 0)
                {
                    request.setKeepAlive(true);
                }
                else if (headerValue.compareToIgnoreCase("Close") == 0)
                {
                    request.setKeepAlive(false);
                }
            }
            else if (headerName.compareToIgnoreCase("Expect") == 0)
            {
                if (headerValue.length() == 0)
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Unsupported Expect header value.");
                    throw new RTMPTParseException();
                }

                if (headerValue.compareToIgnoreCase("100-continue") == 0)
                {
                    // Respond with "100 Continue" so the client sends the
                    // request body.
                    doContinueResponse(request);
                }
                else
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Unsupported Expect header value.");
                    throw new RTMPTParseException();
                }
            }
            else if (headerName.compareToIgnoreCase("Content-Type") == 0)
            {
                if (headerValue.length() == 0)
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Unsupported Content-Type header value, ''.");
                    throw new RTMPTParseException();
                }

                // Stored so that data responses with a body echo it back as their Content-Type.
                request.setMimeType(headerValue);
            }

            // At this point line already holds the next non-continuation line, which the next pass
            // parses as a new header or recognises as the blank line.
            currentHeader = null;
            if (isContinuation)
            {
                line = nextLine(false);
                if (line == null)
                {
                    return false;
                }
            }
        }
    }

    /**
     * Parses "POST /<command>/... HTTP/1.x" from one strict CRLF line, filling in the request's
     * command, id, sequence number, RTMPT version and HTTP version. Returns false when the line is
     * not yet complete, and any deviation throws RTMPTParseException. Accepted forms are /open/1,
     * and /close/, /idle/ or /send/ followed by a 31-byte id, '/', and a sequence number.
     */
    private boolean processRequestLine()
    {
        byte current;
        int i;
        HttpLine line;

        line = nextLine(true);
        if (line != null)
        {
            i = line.start;

            // If there is a stray \r\n prior to the POST, we need to skip it
            // at this point.
            if ((line.end - line.start + 1) == 2 &&
                    requestBuffer.get(i) == '\r' &&
                    requestBuffer.get(i+1) == '\n')
            {
                return processRequestLine();
            }

            // Only POST requests are accepted.
            if (requestBuffer.get(i++) != 'P' ||
                    requestBuffer.get(i++) != 'O' ||
                    requestBuffer.get(i++) != 'S' ||
                    requestBuffer.get(i++) != 'T')
            {
                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Closing connection. Invalid HTTP method.");
                throw new RTMPTParseException();
            }

            // Any number of spaces or tabs, including none, may separate POST from the URI.
            while ((current = requestBuffer.get(i)) == ' ' || current == '\t')
            { 
                i++;
            }

            if (requestBuffer.get(i++) != '/')
            {
                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI.");
                throw new RTMPTParseException();
            }

            // Branches on the first letter of the command, then checks the remaining letters and
            // the trailing '/' literally.
            switch (requestBuffer.get(i++))
            {
                case 'c':
                    if (requestBuffer.get(i++) != 'l' ||
                            requestBuffer.get(i++) != 'o' ||
                            requestBuffer.get(i++) != 's' ||
                            requestBuffer.get(i++) != 'e' ||
                            requestBuffer.get(i++) != '/')
                    {
                        if (Log.isDebug())
                            Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed 'close' URI.");
                        throw new RTMPTParseException();
                    }
                    request.setCommand("close");
                    // close, idle and open each get skipLength 1, one body byte that skipData
                    // discards; send relies on Content-Length instead.
                    skipLength = 1;
                    break;
                case 'i':
                    if (requestBuffer.get(i++) != 'd' ||
                            requestBuffer.get(i++) != 'l' ||
                            requestBuffer.get(i++) != 'e' || 
                            requestBuffer.get(i++) != '/')
                    {
                        if (Log.isDebug())
                            Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed 'idle' URI.");
                        throw new RTMPTParseException();
                    }
                    request.setCommand("idle");
                    skipLength = 1;
                    break;
                case 'o':
                    if (requestBuffer.get(i++) != 'p' ||
                            requestBuffer.get(i++) != 'e' ||
                            requestBuffer.get(i++) != 'n' ||
                            requestBuffer.get(i++) != '/')
                    {
                        if (Log.isDebug())
                            Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed 'open' URI.");
                        throw new RTMPTParseException();
                    }                    
                    request.setCommand("open");
                    // Only version '1' is accepted after /open/.
                    current = requestBuffer.get(i++);
                    switch (current)
                    {
                        case '1':
                            request.setRTMPTVersion("RTMPT1");
                            skipLength = 1;
                            break;
                        default:
                            if (Log.isDebug())
                                Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI; unsupported RTMPT version {0}.",
                                        new Object[]{new Byte(current)});
                            throw new RTMPTParseException();
                    }
                    break;
                case 's':
                    if (requestBuffer.get(i++) != 'e' ||
                            requestBuffer.get(i++) != 'n' ||
                            requestBuffer.get(i++) != 'd' ||
                            requestBuffer.get(i++) != '/')
                    {
                        if (Log.isDebug())
                            Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed 'send' URI.");
                        throw new RTMPTParseException();
                    }
                    request.setCommand("send");
                    /* Note: We look for the trailing slash in common code. */
                    break;
                default:
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI; unrecognized command.");
                    throw new RTMPTParseException();
            }

            // The id section is parsed unless the command is the "open" literal set above.
            if (request.getCommand() != "open")
            {
                StringBuffer sb = new StringBuffer(31);

                // The id must be exactly 31 bytes: a '/' among them throws, and the byte right
                // after them must be '/'.
                for (int j = 0; j < 31; j++)
                {
                    current = requestBuffer.get(i++);
                    if (current == '/')
                    {
                        if (Log.isDebug())
                            Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI; session Id not 31 characters in length.");
                        throw new RTMPTParseException();
                    }
                    sb.append((char)current);
                }

                request.setConnectionId(sb.toString());
                current = requestBuffer.get(i++);
                if (current != '/')
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI; unterminated session Id or value is too long.");
                    throw new RTMPTParseException();
                }

                int sequenceNumber = 0;
                boolean hasSequenceNumber = false;
                // Reads bytes up to a space or tab, each adding (byte - '0') to a decimal
                // accumulator; for example, "12 " gives 1 * 10 + 2 = 12. At least one byte is
                // required before the space or tab.
                while (true)
                {
                    current = requestBuffer.get(i++);
                    if (current == ' ' || current == '\t')
                    {
                        break;
                    }
                    else
                    {
                        hasSequenceNumber = true;
                        sequenceNumber = (sequenceNumber * 10) + (current - '0');
                    }
                }

                if (!hasSequenceNumber)
                {
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI; missing sequence number.");
                    throw new RTMPTParseException();
                }

                request.setSequenceNumber(sequenceNumber);
            }

            /* Skip linear white space. */
            while ((current = requestBuffer.get(i)) == ' ' || current == '\t')
            {
                i++;
            }

            // Only "HTTP/1." followed by 0 or 1 is accepted; bytes after the version digit, up to
            // the line end, are not examined.
            if (requestBuffer.get(i++) != 'H' ||
                    requestBuffer.get(i++) != 'T' ||
                    requestBuffer.get(i++) != 'T' ||
                    requestBuffer.get(i++) != 'P' ||
                    requestBuffer.get(i++) != '/' ||
                    requestBuffer.get(i++) != '1' ||
                    requestBuffer.get(i++) != '.')
            {
                if (Log.isDebug())
                    Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI; invalid or unsupported HTTP version.");
                throw new RTMPTParseException();
            }

            switch (requestBuffer.get(i))
            {
                case '0':
                    request.setHttpVersion("HTTP/1.0");
                    // We won't set keep-alive until we know whether or not
                    // the client actually requested it!
                    break;
                case '1':
                    request.setHttpVersion("HTTP/1.1");
                    // By default, we should set Keep-Alive back in the response
                    // to a client sending us HTTP/1.1.
                    request.setKeepAlive(true);
                    break;
                default:
                    if (Log.isDebug())
                        Log.getLogger("Protocol.RTMPT").debug("Closing connection. Malformed URI; invalid or unsupported HTTP version.");
                    throw new RTMPTParseException();
            }
            return true;
        }
        return false;
    }


    /**
     * Returns buffer itself when at least requiredCapacity bytes are free after position.
     * Otherwise returns a new buffer of at least double the capacity, holding the same bytes at
     * the same offsets and with the same position. Example: capacity 4096, position 4000, required
     * 200 leaves 96 free, so the new capacity is max(8192, 4200) = 8192 with position 4000. The
     * old buffer is left flipped, so callers must keep only the returned one.
     */
    private ByteBuffer resizeBuffer(ByteBuffer buffer, int requiredCapacity)
    {
        if (buffer.remaining() < requiredCapacity)
        {
            ByteBuffer bb = ByteBuffer.allocate(
                /* Make sure we at least double... */
                Math.max(buffer.capacity() * 2, 
                         /* ...but also make sure we can hold the requested capacity. */
                         requiredCapacity + buffer.position()));
            buffer.flip();
            bb.put(buffer);
            buffer = bb;
        }

        return buffer;
    }

    /**
     * Discards skipLength bytes once all of them are buffered, and until then returns false
     * without consuming anything. For close, idle and open this drops their single body byte.
     */
    private boolean skipData()
    {
        int available = requestBuffer.position() - readIndex;
        if (available >= skipLength)
        {
            readIndex += skipLength;
            skipLength = 0;
            return true;
        }

        return false;
    }
}
