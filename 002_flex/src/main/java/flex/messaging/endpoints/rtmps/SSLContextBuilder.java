/*
 * Loads the configured keystore and turns it into a TLS SSLContext whose key managers come from
 * the platform's default KeyManagerFactory algorithm. One password opens both the keystore and its
 * keys. Any failure along the way is rethrown as a ConfigurationException carrying the file name
 * and the cause.
 */
package flex.messaging.endpoints.rtmps;

import flex.messaging.config.ChannelSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds the SSL context of an RTMPS server from its channel's properties keystore-file,
 * keystore-password and keystore-type (default JKS).
 */
public class SSLContextBuilder
{
    public static SSLContext buildSSLContext(ChannelSettings settings)
    {
        ConfigMap properties = settings.getProperties();
        String file = properties.getPropertyAsString("keystore-file", null);
        String password = properties.getPropertyAsString("keystore-password", "");
        try
        {
            KeyStore keyStore = KeyStore.getInstance(properties.getPropertyAsString("keystore-type", "JKS"));
            // With no keystore-file set, file is null and FileInputStream throws, which the catch
            // below turns into the ConfigurationException.
            InputStream in = new FileInputStream(file);
            try
            {
                keyStore.load(in, password.toCharArray());
            }
            finally
            {
                // The stream is closed even when load fails on a wrong password or type.
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source let SSLContext fall back to the
            // platform defaults.
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        }
        catch (Exception e)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(10145, new Object[] {file, e.toString()});
            ce.setRootCause(e);
            throw ce;
        }
    }
}
