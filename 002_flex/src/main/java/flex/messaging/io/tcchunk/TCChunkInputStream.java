package flex.messaging.io.tcchunk;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * This class reads what the peer's chunk output stream writes: the handshake (version byte,
 * the peer's 1536-byte block, the echo of ours), then chunks, which it joins into messages.
 * Handshake events go to the stream's listener; the protocol messages (set chunk size, abort,
 * acknowledgement, window size, peer bandwidth) are applied here and their events go to the
 * listener of the ack context. Other messages are returned to the caller.
 **/
public class TCChunkInputStream extends ChunkCommon
{
    /**
     * The target of the flow control events.
     */
    public static class AckContext
    {
        private Object context;
        private TCChunkFlowControlListener listener;

        public void setCallbacks(Object context, TCChunkFlowControlListener listener)
        {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Events are dropped until callbacks are set.
         */
        void fire(int event, Object arg1, Object arg2)
        {
            if (listener != null)
                listener.onAck(context, event, arg1, arg2);
        }
    }

    /**
     * The header last read on one chunk stream and the message being joined on it.
     */
    private static class InStream
    {
        int msgLen;
        byte msgType;
        int streamId;
        long time;
        /**
         * The last fmt 1 or fmt 2 delta. A fmt 3 chunk that starts a new message adds it again.
         */
        long delta;
        boolean extended;
        TCMessage partial;
    }

    private static final int HANDSHAKE_SIZE = 1536;

    private Object context;
    private TCChunkFlowControlListener listener;
    private final AckContext ackContext = new AckContext();

    // 0 version byte, 1 peer's block, 2 echo of our block, 3 chunks
    private int stage;
    /**
     * Holds received bytes not yet used. It grows but never shrinks.
     */
    private byte[] pending = new byte[4096];
    private int pendingLen;
    /**
     * The peer's chunk size, 128 until it sends a set chunk size message.
     */
    private int chunkSize = 128;
    private final Map streams = new HashMap();
    private TCMessage completed;

    private long inSeq;
    private long lastAckSeq;
    private int ackWindow = TChunkOutFlowCtl.DEFAULT_WINDOW;

    public TCChunkInputStream()
    {
    }

    public void setCallbacks(Object context, TCChunkFlowControlListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public AckContext getAckContext()
    {
        return ackContext;
    }

    /**
     * Takes all the bytes remaining in the buffer and returns the next complete message, or null
     * when more bytes are needed. Call again (with an empty buffer) until null, since the bytes
     * may hold more than one message. Data that breaks the format throws an
     * IllegalStateException.
     */
    public synchronized TCMessage readMessage(boolean[] bytesRemaining, ByteBuffer in)
    {
        // Grows to at least double: with 4096 bytes, 3000 pending and 2000 new, it becomes 8192.
        int n = in.remaining();
        if (pendingLen + n > pending.length)
        {
            byte[] grown = new byte[Math.max(pending.length * 2, pendingLen + n)];
            System.arraycopy(pending, 0, grown, 0, pendingLen);
            pending = grown;
        }
        in.get(pending, pendingLen, n);
        pendingLen += n;
        // Counts every byte received, handshake included, for the acknowledgement sequence.
        inSeq += n;
        bytesRemaining[0] = false;

        int pos = 0;
        completed = null;
        // Stops at the first completed message. Bytes after it stay pending for the next call.
        while (completed == null)
        {
            int used = stage < 3 ? readHandshake(pos) : readChunk(pos);
            if (used == 0)
                break;
            pos += used;
        }
        // Moves the unused bytes to the front so the next call appends after them.
        System.arraycopy(pending, pos, pending, 0, pendingLen - pos);
        pendingLen -= pos;

        TCMessage result = completed;
        completed = null;
        return result;
    }

    /**
     * Sends an acknowledgement of the bytes read once a window's worth has come in.
     */
    public synchronized void triggerAck()
    {
        // A window of 0 or less sends no acknowledgements.
        if (ackWindow > 0 && inSeq - lastAckSeq >= ackWindow)
        {
            // Recorded before firing, so a listener that calls back in here sees no new window
            // yet.
            lastAckSeq = inSeq;
            TCMessage ack = new TCMessage();
            // The body is the byte count as 4 big-endian bytes, cut to 32 bits.
            ack.write(int4((int)inSeq));
            ackContext.fire(1, ack, null);
        }
    }

    private int readHandshake(int pos)
    {
        int avail = pendingLen - pos;
        if (stage == 0)
        {
            if (avail < 1)
                return 0;
            byte version = pending[pos];
            // Only version 3 is accepted.
            if (version != 3)
                throw new IllegalStateException("Unsupported RTMP handshake version " + version);
            stage = 1;
            fire(6, new byte[] {version}, null);
            return 1;
        }
        // Stages 1 and 2 take a block only when all 1536 bytes are there.
        if (avail < HANDSHAKE_SIZE)
            return 0;
        byte[] block = new byte[HANDSHAKE_SIZE];
        System.arraycopy(pending, pos, block, 0, HANDSHAKE_SIZE);
        if (stage == 1)
        {
            stage = 2;
            fire(7, block, new Long(GETTIME()));
        }
        else
        {
            stage = 3;
            fire(8, block, null);
        }
        return HANDSHAKE_SIZE;
    }

    /**
     * Reads one whole chunk at pos, or nothing (returning 0) if it is not all there yet.
     */
    private int readChunk(int pos)
    {
        int avail = pendingLen - pos;
        if (avail < 1)
            return 0;
        // The top two bits are the header format and the low six the chunk stream id. An id of 0
        // or 1 means one or two more id bytes follow, for example 0 then 0x05 gives 69, and 1 then
        // 0x10 0x01 gives 64 + 16 + 256 = 336.
        int fmt = (pending[pos] & 0xC0) >> 6;
        int csid = pending[pos] & 0x3F;
        int p = pos + 1;
        if (csid == 0)
        {
            if (avail < 2)
                return 0;
            csid = 64 + (pending[pos + 1] & 0xFF);
            p++;
        }
        else if (csid == 1)
        {
            if (avail < 3)
                return 0;
            csid = 64 + (pending[pos + 1] & 0xFF) + (pending[pos + 2] & 0xFF) * 256;
            p += 2;
        }

        InStream s = (InStream)streams.get(new Integer(csid));
        // The first chunk seen on a chunk stream must carry the full 11-byte header.
        if (s == null && fmt != 0)
            throw new IllegalStateException("Chunk stream " + csid + " starts without a full header");

        int headerSize = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
        // Each early return of 0 leaves all state untouched, so the whole chunk is parsed again
        // once more bytes arrive.
        if (pendingLen - p < headerSize)
            return 0;
        long ts = 0;
        int msgLen = s == null ? 0 : s.msgLen;
        byte msgType = s == null ? 0 : s.msgType;
        int streamId = s == null ? 0 : s.streamId;
        boolean extended;
        if (fmt < 3)
        {
            // 24-bit big-endian timestamp or delta. 0xFFFFFF means a 4-byte extended value
            // follows.
            ts = (pending[p] & 0xFF) << 16 | (pending[p + 1] & 0xFF) << 8 | (pending[p + 2] & 0xFF);
            extended = ts == 0xFFFFFF;
        }
        else
        {
            // A fmt 3 chunk has an extended timestamp exactly when the previous chunk on its
            // stream had one.
            extended = s.extended;
        }
        if (fmt < 2)
        {
            msgLen = (pending[p + 3] & 0xFF) << 16 | (pending[p + 4] & 0xFF) << 8 | (pending[p + 5] & 0xFF);
            msgType = pending[p + 6];
        }
        // The message stream id is little-endian, unlike the other header fields.
        if (fmt == 0)
            streamId = (pending[p + 7] & 0xFF) | (pending[p + 8] & 0xFF) << 8 | (pending[p + 9] & 0xFF) << 16 | (pending[p + 10] & 0xFF) << 24;
        p += headerSize;
        if (extended)
        {
            if (pendingLen - p < 4)
                return 0;
            long ext = S2U(get4ByteInt(pending, p));
            // A fmt 3 chunk's extended bytes are skipped without changing the time.
            if (fmt < 3)
                ts = ext;
            p += 4;
        }

        boolean newMessage = s == null || s.partial == null;
        // Within a message only fmt 3 continuation chunks may follow.
        if (!newMessage && fmt != 3)
            throw new IllegalStateException("Chunk stream " + csid + " changes header inside a message");
        int got = newMessage ? 0 : s.partial.getMsgLen();
        // The rest of the message, capped at the chunk size: a 300-byte message at size 128 comes
        // as 128, 128 and 44 bytes.
        int payload = coreMin(chunkSize, msgLen - got);
        if (pendingLen - p < payload)
            return 0;

        // Stream state changes only once the whole chunk is present.
        if (s == null)
        {
            s = new InStream();
            streams.put(new Integer(csid), s);
        }
        s.msgLen = msgLen;
        s.msgType = msgType;
        s.streamId = streamId;
        s.extended = extended;
        // Fmt 0 sets an absolute time. Fmt 1 and 2 add their delta and keep it. A fmt 3
        // continuation keeps the time.
        if (fmt == 0)
        {
            s.time = ts;
            s.delta = 0;
        }
        else if (fmt < 3)
        {
            s.delta = ts;
            s.time += ts;
        }
        else if (newMessage)
        {
            s.time += s.delta;
        }
        if (newMessage)
        {
            s.partial = new TCMessage();
            s.partial.setMsgID(msgType);
            s.partial.streamID = streamId;
            s.partial.msgTime = s.time;
        }
        s.partial.write(pending, p, payload);
        p += payload;
        // A zero-length message completes at its first chunk.
        if (s.partial.getMsgLen() == msgLen)
        {
            TCMessage msg = s.partial;
            s.partial = null;
            if (!applyProtocolMsg(msg))
                completed = msg;
        }
        return p - pos;
    }

    /**
     * Applies a protocol message; returns false for messages the caller gets.
     */
    private boolean applyProtocolMsg(TCMessage msg)
    {
        // Only messages on stream 0 are protocol messages.
        if (msg.getStreamID() != 0)
            return false;
        switch (msg.getMsgID())
        {
        case 1:
            // The top bit is ignored. The new size applies to the chunks that follow.
            chunkSize = get4ByteInt(msg.getMsgBuffer(), 0) & 0x7FFFFFFF;
            if (chunkSize == 0)
                throw new IllegalStateException("Chunk size 0");
            return true;
        case 2:
            {
                // Abort drops the partial message on the named chunk stream. An unknown id is
                // ignored.
                InStream s = (InStream)streams.get(new Integer(get4ByteInt(msg.getMsgBuffer(), 0)));
                if (s != null)
                    s.partial = null;
            }
            return true;
        case 3:
            ackContext.fire(2, msg, null);
            return true;
        case 5:
            ackWindow = get4ByteInt(msg.getMsgBuffer(), 0);
            // The event carries the window as an unsigned value.
            ackContext.fire(10, new Long(S2U(ackWindow)), null);
            return true;
        case 6:
            ackContext.fire(9, msg, null);
            return true;
        default:
            return false;
        }
    }

    private void fire(int event, Object arg1, Object arg2)
    {
        if (listener != null)
            listener.onAck(context, event, arg1, arg2);
    }

    private static byte[] int4(int value)
    {
        // Big-endian, like the other header fields.
        return new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
    }
}
