package flex.messaging.endpoints.rtmp;

import flex.messaging.FlexContext;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * An RTMP connection on a blocking socket, run on a thread of its own: it reads the socket,
 * hands RTMPT requests (sniffed from the first byte) to an RTMPTHandler or RTMP messages to the
 * server, and writes the output on the thread that asks for it. Data the protocol does not
 * allow closes the connection.
 */
public class LegacyRTMPConnection extends BaseRTMPConnection implements Runnable
{
    private final BaseLegacyRTMPServer server;
    private final Socket socket;
    private final Object writeLock = new Object();
    private final Object closeLock = new Object();

    public LegacyRTMPConnection(BaseLegacyRTMPServer server, Socket socket, long timeout)
    {
        super(timeout);
        this.server = server;
        this.socket = socket;
        flexSession = RTMPFlexSession.createSession(this);
        flexSession.addSessionDestroyedListener(this);
    }

    public AbstractRTMPServer getServer()
    {
        return server;
    }

    public void run()
    {
        try
        {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The flag is checked before each blocking read. A close from another thread closes
            // the socket, which also ends a read in progress.
            while (!closed && (n = in.read(buffer)) != -1)
            {
                updateLastUse();
                // n is at least 1 here because the buffer is not empty. The buffer is reused for
                // the next read, so receive must handle the bytes now.
                receive(this, ByteBuffer.wrap(buffer, 0, n));
            }
        }
        catch (IOException e)
        {
            if (Log.isDebug())
                Log.getLogger("Endpoint.RTMP").debug("RTMP connection " + id + " read failed: " + e);
        }
        catch (RuntimeException e)
        {
            if (Log.isInfo())
                Log.getLogger("Endpoint.RTMP").info("Closing RTMP connection " + id + " after bad input: " + e);
        }
        finally
        {
            // The thread belongs to a pool, so the next connection on it must not see this one's
            // client or session.
            FlexContext.clearThreadLocalObjects();
            close();
        }
    }

    /**
     * Writes all the output there is now, then closes the connection if asked to.
     */
    public void scheduleWrite()
    {
        synchronized (writeLock)
        {
            if (closed)
                return;
            try
            {
                OutputStream out = socket.getOutputStream();
                // fill flips the buffer, so limit is the byte count. A buffer from allocate has a
                // backing array at offset 0.
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                while (fill(this, buffer))
                    out.write(buffer.array(), 0, buffer.limit());
                out.flush();
            }
            catch (IOException e)
            {
                close();
                return;
            }
        }
        // Reached only after all output was flushed, so a connection that is closing sends
        // everything first.
        if (closeAfterWrite)
            close();
    }

    /**
     * Hands data read from a connection on: to an RTMPTHandler when its first byte reads as
     * RTMPT, else as RTMP messages to its server. The NIORTMPConnection shares this.
     */
    static void receive(BaseRTMPConnection connection, ByteBuffer data)
    {
        // The protocol is decided once, from the first non-empty data. Empty data leaves it
        // undecided.
        if (!connection.sniffedProtocol && data.hasRemaining())
        {
            connection.sniffedProtocol = true;
            if (RTMPTHandler.isRTMPT(data))
            {
                connection.tunneled = true;
                connection.rtmptHandler = new RTMPTHandler(connection);
            }
        }
        if (connection.tunneled)
        {
            connection.rtmptHandler.unwrap(data);
            return;
        }
        AbstractRTMPServer server = connection.getServer();
        FlexContext.setThreadLocalObjects(connection.flexClient, connection.flexSession, server.getServerEndpoint().getMessageBroker());
        boolean[] bytesRemaining = new boolean[] {true};
        TCMessage message;
        while ((message = connection.inchunks.readMessage(bytesRemaining, data)) != null)
            server.dispatchMessage(connection, message);
        connection.inchunks.triggerAck();
        // Both callers clear these again in their finally blocks.
        FlexContext.clearThreadLocalObjects();
    }

    /**
     * Fills the buffer with a connection's output (RTMPT responses or chunks) and flips it;
     * false when there is none. The NIORTMPConnection shares this.
     */
    static boolean fill(BaseRTMPConnection connection, ByteBuffer buffer)
    {
        // Clear first, so output always starts at position 0 of the reused buffer.
        buffer.clear();
        if (connection.tunneled)
        {
            connection.rtmptHandler.writePendingData(buffer);
        }
        else
        {
            boolean[] didWrite = new boolean[1];
            do
            {
                connection.outchunks.writeMessage(didWrite, buffer);
            }
            while (didWrite[0] && buffer.hasRemaining());
        }
        // After flip, position is 0 and limit is the count filled. For example, 300 bytes filled
        // gives limit 300.
        buffer.flip();
        return buffer.hasRemaining();
    }

    public void startClosing()
    {
        closing = true;
        closeAfterWrite = true;
        scheduleWrite();
    }

    public void close()
    {
        synchronized (closeLock)
        {
            // Only the first call tears down. Later or concurrent calls return here.
            if (closed)
                return;
            closed = true;
        }
        closing = true;
        cancelTimeout();
        try
        {
            // Closing the socket makes a blocked read in run end, and run's close then returns at
            // once.
            socket.close();
        }
        catch (IOException ignore)
        {
        }
        messageQueue.setEnabled(false);
        server.removeConnection(this);
        notifyCloseListeners();
        flexSession.removeSessionDestroyedListener(this);
        flexSession.invalidate();
    }
}
