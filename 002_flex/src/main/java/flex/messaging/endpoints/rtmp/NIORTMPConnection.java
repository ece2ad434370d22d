package flex.messaging.endpoints.rtmp;

import flex.messaging.FlexContext;
import flex.messaging.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * An RTMP connection on a non-blocking channel of an NIO server. The server's selector runs its
 * reader when the channel is readable and its writer when it is writable; each asks for the
 * next readiness through the server's interest-op updates. The reader hands RTMPT requests
 * (sniffed from the first byte) to an RTMPTHandler or RTMP messages to the server. Data the
 * protocol does not allow closes the connection.
 */
public class NIORTMPConnection extends BaseRTMPConnection
{
    private final BaseNIORTMPServer server;
    private final SelectionKey key;
    private ChannelIO channelIO;
    /**
     * Reused for every read, so receive must handle its bytes before the next read.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    private ByteBuffer writeBuffer = ByteBuffer.allocate(8192);
    private final Object closeLock = new Object();

    private final Runnable reader = new Runnable()
    {
        public void run()
        {
            read();
        }
    };

    private final Runnable writer = new Runnable()
    {
        public void run()
        {
            write();
        }
    };

    public NIORTMPConnection(BaseNIORTMPServer server, SelectionKey key, long timeout)
    {
        super(timeout);
        this.server = server;
        this.key = key;
        // Flipping the fresh buffer leaves nothing remaining (limit 0), so the first write fills
        // it instead of sending 8192 zero bytes.
        writeBuffer.flip();
        flexSession = RTMPFlexSession.createSession(this);
        flexSession.addSessionDestroyedListener(this);
    }

    public void connect(ChannelIO channelIO)
    {
        this.channelIO = channelIO;
    }

    public AbstractRTMPServer getServer()
    {
        return server;
    }

    public Runnable getReader()
    {
        return reader;
    }

    public Runnable getWriter()
    {
        return writer;
    }

    public void unscheduleRead()
    {
        // ANDing with the complement clears only the read bit and leaves any write interest set.
        server.updateInterestOps(key, ~SelectionKey.OP_READ, false, BaseNIORTMPServer.UpdatedInterestOps.AND);
    }

    public void unscheduleWrite()
    {
        server.updateInterestOps(key, ~SelectionKey.OP_WRITE, false, BaseNIORTMPServer.UpdatedInterestOps.AND);
    }

    public void scheduleWrite()
    {
        if (closed)
            return;
        server.updateInterestOps(key, SelectionKey.OP_WRITE, false, BaseNIORTMPServer.UpdatedInterestOps.OR);
        // Wakes a selector blocked in select so it takes up the new interest set.
        key.selector().wakeup();
    }

    private void scheduleRead()
    {
        server.updateInterestOps(key, SelectionKey.OP_READ, false, BaseNIORTMPServer.UpdatedInterestOps.OR);
        key.selector().wakeup();
    }

    private void read()
    {
        try
        {
            readBuffer.clear();
            int n = channelIO.read(readBuffer);
            // -1 means the peer closed its side.
            if (n < 0)
            {
                close();
                return;
            }
            updateLastUse();
            readBuffer.flip();
            LegacyRTMPConnection.receive(this, readBuffer);
            // Read readiness is asked for again only after this data was handled, and only while
            // the connection is open.
            if (!closed)
                scheduleRead();
        }
        catch (IOException e)
        {
            close();
        }
        catch (RuntimeException e)
        {
            if (Log.isInfo())
                Log.getLogger("Endpoint.RTMP").info("Closing RTMP connection " + id + " after bad input: " + e);
            close();
        }
        finally
        {
            FlexContext.clearThreadLocalObjects();
        }
    }

    /**
     * Writes what the channel takes; asks for another write when it is full, and closes the
     * connection once all is out if asked to.
     */
    private synchronized void write()
    {
        try
        {
            while (true)
            {
                // Refill only once the previous contents are fully written, so leftovers from a
                // short write go out first.
                if (!writeBuffer.hasRemaining() && !LegacyRTMPConnection.fill(this, writeBuffer))
                    break;
                // 0 means the socket's send buffer is full. The remaining bytes stay in
                // writeBuffer until the channel is writable again.
                if (channelIO.write(writeBuffer) == 0)
                {
                    scheduleWrite();
                    return;
                }
            }
        }
        catch (IOException e)
        {
            close();
            return;
        }
        // Reached only once all output is out.
        if (closeAfterWrite)
            close();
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
            if (closed)
                return;
            closed = true;
        }
        closing = true;
        cancelTimeout();
        // Cancelling the key stops the selector from dispatching this connection again.
        key.cancel();
        try
        {
            channelIO.close();
        }
        catch (IOException ignore)
        {
        }
        messageQueue.setEnabled(false);
        if (server.isRunning()) // a stopping server has dropped its connections already
            server.removeConnection(this);
        notifyCloseListeners();
        flexSession.removeSessionDestroyedListener(this);
        flexSession.invalidate();
    }
}
