package flex.messaging.endpoints.rtmp;

import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;

import flex.messaging.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * <p>  Manages incoming RTMP connections using java's new io package, which is non-blocking.
 *      Using the selector, this server can schedule read and write tasks as needed.  </p>
 *
 * <p>  Similar to {@link flex.messaging.endpoints.rtmp.BaseLegacyRTMPServer}, this server does
 *      very little. This server mainly just needs to manage the life-cycle of the connection.
 *      Once a new connection comes in, connect the channelIO to the NIORTMPConnection instance, and
 *      have all further interaction work through the connection object. </p>
 */
public abstract class BaseNIORTMPServer extends AbstractRTMPServer
{
    /**
     * This selector is used only by the run() thread; other threads change interest ops through
     * interestOpUpdates and may only call wakeup() on it.
     */
    private Selector rtmpSelector;
    private ServerSocketChannel serverSocketChannel;

    /**
     * Holds interest-op changes requested by other threads; run() applies them before each
     * select() because changing a key while a select is in progress may block or be missed.
     */
    private Queue interestOpUpdates = new ConcurrentLinkedQueue();

    /**
     * The running flag is cleared before the wakeup, so the selector thread sees it as false when
     * select() returns and leaves the loop.
     */
    public void doStopServer()
    {
        // Stop our accept thread from accepting anymore new clients
        setRunning(false);

        // Wake up the select() method, for the run() thread to loop once, and exit
        if (rtmpSelector != null)
            rtmpSelector.wakeup();

        // Close all down connections that still exist
        while (connections.size() > 0)
        {
            // The outer loop repeats until the map is empty, because new connections may still be
            // added while this loop drains it.
            Iterator iter = connections.keySet().iterator();
            while (iter.hasNext())
            {
                NIORTMPConnection conn = (NIORTMPConnection)connections.remove(iter.next());
                // A connection is closed only if it is not already closing, so close() is not run
                // twice for the same connection.
                if (conn != null && !conn.isClosing())
                    conn.close();
            }
        }

        // The selector is closed before the channel, so a select() still in progress throws
        // ClosedSelectorException, which run() treats as a normal exit.
        try
        {
            // Close off the selector.
            if (rtmpSelector != null)
                rtmpSelector.close();
        }
        catch (IOException ioException)
        {
            if (Log.isWarn()) Log.getLogger("Endpoint.RTMP").warn(getServerName() + " failed to close NIO selector.", ioException);
        }

        try
        {
            // Close off the server socket channel
            if (serverSocketChannel != null)
                serverSocketChannel.close();
        }
        catch (IOException ioException)
        {
            if (Log.isWarn()) Log.getLogger("Endpoint.RTMP").warn(getServerName() + " failed to close server socket.", ioException);
        }


    }

    /**
     * Executes a runnable task in an associated context, such as a thread pool of fixed size.
     * Used to execute RTMPConnection instances asynchronously.
     */
    public abstract void executeThread(Runnable connection);

    /**
     * This is the single selector thread: it accepts clients and hands reads and writes to
     * executeThread, and does no reading or writing itself.
     */
    public void run()
    {
        try
        {
            // Here we set up the ThreadLocals for the run method
            getServerEndpoint().getMessageBroker().initThreadLocals();


            // The channel must be non-blocking before it can be registered with a selector.
            rtmpSelector = Selector.open();

            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.configureBlocking(false);

            InetSocketAddress address = null;
            if (getBindAddress() != null)
                address = new InetSocketAddress(getBindAddress(), getServerPort());
            else
                address = new InetSocketAddress(getServerPort());
            // A backlog of zero or less leaves the system default in place.
            if (getAcceptBacklog() > 0)
                serverSocketChannel.socket().bind(address, getAcceptBacklog());
            else
                serverSocketChannel.socket().bind(address);

            // Register the server channel for accept notices.
            serverSocketChannel.register(rtmpSelector, SelectionKey.OP_ACCEPT);

            if (Log.isInfo())
            {
                Log.getLogger("Endpoint.RTMP").info(getServerName() + " listening on port:" + getServerPort());
            }

            // Only the updates already queued when the pass starts are applied; anything added
            // during the pass waits for the next loop, so the thread cannot be held here forever.
            while (isRunning())
            {
                /**
                 * Here we need to update all interest operators by the time we do a select()
                 */
                int pending = interestOpUpdates.size();
                while (pending-- > 0)
                {
                    UpdatedInterestOps update = (UpdatedInterestOps) interestOpUpdates.poll();
                    // Updates whose key is invalid or cancelled are dropped; the connection is
                    // going away and there is nothing left to change.
                    if (update != null && update.key != null)
                    {
                        if (update.key.isValid())
                        {
                            try
                            {
                                // With overwrite the interest set is replaced; otherwise OR adds
                                // the given bits, for example READ|WRITE = 5, and AND keeps only
                                // the bits in the mask. Any other bitwiseOp value is ignored.
                                if (update.overwrite)
                                {
                                    update.key.interestOps(update.ops);
                                }
                                else
                                {
                                    if (update.bitwiseOp == UpdatedInterestOps.OR)
                                    {
                                        update.key.interestOps(update.key.interestOps() | update.ops);
                                    }
                                    else if (update.bitwiseOp == UpdatedInterestOps.AND)
                                    {
                                        update.key.interestOps(update.key.interestOps() & update.ops);
                                    }
                                }
                            }
                            catch (CancelledKeyException cke)
                            {
                                //ignore
                            }
                        }
                    }
                }

                // Here we select on writes first
                if (rtmpSelector.select() > 0)
                {
                    // The same selected-key set is walked three times. Each pass removes only the
                    // keys it handles, and the accept pass removes whatever is left.
                    Iterator readyWriteIterator = rtmpSelector.selectedKeys().iterator();

                    // Go through the write channels first, because that is a fast operation.
                    while (readyWriteIterator.hasNext())
                    {
                        try
                        {
                            SelectionKey key = (SelectionKey) readyWriteIterator.next();
                            if (key.isWritable())
                            {
                                // Write interest is removed before the writer is queued, so the
                                // next select() does not hand the same connection to a second
                                // writer thread.
                                readyWriteIterator.remove();
                                SocketChannel channel = (SocketChannel) key.channel();
                                NIORTMPConnection connection = (NIORTMPConnection) key.attachment();

                                // if the connection is closing, then don't execute the write
                                // if the socket is no longer connected, then close the connection
                                if (!connection.isClosing() && channel.isConnected())
                                {
                                    // Here need to remove the write interest for now.
                                    connection.unscheduleWrite();
                                    // Now queue up the writer thread
                                    executeThread(connection.getWriter());
                                }
                                // Otherwise socket closed from underneath, so close down connection
                                else
                                {
                                    // A channel that is no longer connected, or a connection that
                                    // is already closing, gets its connection closed here rather
                                    // than queuing more work.
                                    connection.close();
                                }
                            }
                        } catch (CancelledKeyException exc)
                        {
                            // ignore, continue loop
                        }
                    }

                    // Go through the read channels next, because that is a fast operation.
                    Iterator readyReadIterator = rtmpSelector.selectedKeys().iterator();
                    while (readyReadIterator.hasNext())
                    {
                        try
                        {
                            SelectionKey key = (SelectionKey) readyReadIterator.next();
                            if (key.isReadable())
                            {
                                // A key that is both readable and writable was already removed in
                                // the write pass, so it is not read in this pass; it will come
                                // back on a later select.
                                readyReadIterator.remove();
                                SocketChannel channel = (SocketChannel) key.channel();
                                NIORTMPConnection connection = (NIORTMPConnection) key.attachment();

                                // if the connection is closing, then don't execute the read
                                // if the socket is no longer connected, then close the connection
                                if (!connection.isClosing() && channel.isConnected())
                                {
                                    // Here need to remove the read interest for now.
                                    connection.unscheduleRead();
                                    // Now queue up the reader thread
                                    executeThread(connection.getReader());
                                }
                                // Otherwise socket closed from underneath, so close down connection
                                else
                                {
                                    // The read pass uses the same close rule as the write pass.
                                    connection.close();
                                }
                            }
                        } catch (CancelledKeyException exc)
                        {
                            // ignore, continue loop
                        }
                    }

                    // Go through the accept channels next, which should be less common.
                    Iterator readyAcceptIterator = rtmpSelector.selectedKeys().iterator();
                    while (readyAcceptIterator.hasNext())
                    {
                        SocketChannel socketChannel = null;
                        try
                        {
                            SelectionKey key = (SelectionKey) readyAcceptIterator.next();
                            // Keys are removed before the accept check, so any leftover key is
                            // cleared from the selected set here.
                            readyAcceptIterator.remove();
                            if (key.isAcceptable())
                            {
                                ServerSocketChannel server = (ServerSocketChannel) key.channel();
                                // accept() on a non-blocking channel may return null when no
                                // client is waiting; the null checks below cover that case.
                                socketChannel = server.accept();

                                // screen the client IP address before granting access
                                if (socketChannel != null && screenRemoteAddress(socketChannel.socket().getRemoteSocketAddress()))
                                {
                                    if (Log.isInfo()) Log.getLogger("Endpoint.RTMP").info(getServerName() + " blocked access from client with remote address: " + socketChannel.socket().getRemoteSocketAddress());
                                    socketChannel.close();
                                    continue;
                                }

                                if (socketChannel != null)
                                {
                                    ChannelIO channelIO = buildChannelIO(socketChannel);
                                    // The client is registered for reads only; write interest is
                                    // added later when output is queued.
                                    SelectionKey socketKey = socketChannel.register(rtmpSelector, SelectionKey.OP_READ);
                                    NIORTMPConnection connection = new NIORTMPConnection(this, socketKey, getClientTimeout());
                                    connection.connect(channelIO);
                                    connection.setDebug(isDebug);
                                    connections.put(connection.getId(), connection);
                                    // The registered instance is the object attached to the SelectionKey
                                    socketKey.attach(connection);
                                    scheduleTimeout(connection);
                                    if (Log.isDebug()) Log.getLogger("Endpoint.RTMP").debug("Creating a new RTMP connection with id: " + connection.getId() + " (" + connections.size() + " connections in total)");
                                }

                            }
                        } catch (CancelledKeyException exc)
                        {
                            // ignore, continue loop
                        }
                        catch (IOException acceptException)
                        {
                            if (Log.isWarn()) Log.getLogger("Endpoint.RTMP").warn(getServerName() + " failed to accept a client connection.", acceptException);
                            if (socketChannel != null)
                            {
                                try
                                {
                                    socketChannel.close();
                                }
                                catch (IOException closeException)
                                {
                                    // ignore, continue loop
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (ClosedSelectorException closedSelectorException)
        {
            // OK, this is in case the selector was closed/interrupted while we were selecting..
        }
        catch (IOException ioe)
        {
            if (Log.isError()) Log.getLogger("Endpoint.RTMP").error(getServerName() + " on port: " + getServerPort() + " failed to start up.", ioe);

            RTMPException re = new RTMPException();
            re.setMessage(10850, new Object[]{ioe.getMessage()});
            re.setRootCause(ioe);
            // The cause is set through both RTMPException's own field and the standard Throwable
            // cause, so either lookup finds the I/O error.
            re.initCause(ioe);

            throw re;
        }
    }

    /**
     * Other threads may call this; the change only takes effect on the selector thread's next
     * pass.
     */
    public void updateInterestOps(SelectionKey key,
                                  int ops,
                                  boolean overwrite,
                                  String bitwiseOp)
    {
        UpdatedInterestOps update = new UpdatedInterestOps(key, ops, overwrite, bitwiseOp);
        interestOpUpdates.add(update);
    }

    /**
     * bitwiseOp must be one of OR or AND, and it is compared by reference; it is used only when
     * overwrite is false.
     */
    static class UpdatedInterestOps
    {
        public static final String OR = "|";
        public static final String AND = "&";

        public SelectionKey key;
        public int ops;
        public boolean overwrite;
        public String bitwiseOp;

        public UpdatedInterestOps(SelectionKey key, int ops, boolean overwrite,
                                  String bitwiseOp)
        {
            this.key = key;
            this.ops = ops;
            this.overwrite = overwrite;
            this.bitwiseOp = bitwiseOp;
        }
    }

    /**
     * Called when a connection is accepted so that subclasses can create their specific ChannelIO
     * implementation.
     */
    protected ChannelIO buildChannelIO(SocketChannel socketChannel) throws IOException
    {
        // Subclasses may override this, for example to wrap the channel in a different I/O layer.
        return ChannelIO.getInstance(socketChannel);
    }
}
