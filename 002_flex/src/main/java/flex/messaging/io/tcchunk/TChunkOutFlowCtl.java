package flex.messaging.io.tcchunk;

/**
 * Handshake, window acknowledgement and bandwidth state of the chunk writer. fbState is 0 while
 * waiting for the peer's version byte, 1 to send the version byte and the 1536-byte block, 2 to
 * echo the peer's block, 3 once the handshake is done.
 */
public class TChunkOutFlowCtl
{
    /**
     * Default for the acknowledgement window and every bandwidth field below.
     */
    static final int DEFAULT_WINDOW = 2500000;

    int fbState;
    /**
     * The version byte this side sends in the handshake.
     */
    byte fbVersion = 3;
    byte[] fpPingBuffer;
    /**
     * Size of the handshake block each side sends after the version byte.
     */
    int fuPingSize = 1536;
    boolean fboolEnableAck = true;
    boolean fboolSendAck;
    boolean fbOverRide;
    boolean fbClientMode;
    long fuOutSeq;
    long fuWinLimit;
    long fuLastAckSeq;
    long fuLastWinStart;
    long fuWindowStart;
    int fuAckWindow = DEFAULT_WINDOW;
    int fuUserUpBWLimit;
    int fuDownStrmBW = DEFAULT_WINDOW;
    int fuMeasuredBW;
    int fuUpRTT;
    int fuDefUpBW = DEFAULT_WINDOW;
    int fuDefDownBW = DEFAULT_WINDOW;
}
