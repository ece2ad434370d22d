package flex.messaging.io.tcchunk;

/**
 * One RTMP message: its type id, message stream id, timestamp and payload.
 */
public class TCMessage
{
    /**
     * Ids above 127 read back negative: 200 gives -56.
     */
    private byte msgID;
    /**
     * Set directly by the chunk input stream while joining chunks.
     */
    int streamID;
    long msgTime;
    private byte[] buffer = new byte[64];
    private int length;

    public TCMessage()
    {
    }

    public byte getMsgID()
    {
        return msgID;
    }

    public void setMsgID(int id)
    {
        msgID = (byte)id;
    }

    public int getMsgLen()
    {
        return length;
    }

    public int getStreamID()
    {
        return streamID;
    }

    public long getMsgTime()
    {
        return msgTime;
    }

    /**
     * The payload; the array may be longer than getMsgLen().
     */
    public byte[] getMsgBuffer()
    {
        return buffer;
    }

    /**
     * Messages are all sent on the default slot.
     */
    public int getMsgSlot()
    {
        return 0;
    }

    public void write(byte[] data)
    {
        write(data, data.length);
    }

    /**
     * Appends the first len bytes of data to the payload.
     */
    public void write(byte[] data, int len)
    {
        write(data, 0, len);
    }

    void write(byte[] data, int offset, int len)
    {
        // Grows to at least double: 60 of 64 bytes used plus 10 more gives 128.
        if (length + len > buffer.length)
        {
            byte[] grown = new byte[Math.max(buffer.length * 2, length + len)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
        System.arraycopy(data, offset, buffer, length, len);
        length += len;
    }

    public String toString()
    {
        return "TCMessage type " + msgID + ", stream " + streamID + ", time " + msgTime + ", length " + length;
    }
}
