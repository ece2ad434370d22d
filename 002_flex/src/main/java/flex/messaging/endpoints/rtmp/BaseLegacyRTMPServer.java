package flex.messaging.endpoints.rtmp;

import flex.messaging.log.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class is the base class for all legacy RTMP socket servers.
 */
public abstract class BaseLegacyRTMPServer extends AbstractRTMPServer
{
    /**
     * Bound in run() rather than at construction, so a port already in use is reported when the
     * server thread starts.
     */
    protected ServerSocket acceptSocket;
 
    /**
     * The parent stop runs first; clearing the running flag then makes a pending accept() failure
     * in run() return quietly instead of raising an error.
     */
    public void doStopServer()
    {
        super.doStopServer();
        // Stop our accept thread from looping, so we don't accept anymore new clients
        setRunning(false); 
        // Close the listening socket so a blocked accept() returns and the port is released.
        try
        {
            if (acceptSocket != null)
                acceptSocket.close();
        }
        catch (IOException ioe)
        {
            if (Log.isDebug()) Log.getLogger("Endpoint.RTMP").debug(getServerName() + " error closing socket for accepting client connections.");
        }
    }
    
    /**
     * Executes a runnable task in an associated context, such as a thread pool of fixed size.
     * Used to execute RTMPConnection instances asynchronously. 
     */
    public abstract void executeThread(Runnable connection);
    
    /*
     * This is where we remove this connection from our internal map, as the
     * connection has gone away.
     */
    public void removeConnection(LegacyRTMPConnection rtmpConnection)
    {
        // The id is the key under which run() stored this connection, so removal has to use the
        // same value.
        Object conId = rtmpConnection.getId();
        // A null result means the id was never registered or was already removed; this is logged
        // and otherwise ignored.
        if (connections.remove(conId) == null)
            if (Log.isError()) Log.getLogger("Endpoint.RTMP").error("Internal Error: unable to find connection to remove.");
    }

    /*
     * This runs the accept thread for the ServerSocket, and creates a new
     * Runnable LegacyRTMPConnection, executing it on a new thread for each
     * client connection is accepted.
     */
    public void run()
    {
        try
        {
            // Thread locals are set up on this accept thread before any connection object is
            // created on it.
            getServerEndpoint().getMessageBroker().initThreadLocals();
            acceptSocket = buildAcceptSocket(); // we try to bind here, in order to fail early if the port is in use
            if (Log.isInfo())
                Log.getLogger("Endpoint.RTMP").info(getServerName() + " listening on port:" + getServerPort());

            // Each pass handles one client; failures for a single client are caught inside the
            // loop so the server keeps accepting.
            while (isRunning())
            {
                try
                {
                    Socket clientSocket = null;
                    try
                    {
                        // Block on the accept() until we have a new request for
                        // a connection.
                        clientSocket = acceptSocket.accept();
                    } catch (IOException ioe)
                    {
                        // If we are still running this is an error; otherwise
                        // we've been stopped and simply exit.
                        if (isRunning())
                        {
                            // The server is stopped before throwing, so the running flag is
                            // cleared and the accept loop is not left half alive.
                            stopServer();
                            RTMPException re = new RTMPException();
                            re.setMessage(10851, new Object[]{ioe.getMessage()});
                            re.setRootCause(ioe);
                            throw re;
                        }
                        // A failed accept after stop is the expected way this thread ends.
                        return;
                    }
                    
                    // screen the client IP address before granting access
                    if (screenRemoteAddress(clientSocket.getRemoteSocketAddress()))
                    {
                        // Blocked clients are closed right away and never get a connection object,
                        // an id or a timeout.
                        if (Log.isInfo()) Log.getLogger("Endpoint.RTMP").info(getServerName() + " blocked access from client with remote address: " + clientSocket.getRemoteSocketAddress());
                        clientSocket.close();
                        continue;
                    }
                    
                    // Create a new connection handler - this object is a 
                    // Runnable; do a "connection.run()" with your threading
                    //construct of choice.
                    LegacyRTMPConnection connection = new LegacyRTMPConnection(this, clientSocket, getClientTimeout());
                    // The debug flag must be set before the connection is handed to another
                    // thread.
                    connection.setDebug(isDebug);
                    // Put this connection into our map in order to keep track 
                    // of it as new incoming requests with a clientId use it.
                    connections.put(connection.getId(), connection);
                    // Registration and timeout scheduling both happen before the connection starts
                    // running, so its first request can already find it by id.
                    scheduleTimeout(connection); 
                    // Executes LegacyRTMPConnection
                    executeThread(connection);           
                }
                catch (SocketException se)
                {
                    // if the socket was closed while blocked, then it was closed by another thread on purpose, likely shutdown
                    if (Log.isInfo()) Log.getLogger("Endpoint.RTMP").info(getServerName() + " socket for accepting client connections closed.");
                }
                catch (IOException ioe)
                {
                	// client disconnected too soon, log only, to suppress the stack trace
                	if (Log.isDebug()) Log.getLogger("Endpoint.RTMP").debug(getServerName() + ": Client closed connection before it was fully established.");
                }
            }
        }
        catch (IOException ioe)
        {
            // This outer handler is reached only when the server socket cannot be built, for
            // example because the port is taken, and that failure is reported with message 10850.
            if (Log.isError()) Log.getLogger("Endpoint.RTMP").error(getServerName() + " failed to start up.", ioe);
            
            RTMPException re = new RTMPException();
            re.setMessage(10850, new Object[]{ioe.getMessage()});
            re.setRootCause(ioe);

            throw re;
            
        }
    }

    /**
     * Subclasses may override this to supply another kind of server socket; a failure here ends
     * run() with the startup error.
     */
    protected ServerSocket buildAcceptSocket() throws IOException
    {
        return new ServerSocket(getServerPort(), getAcceptBacklog(), getBindAddress());
    }
}
