package flex.messaging.io.tcchunk;

/**
 * Where the chunk writer stands in the chunk it is writing: the stage (2 basic header,
 * 3 message header, 4 extended timestamp, 5 payload), the bytes still to write and the offset
 * reached, the chunk size, and the basic header bytes.
 */
public class TChunkIOState
{
    int fStage;
    int fBytesNeeded;
    int fInset;
    /**
     * The chunk size starts at 128 bytes.
     */
    int fMaxChunkSize = 128;
    /**
     * Room for a basic header of up to 3 bytes.
     */
    byte[] fControlData = new byte[3];
}
