package flex.messaging.endpoints.rtmps;

import flex.messaging.config.ChannelSettings;
import flex.messaging.endpoints.rtmp.WebSphereLegacyRTMPServer;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;

/**
 * Legacy RTMPS server with support for WebSphere server.
 */
public class WebSphereLegacyRTMPSServer extends WebSphereLegacyRTMPServer
{
    private SSLContext sslContext;

    /**
     * Constructs a new <tt>WebSphereLegacyRTMPSServer</tt> instance with the specified configuration settings.
     * 
     * @param settings The configuration settings.
     */    
    public WebSphereLegacyRTMPSServer(ChannelSettings settings)
    {
        super(settings);
        // Built after the superclass has already looked up the work manager, so a bad work manager
        // name fails before any SSL setup.
        sslContext = SSLContextBuilder.buildSSLContext(settings);
    }

    /**
     * Opens an SSL server socket on the configured port and bind address.
     *
     * @return ServerSocket An open SSLServerSocket.
     * @throws IOException When socket fails to open.
     *
     */
    protected ServerSocket buildAcceptSocket() throws IOException
    {
        // Uses the same port, backlog and bind address as the plain server, but the socket comes
        // from the SSL factory.
        return sslContext.getServerSocketFactory().createServerSocket(getServerPort(), getAcceptBacklog(), getBindAddress());
    }
}
