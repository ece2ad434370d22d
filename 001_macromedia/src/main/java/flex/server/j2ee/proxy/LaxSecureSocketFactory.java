/*
 * Supplies SSL client sockets to the HTTP client through SecureProtocolSocketFactory, made from a
 * TLS context whose trust manager accepts any certificate chain. Every createSocket variant
 * delegates to one SSLSocketFactory that getFactory builds on first use and then reuses. The
 * variant taking HttpConnectionParams ignores those params.
 */
package flex.server.j2ee.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL sockets that trust every certificate, for proxies configured with allow-lax-ssl.
 */
public class LaxSecureSocketFactory implements SecureProtocolSocketFactory
{
    /**
     * Null until the first socket is requested; set once under the object's lock in getFactory.
     */
    private SSLSocketFactory factory;

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return getFactory().createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException
    {
        return getFactory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, HttpConnectionParams params) throws IOException
    {
        return createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return getFactory().createSocket(host, port);
    }

    private synchronized SSLSocketFactory getFactory() throws IOException
    {
        if (factory == null)
        {
            // Both check methods return without throwing, which is how a TrustManager accepts a
            // chain; the empty issuer list names no authority.
            TrustManager trustAll = new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType)
                {
                }

                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            };
            try
            {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source leave those to the platform defaults;
                // only the trust manager is replaced.
                context.init(null, new TrustManager[] {trustAll}, null);
                factory = context.getSocketFactory();
            }
            catch (GeneralSecurityException e)
            {
                // Setup failures are rethrown as IOException to fit the createSocket signatures;
                // factory stays null, so the next call tries again.
                throw new IOException(e.getMessage());
            }
        }
        return factory;
    }
}
