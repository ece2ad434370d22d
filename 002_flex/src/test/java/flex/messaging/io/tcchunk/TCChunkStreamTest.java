/*
 * Joins two End objects in memory: each End's message queue feeds its chunk output stream, and
 * pump carries those bytes into the other End's chunk input stream, whose completed messages go
 * into that peer's received list. The test queues messages on both sides and pumps both ways until
 * a round moves no bytes. It then checks the message counts and compares each received message
 * with a fresh copy built from the same length and seed.
 */
package flex.messaging.io.tcchunk;

import flex.messaging.endpoints.rtmp.RTMPActionRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A server-side and a client-side pair of chunk streams joined in memory.
 */
public class TCChunkStreamTest
{
    /**
     * Each End listens to its own input stream and to that stream's ack context, so flow-control
     * events raised while reading go back into its own output stream through onAck.
     */
    static class End implements TCChunkFlowControlListener
    {
        final TCChunkOutputStream out = new TCChunkOutputStream();
        final TCChunkInputStream in = new TCChunkInputStream();
        final TCMessageQueue queue = new TCMessageQueue(out);
        final List received = new ArrayList();

        End()
        {
            queue.setBlocked(false);
            queue.setEnabled(true);
            in.setCallbacks(this, this);
            in.getAckContext().setCallbacks(this, this);
        }

        public void onAck(Object context, int event, Object arg1, Object arg2)
        {
            out.handleFlowControlEvent(event, arg1, arg2, new RTMPActionRequest());
        }

        /** Writes all it can to the peer, which reads it a few bytes at a time. */
        boolean pump(End peer)
        {
            ByteBuffer b = ByteBuffer.allocate(2000);
            boolean[] didWrite = new boolean[1];
            boolean any = false;
            do
            {
                // Clearing resets the position to zero, so b.position() after writeMessage counts
                // only the bytes of this call.
                b.clear();
                out.writeMessage(didWrite, b);
                any |= b.position() > 0;
                // A 2000-byte write becomes 286 slices, the last of 5 bytes, so headers and chunks
                // are split across reads and the input stream has to carry partial state between
                // calls.
                for (int i = 0; i < b.position(); i += 7)
                {
                    boolean[] remaining = new boolean[1];
                    ByteBuffer slice = ByteBuffer.wrap(b.array(), i, Math.min(7, b.position() - i));
                    for (TCMessage m = peer.in.readMessage(remaining, slice); m != null; m = peer.in.readMessage(remaining, ByteBuffer.allocate(0)))
                        peer.received.add(m);
                }
            }
            while (didWrite[0]);
            return any;
        }
    }

    static TCMessage message(int length, int seed)
    {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte)(i * seed);
        TCMessage m = new TCMessage();
        m.setMsgID(20);
        m.write(data);
        return m;
    }

    /** Handshake, then messages of many chunks (the chunk size grows on the way) both ways. */
    @Test
    public void handshakeAndMessagesBothWays()
    {
        End server = new End();
        End client = new End();
        client.out.setClientMode();
        client.queue.queueMessage(message(3000, 7));
        client.queue.queueMessage(message(3000, 11));
        server.queue.queueMessage(message(200, 3));
        // The single | makes server.pump run even when client.pump wrote something, and the loop
        // stops only after a round in which neither side wrote.
        while (client.pump(server) | server.pump(client))
        {
        }
        assertEquals(2, server.received.size());
        assertEquals(1, client.received.size());
        for (int i = 0; i < 2; i++)
        {
            // message is deterministic, so this rebuilds the sent bytes; for example, byte 100
            // with seed 11 is (byte)1100, which is 76.
            TCMessage expected = message(3000, i == 0 ? 7 : 11);
            TCMessage got = (TCMessage)server.received.get(i);
            assertEquals(20, got.getMsgID());
            assertEquals(3000, got.getMsgLen());
            for (int j = 0; j < 3000; j++)
                assertEquals(expected.getMsgBuffer()[j], got.getMsgBuffer()[j]);
        }
        assertEquals(200, ((TCMessage)client.received.get(0)).getMsgLen());
    }
}
