package flex.messaging.endpoints.rtmp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The byte channel of an NIO RTMP connection: reads and writes its socket channel without
 * blocking.
 */
public class ChannelIO
{
    private final SocketChannel channel;

    protected ChannelIO(SocketChannel channel)
    {
        this.channel = channel;
    }

    public static ChannelIO getInstance(SocketChannel channel) throws IOException
    {
        // Reads and writes return at once and may move 0 bytes, so callers must expect short or
        // empty transfers.
        channel.configureBlocking(false);
        return new ChannelIO(channel);
    }

    public int read(ByteBuffer dst) throws IOException
    {
        // Returns -1 once the peer has closed its side.
        return channel.read(dst);
    }

    public int write(ByteBuffer src) throws IOException
    {
        return channel.write(src);
    }

    public void close() throws IOException
    {
        channel.close();
    }
}
