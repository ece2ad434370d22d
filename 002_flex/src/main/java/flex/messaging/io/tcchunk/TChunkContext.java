package flex.messaging.io.tcchunk;

/**
 * The state of one outgoing chunk stream: the message header last sent on it (timestamp or
 * delta, length, type id, message stream id, laid out as the RTMP message header), the message
 * being sent and how much of it is out, and its share in the writer's scheduling.
 */
public class TChunkContext
{
    int fChunkStreamId;
    TChunkContext fpNext;
    TCMessage fpMsg;
    long fMsgTime;
    long fOutMsgTime;
    int fOutStreamId;
    int fMsgInset;
    /**
     * Bytes 0-2 timestamp or delta, 3-5 length, 6 type id, 7-10 message stream id.
     */
    byte[] fHeader = new byte[11];
    byte[] fExtendedTimestamp = new byte[4];
    int fQueueID;
    int fPriority;
    boolean fbUnregister;
    boolean fbEmpty;
    int fCount;

    private int msgDelta;
    private Object context;
    private TCMessageProcessor processor;

    public TChunkContext()
    {
    }

    public void setCallbacks(Object context, TCMessageProcessor processor)
    {
        this.context = context;
        this.processor = processor;
    }

    public void release()
    {
        // After release getNextMessage returns null.
        fpMsg = null;
        fpNext = null;
        context = null;
        processor = null;
    }

    public int getMsgStreamId()
    {
        // Little-endian: bytes 01 00 00 00 give 1.
        return (fHeader[7] & 0xFF) | (fHeader[8] & 0xFF) << 8 | (fHeader[9] & 0xFF) << 16 | (fHeader[10] & 0xFF) << 24;
    }

    /**
     * The message stream id is the one header field written little-endian.
     */
    public void setMsgStreamId(int id)
    {
        fHeader[7] = (byte)id;
        fHeader[8] = (byte)(id >> 8);
        fHeader[9] = (byte)(id >> 16);
        fHeader[10] = (byte)(id >> 24);
    }

    public byte getMsgTypeId()
    {
        return fHeader[6];
    }

    public void setMsgTypeId(int id)
    {
        fHeader[6] = (byte)id;
    }

    public int getMsgLen()
    {
        return (fHeader[3] & 0xFF) << 16 | (fHeader[4] & 0xFF) << 8 | (fHeader[5] & 0xFF);
    }

    public void setMsgLen(int len)
    {
        // Only the low 24 bits are kept: 0x1000000 gives 0.
        fHeader[3] = (byte)(len >> 16);
        fHeader[4] = (byte)(len >> 8);
        fHeader[5] = (byte)len;
    }

    public int getMsgDelta()
    {
        return msgDelta;
    }

    /**
     * Sets the timestamp field; a value of 0xFFFFFF or more goes to the extended timestamp.
     */
    public void setMsgDelta(int delta)
    {
        msgDelta = delta;
        // The field holds 0xFFFFFF when the delta needs the extended timestamp. The extended bytes
        // are always written.
        int field = hasExtendedTimestamp() ? 0xFFFFFF : delta;
        fHeader[0] = (byte)(field >> 16);
        fHeader[1] = (byte)(field >> 8);
        fHeader[2] = (byte)field;
        fExtendedTimestamp[0] = (byte)(delta >> 24);
        fExtendedTimestamp[1] = (byte)(delta >> 16);
        fExtendedTimestamp[2] = (byte)(delta >> 8);
        fExtendedTimestamp[3] = (byte)delta;
    }

    /**
     * The size of the message header for the format bits 0x00, 0x40, 0x80 and 0xC0.
     */
    public int getHeaderSize(int fmt)
    {
        switch (fmt)
        {
        case 0x00:
            return 11;
        case 0x40:
            return 7;
        case 0x80:
            return 3;
        default:
            return 0;
        }
    }

    public boolean hasExtendedTimestamp()
    {
        // Compared as unsigned, so -1 counts as 0xFFFFFFFF and needs the extended timestamp.
        return (msgDelta & 0xFFFFFFFFL) >= 0xFFFFFF;
    }

    /**
     * The share of recent chunks this stream had, against its priority: the writer picks the
     * stream with the lowest status.
     */
    public int scheduleStatus(int priorityTotal)
    {
        // Integer division: count 3, total 10, priority 5 gives 6. Priority 0 always ranks last.
        return fPriority == 0 ? Integer.MAX_VALUE : fCount * priorityTotal / fPriority;
    }

    /**
     * Takes the next message from the processor, with its message stream id and time.
     */
    public TCMessage getNextMessage()
    {
        if (processor == null)
            return null;
        int[] streamId = new int[1];
        long[] timestamp = new long[1];
        TCMessage msg = processor.getMessage(context, fPriority, streamId, timestamp);
        // The stream id and time are kept only when a message is returned.
        if (msg != null)
        {
            fOutStreamId = streamId[0];
            fOutMsgTime = timestamp[0];
        }
        return msg;
    }
}
