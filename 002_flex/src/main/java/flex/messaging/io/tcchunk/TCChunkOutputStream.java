/*
 * Serializes queued messages as chunks into a caller-supplied ByteBuffer, one chunk per
 * writeMessage call, and resumes a chunk cut short when the buffer fills. Before any chunk goes
 * out, writeMessage drives a connect-ack state held in fAckState: it sends a version byte and an
 * optional 1536-byte block, may echo the peer's block, and only then schedules contexts.
 * Registered TChunkContext objects form a list sorted by chunk stream ID. selectContext picks the
 * one with the lowest scheduleStatus and records each choice in a 100-entry history. The stream
 * itself serves chunk stream 2 through getMessage, draining the protocol and user control queues
 * that setMaxChunkSize, setBWLimit, handleFlowControlEvent and handleUnregistration fill. Flow
 * control counts every byte written in fuOutSeq and stalls output once it passes a window limit
 * that window acknowledgements raise again.
 */
package flex.messaging.io.tcchunk;

import flex.messaging.endpoints.rtmp.RTMPActionRequest;
import flex.messaging.endpoints.rtmp.RTMPConstants;
import flex.messaging.log.Log;
import macromedia.util.Assert;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class writes chunks into a output buffer. The type of chunk written depends on messages
 * written via writeMesage() calls and the current state of the stream.<br>
 * Messages are scheduled for chunk writing using a priority mechanism. Each message is associated with
 * a chunk stream context. A higher priority context will allow more chunks of that context to be
 * written per writeMessage call relative to the priority/count state of other registered contexts.
 **/
public class TCChunkOutputStream extends ChunkCommon implements TCMessageProcessor, RTMPConstants
{
    // Priority contexts
    TChunkContext fpContexts;
    /**
     * Context whose current chunk is partly written; while non-null, writeMessage resumes it at
     * fState.fStage instead of selecting again, and it is cleared after each complete chunk so the
     * next chunk is scheduled anew.
     */
    TChunkContext fpActive;

    // Priority history for scheduling
    byte fScheduleHistory[];
    /**
     * Next slot to overwrite in fScheduleHistory, kept in 0..99 by the modulo in selectContext.
     */
    int fScheduleIndex;
    /**
     * Sum of fPriority over registered contexts, raised by register and lowered by
     * handleUnregistration; it is passed to scheduleStatus when contexts are compared.
     */
    int fPriorityTotal;

    // Write state
    TChunkIOState fState;

    // Protocol chunk messages
    TMsgList fpProtocolQueue;
    /**
     * FIFO of user control messages; getMessage serves it only when fpProtocolQueue is empty.
     */
    TMsgList fpUserCtlMsgQueue;
    /**
     * Set once the version byte (and, for version 3 or above, the following block) has gone out,
     * so doConnectAck does not resend it on later calls.
     */
    boolean fbSentVersionByte;

    // Time basis
    int fTimeBasis;

    // Output stream is blocked, waiting for an event from the input stream
    boolean outputStalled;

    // Connect/ack setup state
    TChunkOutFlowCtl fAckState;

    public TCChunkOutputStream()
    {
        fpContexts = null;
        fpActive = null;
        // Each slot holds the chunk stream ID chosen for one chunk; 0 marks an empty slot, and
        // selectContext asserts it never records 0.
        fScheduleHistory = new byte[100];
        fpProtocolQueue = null;
        fpUserCtlMsgQueue = null;
        fPriorityTotal = 0;

        fbSentVersionByte = false;
        fState = new TChunkIOState();
        // Stage 2 is the basic-header step; writeMessage advances through stages 2 to 5 for each
        // chunk.
        fState.fStage = 2;
        fTimeBasis = 0;
        outputStalled = false;

        fAckState = new TChunkOutFlowCtl();

        // No context exists yet, so this only zeroes the history and its index.
        clearSchedule();

        // Always register the "protocol message" channel
        TChunkContext pProtocolMsgContext = new TChunkContext();
        // Chunk stream ID 2 is reserved for this stream's own messages; register puts it at the
        // list head without renumbering it.
        pProtocolMsgContext.fChunkStreamId = 2;
        // Passes this stream as both callbacks; getMessage is the callback that drains the
        // protocol and user control queues.
        pProtocolMsgContext.setCallbacks(this, this);
        // Registered with priority 1000 and queue ID 0; the priority is added to fPriorityTotal
        // like any other context's.
        register(pProtocolMsgContext, 1000, 0);
    }

    public void release()
    {
        // Removes every context flagged by unregister first; the assertions that follow expect
        // only the chunk stream 2 context to remain.
        handleUnregistration();

        Assert.testAssertion(fpContexts.fChunkStreamId == 2);
        Assert.testAssertion(fpContexts.fpNext == null);

        fpContexts.release();
        fpContexts = null;

        // Drops any active context and queued messages and clears the schedule.
        reset();
    }

    /**
     * Callback handler for retrieving the next pending protocol or user control message.
     */
    public synchronized TCMessage getMessage(Object context, int priority,
                                             int[] pStreamID, long[] pTimeStamp)
    {
        // The protocol queue is drained before user control messages, so a protocol message queued
        // later still goes out first. With both queues empty it returns null and leaves the
        // out-params untouched.
        TCMessage result = null;

        // Check for pending protocol messages first
        if (fpProtocolQueue != null)
        {
            result = fpProtocolQueue.fpMsg;

            TMsgList kill = fpProtocolQueue;
            fpProtocolQueue = fpProtocolQueue.fpNext;
            kill.Release();

            // The one-element arrays are out-parameters carrying the message's stream ID and time
            // back to the caller.
            pStreamID[0] = result.getStreamID();
            pTimeStamp[0] = result.getMsgTime();
        }

        // User control messages next
        if (result == null &&
            fpUserCtlMsgQueue != null)
        {
            result = fpUserCtlMsgQueue.fpMsg;

            TMsgList kill = fpUserCtlMsgQueue;
            fpUserCtlMsgQueue = fpUserCtlMsgQueue.fpNext;
            kill.Release();

            pStreamID[0] = result.getStreamID();
            pTimeStamp[0] = result.getMsgTime();
        }

        return result;
    }

    public void setTimeBasis(int timeBasis)
    {
        fTimeBasis = timeBasis;
    }

    public synchronized TCMessage writeMessage(boolean[] pbDidWrite, ByteBuffer outbuf)
    {
        // Reports whether any byte went into outbuf, which callers need because a null return
        // covers both no progress and a chunk that finished without completing a message.
        pbDidWrite[0] = false;

        // Need an empty context buffer for writing chunks
        // We'll keep trying to write the current chunk
        // until the context's message buffer is empty.

        int[] pInset = new int[1];
        // Shared in/out cells for write(): the offset into the source array and the bytes still to
        // copy.
        int[] pBytesNeeded = new int[1];

        if (Log.isDebug())
        {
            Log.getLogger("Protocol.RTMP").debug(Thread.currentThread() + " chunk output stream writing message; ack state: " + fAckState.fbState);
        }

        // Handle fragment ack / connection ack messages till they are all sent
        if (fAckState.fbState != 3)
        {
            // State 1 sends the connect ack, state 2 echoes the peer's block, and state 3 means
            // setup is done; until state 3 no chunk is written and null is returned.
            if (fAckState.fbState == 1)
            {
                pbDidWrite[0] = doConnectAck(outbuf, fAckState.fbVersion);
                if (!pbDidWrite[0])
                {
                    // With too little room for the whole ack nothing is written and the state is
                    // kept, so the next call retries.
                    return null;
                }
                // A server stream goes on to the echo step only when the version is 3; otherwise
                // setup ends here.
                if (TINCAN_SERVER)
                {
                    if (fAckState.fbVersion == 3)
                    {
                        fAckState.fbState = 2;
                    }
                    else
                    {
                        fAckState.fbState = 3;
                    }
                }
                else
                {
                    fAckState.fbState = 2;
                }
            }
            else if (fAckState.fbState == 2
                    && fAckState.fpPingBuffer != null)
            {
                // fuPingSize counts echo bytes still unsent, so with 500 left the copy resumes at
                // offset 1536 - 500 = 1036.
                pInset[0] = 1536 - fAckState.fuPingSize;
                pBytesNeeded[0] = fAckState.fuPingSize;

                boolean writeret = write(outbuf, fAckState.fpPingBuffer, pInset, pBytesNeeded, pbDidWrite);
                fAckState.fuPingSize = pBytesNeeded[0];
                if (writeret)
                {
                    // The whole block is sent; dropping it ends setup, and the next call starts
                    // scheduling chunks.
                    fAckState.fpPingBuffer = null;
                    fAckState.fbState = 3;
                }
            }
            // Even after a complete ack or echo this call writes no chunk data; chunks start on
            // the next call.
            return null;
        }

        // While acks are enabled and none is pending, output stops once fuOutSeq passes fuWinLimit
        // plus ten windows; e.g. with limit 14000 and window 2500 it stalls beyond 39000 bytes.
        // handleWinAckRecv and ack event 1 clear the flag.
        if (fAckState.fboolEnableAck && !fAckState.fboolSendAck &&
            fAckState.fuOutSeq > fAckState.fuWinLimit + fAckState.fuAckWindow * 10)
        {
            outputStalled = true;
            return null;
        }

        TCMessage retval = null;

        if (fpActive == null)
        {
            boolean[] bNewMsg = new boolean[1];
            bNewMsg[0] = false;

            // selectContext may return a context still holding a partly sent message; bNewMsg is
            // true only when a fresh message was fetched.
            fpActive = selectContext(bNewMsg);
            if (fpActive != null)
            {
                fState.fBytesNeeded = 0;
                fState.fInset = 0;

                // Time of the message being sent minus the time of the last completed message on
                // this context; fMsgTime moves only when a message completes.
                int msgDelta = (int)(fpActive.fOutMsgTime - fpActive.fMsgTime);

                Assert.testAssertion(fpActive.fChunkStreamId >= 2 &&
                             fpActive.fChunkStreamId < 65600);

                // Basic header: IDs 2..63 fit in one byte; 64..319 use a zero marker byte plus
                // ID-64, e.g. 300 gives 0,236; larger IDs use marker 1 plus ID-64 as low byte then
                // high byte, e.g. 400 gives 1,80,1.
                if (fpActive.fChunkStreamId < 64)
                {
                    fState.fControlData[0] = (byte)(fpActive.fChunkStreamId);
                    fState.fBytesNeeded = 1;
                }
                else if (fpActive.fChunkStreamId < 320)
                {
                    fState.fControlData[0] = 0;
                    fState.fControlData[1] = (byte)(fpActive.fChunkStreamId - 64);
                    fState.fBytesNeeded = 2;
                }
                else
                {
                    fState.fControlData[0] = 1;
                    fState.fControlData[1] = (byte)((fpActive.fChunkStreamId - 64) % 256);
                    fState.fControlData[2] = (byte)((fpActive.fChunkStreamId - 64) / 256);
                    fState.fBytesNeeded = 3;
                }

                // Restart the stage machine at the basic header for this new chunk.
                fState.fStage = 2;

                boolean bDone = false;

                if (bNewMsg[0])
                {
                    fpActive.fMsgInset = 0;

                    // A changed message stream ID, a first message (time 0) or time going
                    // backwards forces the full header.
                    boolean bNewMsgStreamId = (fpActive.getMsgStreamId() != fpActive.fOutStreamId);
                    if (bNewMsgStreamId ||
                        fpActive.fMsgTime == 0 || msgDelta < 0)
                    {
                        // Format bits 0x00 select the full header.
                        fState.fControlData[0] |= 0x00;
                        fpActive.setMsgTypeId(fpActive.fpMsg.getMsgID());
                        fpActive.setMsgStreamId(fpActive.fOutStreamId);
                        fpActive.setMsgLen(fpActive.fpMsg.getMsgLen());

                        // The full header carries the absolute fOutMsgTime in place of a delta.
                        fpActive.setMsgDelta((int)fpActive.fOutMsgTime);

                        bDone = true;
                    }
                    else if (fpActive.getMsgLen() != fpActive.fpMsg.getMsgLen() ||
                             fpActive.getMsgTypeId() != fpActive.fpMsg.getMsgID())
                    {
                        // Format 0x40 keeps the stream but sends the new length or type together
                        // with the delta.
                        fState.fControlData[0] |= 0x40;
                        fpActive.setMsgTypeId(fpActive.fpMsg.getMsgID());
                        fpActive.setMsgLen(fpActive.fpMsg.getMsgLen());
                        fpActive.setMsgDelta(msgDelta);
                        bDone = true;
                    }
                    else if (fpActive.getMsgDelta() != msgDelta)
                    {
                        // Format 0x80 sends only the changed delta.
                        fState.fControlData[0] |= 0x80;
                        fpActive.setMsgDelta(msgDelta);
                        bDone = true;
                    }
                }

                if (!bDone)
                {
                    // Format 0xC0 reuses every header field; it covers continuation chunks of a
                    // partly sent message and new messages that match the previous header exactly.
                    fState.fControlData[0] |= 0xC0;
                }
            }
        }

        if (fpActive != null && fState.fStage == 2)
        {
            // Copies saved progress into the out-cells so a chunk cut short by a full outbuf
            // resumes where it stopped.
            pInset[0] = fState.fInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            boolean writeret = write(outbuf, fState.fControlData, pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0];

            if (writeret)
            {
                fState.fStage = 3;
                fState.fInset = 0;
                // The message header length depends on the format bits just sent; the next stage
                // copies that many bytes from fpActive.fHeader.
                fState.fBytesNeeded = fpActive.getHeaderSize(fState.fControlData[0] & 0xC0);
            }
        }

        if (fpActive != null && fState.fStage == 3)
        {
            pInset[0] = fState.fInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            boolean writeret = write(outbuf, fpActive.fHeader, pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0];

            if (writeret)
            {
                fState.fStage = 4;
                fState.fInset = 0;
                // Zero bytes needed makes the next write complete at once, so the stage is
                // skipped.
                fState.fBytesNeeded = (fpActive.hasExtendedTimestamp() ? 4 : 0);
            }
        }

        if (fpActive != null && fState.fStage == 4)
        {
            pInset[0] = fState.fInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            boolean writeret = write(outbuf, fpActive.fExtendedTimestamp, pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0];

            if (writeret)
            {
                fState.fStage = 5;

                int messageBytesLeft = fpActive.getMsgLen() - fpActive.fMsgInset;
                // One chunk's payload is capped at fMaxChunkSize; e.g. with 300 bytes left and a
                // limit of 128, 128 go now and the remaining 172 follow in two later chunks.
                fState.fBytesNeeded = ChunkCommon.coreMin(fState.fMaxChunkSize, messageBytesLeft);

                fState.fInset = 0;
            }
        }

        if (fpActive != null && fState.fStage == 5)
        {
            // write works on absolute offsets into the message buffer, so the message offset is
            // added here and subtracted again afterwards.
            pInset[0] = fState.fInset + fpActive.fMsgInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            boolean writeret = write(outbuf, fpActive.fpMsg.getMsgBuffer(), pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0] - fpActive.fMsgInset;

            if (writeret)
            {
                // fMsgInset advances only when the whole chunk is out, which keeps it on chunk
                // boundaries.
                fpActive.fMsgInset += fState.fInset;

                if (fpActive.fMsgInset == fpActive.getMsgLen())
                {
                    fpActive.fMsgTime = fpActive.fOutMsgTime; // Update now for start-time of next message...

                    // Messages on chunk stream 2 are this stream's own protocol messages; they
                    // take effect locally only once fully sent and are never returned to the
                    // caller.
                    if (fpActive.fChunkStreamId == 2)
                    {
                        applyProtocolMsg(fpActive.fpMsg);
                    }
                    else
                    {
                        retval = fpActive.fpMsg;
                    }
                    // Clearing fpMsg makes selectContext fetch the next message for this context.
                    fpActive.fpMsg = null;
                }
                else if (fpActive.fpMsg.getMsgSlot() == 0)
                {
                    // Grow the max chunk size toward the message length, capped at 1024 bytes
                    int newMaxChunkSize = ChunkCommon.coreMin(fpActive.fpMsg.getMsgLen(), 1024);
                    // The larger size applies only after the queued protocol message has been
                    // written and applied, so the remaining chunks keep the old size until then.
                    if (fState.fMaxChunkSize < newMaxChunkSize)
                    {
                        setMaxChunkSize(newMaxChunkSize);
                    }
                }

                // The context is released after every finished chunk so that large messages
                // interleave with other contexts by priority.
                fpActive = null;
            }
        }

        return retval;
    }

    /**
     * Initializes the stream for a new connection/session
     */
    public synchronized void reset()
    {
        fpActive = null;

        fpProtocolQueue = null;
        fpUserCtlMsgQueue = null;

        // Registered contexts and the ack state are kept; only in-flight and queued output is
        // dropped.
        clearSchedule();
    }

    /**
     * Registers stand-alone chunk streams
     * To establish an ordered list of chunks streams; chunk stream IDs
     * must be ordered, e.g. 2,3,4, etc.
     */
    public synchronized void register(TChunkContext pChunkContext, int priority, int iQueueID)
    {
        pChunkContext.fQueueID = iQueueID;
        pChunkContext.fPriority = priority;

        //  Keep this simple for now- assume input queue
        if (pChunkContext.fChunkStreamId == 2)
        {
            // Stream 2 goes to the head; the list stays sorted because other contexts get IDs from
            // 3 upward.
            pChunkContext.fpNext = fpContexts;
            fpContexts = pChunkContext;
        }
        else
        {
            // Other contexts get the lowest free ID from 3 upward in the sorted list; e.g. with
            // 2,3,5 the scan stops at 5, and the context gets 4 and is linked between 3 and 5.
            int chunkStreamId = 3;

            if (fpContexts == null)
            {
                // With an empty list the context keeps the ID it already had.
                fpContexts = pChunkContext;
            }
            else
            {
                TChunkContext i = fpContexts;
                TChunkContext pi = fpContexts;

                for (; i != null && i.fChunkStreamId <= chunkStreamId; i = i.fpNext)
                {
                    chunkStreamId = i.fChunkStreamId + 1;
                    pi = i;
                }

                pChunkContext.fChunkStreamId = chunkStreamId;

                pChunkContext.fpNext = i;
                pi.fpNext = pChunkContext;
            }
        }

        // Adding a context resets all counts and the history, so the priority window starts over.
        clearSchedule();

        fPriorityTotal += pChunkContext.fPriority;
    }

    public synchronized void unregister(TChunkContext pChunkContext)
    {
        // Only a flag; handleUnregistration removes the context during the next selectContext or
        // release, under the writeMessage lock.
        pChunkContext.fbUnregister = true; // Lazy delete at start of "select context loop"
    }

    public void setMaxChunkSize(int maxChunkSize)
    {
        // Message ID 1 carries the new size as a 4-byte big-endian int; applyProtocolMsg copies it
        // into fState.fMaxChunkSize once the message has been written.
        TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(1);

        byte[] data = new byte[4];
        data[0] = (byte)(maxChunkSize >> 24);
        data[1] = (byte)(maxChunkSize >> 16);
        data[2] = (byte)(maxChunkSize >> 8);
        data[3] = (byte)(maxChunkSize);

        pMsg.write(data);

        queueProtocolMsg(pMsg);
    }

    /**
     * Send a User Control Message to client.
     */
    public void sendUserCtrlMsg(byte[] pBytes, int iSize)
    {
        // ID 4 with the first iSize bytes; it joins the user control queue, which is served after
        // protocol messages.
        TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(4);
        pMsg.write(pBytes, iSize);

        queueUserCtlMsg(pMsg);
    }

    public boolean handleFlowControlEvent(int iEvent, Object pArg1, Object pArg2, RTMPActionRequest actionRequest)
    {
        // Event codes: 1 queues an ack, 2 handles a received window ack, 6 to 8 drive connect
        // setup, 9 applies a bandwidth message, 10 records downstream bandwidth; any other code
        // returns false.
        switch (iEvent)
        {
        case 1:
            ((TCMessage) pArg1).setMsgID(3);
            queueProtocolMsg((TCMessage) pArg1);
            fAckState.fboolSendAck = true;
            clearOutputStalled(actionRequest); // Input stream may be blocked waiting for this
            return true;

        case 2:
            handleWinAckRecv(((TCMessage) pArg1).getMsgBuffer(), actionRequest);
            return true;

        case 6:
            return handleConnectReq(((byte[])pArg1)[0]);

        case 7:
            return handleConnectAck((byte[])pArg1, (Long)pArg2);

        case 8:
            return handleConnectAckRecv((byte[])pArg1);

        case 9:
            {
                byte[] msgBuffer = ((TCMessage) pArg1).getMsgBuffer();
                // The payload is a 4-byte limit followed by a type byte and is applied to the
                // upstream window only.
                int uNewBW = get4ByteInt(msgBuffer, 0);
                short uType = msgBuffer[4];

                return setBWLimit(uNewBW, 0, uType);
            }

        case 10:
            fAckState.fuDownStrmBW = (int)((Long)pArg1).longValue();
            return true;
        default:
            ;
        }

        return false;
    }

    private boolean handleWinAckRecv(byte[] msgBuffer, RTMPActionRequest actionRequest)
    {
        long uSendRate = 0;
        long uTime = GETTIME();
        long uCurrBW = 0;
        long lBytesSent = 0;
        long uTimeDiff;

        // Adjust down to an achievable rate, if needed
        synchronized (this)
        {
            // State snapshot for which changes need to be made
            long uLastSeq = fAckState.fuLastAckSeq;

            // Update state with latest value
            lBytesSent = fAckState.fuOutSeq-fAckState.fuLastWinStart;
            // Bytes sent since the previous window ack; the new window starts at the current
            // sequence.
            fAckState.fuLastWinStart = fAckState.fuOutSeq;
            fAckState.fuLastAckSeq = get4ByteInt(msgBuffer, 0);

            // Handle rewind case
            if (fAckState.fuLastAckSeq < uLastSeq)
            {
                // An ack lower than the previous one is taken as a rewind of the peer's counter:
                // the sequence is rebased by the old ack and the limit is dropped.
                fAckState.fuOutSeq = fAckState.fuOutSeq - uLastSeq;
                fAckState.fuWinLimit = 0;
            }

            // Room left in the window: the window size minus bytes sent but not yet acknowledged.
            long uRange = fAckState.fuAckWindow-(fAckState.fuOutSeq-fAckState.fuLastAckSeq);
            uTimeDiff = uTime - fAckState.fuWindowStart;
            fAckState.fuWindowStart = uTime;

            // Bytes the window allows over the elapsed milliseconds; only what was sent beyond
            // that counts as excess.
            long uExcess = fAckState.fuAckWindow*uTimeDiff/1000;
            if (lBytesSent <= uExcess)
                uExcess = 0;
            else
                uExcess = lBytesSent - uExcess;

            if (uRange < 0)
            {
                fAckState.fuWinLimit = 0;
            }
            else
            {
                // Worked example: window 2500, fuOutSeq 12000, last start 9000, ack 10000, 1000 ms
                // elapsed gives 3000 sent, range 500 and excess 500, so the limit is max(2000,
                // -749) = 2000.
                fAckState.fuWinLimit = ChunkCommon.coreMax(fAckState.fuAckWindow - uExcess,
                                                      uRange - (fAckState.fuAckWindow >> 1) + 1);
            }

            // Adding fuOutSeq turns the relative limit into an absolute sequence, 14000 in the
            // example, which writeMessage compares against.
            fAckState.fuWinLimit += fAckState.fuOutSeq;
        }

        clearOutputStalled(actionRequest); // Output stream to resume BEFORE updating peers: As soon as a Winack is received,
                                           // output chunk msg must be send out till all data in the pipe has been flushed.

        if (uTimeDiff != 0)
            uSendRate = 1000*lBytesSent/uTimeDiff;

        return true;
    }

    public boolean setBWLimit(long uUpBytes, long uDownBytes, short uType)
    {
        // Values at or below zero leave that direction unchanged; positive ones are raised to at
        // least 1000.
        if (uUpBytes > 0)
        {
            uUpBytes = ChunkCommon.coreMax(1000L, uUpBytes); // keep above 1KB

            synchronized (this)
            {
                int uOldWindow = fAckState.fuAckWindow;

                // Type 0 overrides the window and type 1 can only shrink it; any other type
                // changes it only while an override from type 0 is in force.
                if (uType == 0 || uType == 1)
                {
                    fAckState.fuUserUpBWLimit = (int)uUpBytes;  // User limiting only
                    fAckState.fbOverRide = uType == 0;
                    if (fAckState.fbOverRide)
                        fAckState.fuAckWindow = (int)uUpBytes;
                    else if (fAckState.fuAckWindow > uUpBytes)
                        fAckState.fuAckWindow = (int)uUpBytes;
                }
                else if (fAckState.fbOverRide && fAckState.fuAckWindow != uUpBytes)
                {
                    fAckState.fuAckWindow = (int)uUpBytes;
                }

                // A changed window lifts the stall limit by the new window size and tells the peer
                // through a queued ID 5 message.
                if (uOldWindow != fAckState.fuAckWindow)
                {
                    fAckState.fuWinLimit += (long)fAckState.fuAckWindow;
                    setPeerWindow(fAckState.fuAckWindow);
                }
            }
        }

        if (uDownBytes > 0)
        {
            uDownBytes = ChunkCommon.coreMax(1000L, uDownBytes);  // keep above 1KB

            TCMessage pMsg = new TCMessage();
            // The downstream limit goes out as ID 6: a 4-byte big-endian value followed by the
            // type byte.
            byte[] data = new byte[5];
            data[0] = (byte)(uDownBytes >> 24);
            data[1] = (byte)(uDownBytes >> 16);
            data[2] = (byte)(uDownBytes >> 8);
            data[3] = (byte)(uDownBytes);
            data[4] = (byte)(uType);

            //@todo: make thread safe !
            pMsg.write(data, 5);
            pMsg.setMsgID(6);

            queueProtocolMsg(pMsg);
        }
        return true;
    }

    public int getMeasuredBW()
    {
        return fAckState.fuMeasuredBW;
    }

    public int getUpStrmBW()
    {
        return fAckState.fuAckWindow;
    }

    public int getDownStrmBW()
    {
        return fAckState.fuDownStrmBW;
    }

    public int getLatency()
    {
        // Half the round trip measured in handleConnectAckRecv.
        return fAckState.fuUpRTT >> 1;
    }

    public synchronized void setDefBandwidth(long uUpBytes, long uDownBytes)
    {
        // Values of 1000 or less keep the previous default; the defaults are then applied with
        // type 2, which changes the upstream window only under an active override.
        if (uUpBytes > 1000)
            fAckState.fuDefUpBW = (int)uUpBytes;

        if (uDownBytes > 1000)
            fAckState.fuDefDownBW = (int)uDownBytes;

        fAckState.fuDownStrmBW = fAckState.fuDefDownBW;
        setBWLimit(fAckState.fuDefUpBW, fAckState.fuDefDownBW, (short) 2);
    }

    public synchronized boolean setClientMode()
    {
        // State 1 makes the next writeMessage send the connect ack, and handleConnectReq no longer
        // starts server setup.
        fAckState.fbClientMode = true; // disable server mode
        fAckState.fbState = 1;
        return true;
    }

    public boolean waitingForClient()
    {
        return fAckState.fbState == 0;
    }

    private TChunkContext selectContext(boolean[] pbNewMsg)
    {
        TChunkContext result = null;

        pbNewMsg[0] = false;

        if (fpContexts != null)
        {
            // Lazy removals happen here, under the writeMessage lock, before any list walk.
            handleUnregistration();

            for (TChunkContext i = fpContexts;
                 i != null;
                 i = i.fpNext)
            {
                // Every context is reconsidered on each call; fbEmpty only excludes contexts found
                // without a message during this selection, and pendingData reads the flags left
                // behind.
                i.fbEmpty = false; // Assume we'll have something to do, everyone gets first crack to empty...
            }

            while (result == null)
            {
                for (TChunkContext i = fpContexts;
                     i != null;
                     i = i.fpNext)
                {
                    // The lowest scheduleStatus wins; on a tie the earlier context in the list,
                    // the lower chunk stream ID, is kept.
                    if (!i.fbEmpty && (result == null ||
                                       i.scheduleStatus(fPriorityTotal) < result.scheduleStatus(fPriorityTotal)))
                    {
                        result = i;
                    }
                }

                if (result == null)
                {
                    break; // Drop out, returning NULL, nothing to do
                }

                // A context that has finished its message fetches the next one, while one still
                // holding a partial message leaves pbNewMsg false, so its chunk gets the 0xC0
                // header.
                if (result.fpMsg == null)
                {
                    result.fpMsg = result.getNextMessage();
                    if (result.fpMsg != null)
                    {
                        pbNewMsg[0] = true;
                        // The fetched message's output time is rebased by fTimeBasis.
                        result.fOutMsgTime -= fTimeBasis;
                    }
                }

                if (result.fpMsg == null)
                {
                    // The loop repeats until a context yields a message or every context is marked
                    // empty.
                    result.fbEmpty = true; // Skip over this one in the priority selection
                    result = null; // ...and try again...
                }
                else
                {
                    // The winner's count rises while the owner of the entry about to be
                    // overwritten loses one, so each fCount counts its choices within the last 100
                    // selections; an empty slot of 0 matches no context.
                    result.fCount++;

                    // Remove oldest obj from context count
                    for (TChunkContext i = fpContexts;
                         i != null;
                         i = i.fpNext)
                    {
                        if (i.fChunkStreamId == fScheduleHistory[fScheduleIndex])
                        {
                            i.fCount -= 1;
                            break;
                        }
                    }

                    Assert.testAssertion(result.fChunkStreamId != 0);
                    // Records the choice in the ring and advances, wrapping from 99 to 0.
                    fScheduleHistory[fScheduleIndex] = (byte)result.fChunkStreamId;
                    fScheduleIndex += 1;
                    fScheduleIndex %= 100;
                }
            }
        }
        return result;
    }

    private void clearSchedule()
    {
        for (TChunkContext i = fpContexts;
             i != null;
             i = i.fpNext)
        {
            i.fCount = 0;
        }
        Arrays.fill(fScheduleHistory, (byte)0);
        fScheduleIndex = 0;
    }

    /**
     * Writes data into the outbuf buffer. Updates the pBytesNeeded member indicating how much more data still needs to be written
     * to complete this operation.
     *
     * returns true if complete
     */
    private boolean write(ByteBuffer outbuf, byte[] buffer, int[] pInset, int[] pBytesNeeded, boolean[] pbDidWrite)
    {
        // With nothing needed no copy happens and pbDidWrite is untouched, yet it returns true, so
        // stages with zero bytes pass straight through.
        if (pBytesNeeded[0] != 0)
        {
            int bytesWritten = doWrite(outbuf, buffer, pInset[0], pBytesNeeded[0]);
            pInset[0] += bytesWritten;
            pBytesNeeded[0] -= bytesWritten;
            pbDidWrite[0] = true;
            // Every byte written, handshake included, counts toward fuOutSeq for flow control.
            fAckState.fuOutSeq += bytesWritten;
        }
        return pBytesNeeded[0] == 0;
    }

    private int doWrite(ByteBuffer outbuf, byte[] buffer, int offset, int length)
    {
        // Copies as much as fits between position and limit; a full buffer yields 0, and the
        // caller resumes on a later call.
        int nbytes = ChunkCommon.coreMin(outbuf.limit() - outbuf.position(), length);
        if (Log.isDebug())
        {
            Log.getLogger("Protocol.RTMP").debug(Thread.currentThread() + " chunk output stream putting " + nbytes + "bytes.");
        }
        outbuf.put(buffer, offset, nbytes);
        return nbytes;
    }

    private synchronized void queueProtocolMsg(TCMessage pMsg)
    {
        if (fpProtocolQueue == null)
        {
            fpProtocolQueue = new TMsgList(pMsg);
        }
        else
        {
            TMsgList pCur = fpProtocolQueue;

            // Walks to the tail so messages leave in the order they were queued.
            for (TMsgList pNext = fpProtocolQueue; pNext != null; )
            {
                TMsgList pCmp = pNext;
                pNext = pNext.fpNext;

                pCur = pCmp;
            }
            pCur.fpNext = new TMsgList(pMsg);
        }
    }

    private synchronized void queueUserCtlMsg(TCMessage pMsg)
    {
        if (fpUserCtlMsgQueue == null)
        {
            fpUserCtlMsgQueue = new TMsgList(pMsg);
        }
        else
        {
            TMsgList pCur = fpUserCtlMsgQueue;

            // Same tail append as the protocol queue, keeping user control messages in order.
            for (TMsgList pNext = fpUserCtlMsgQueue; pNext != null; )
            {
                TMsgList pCmp = pNext;
                pNext = pNext.fpNext;

                pCur = pCmp;
            }
            pCur.fpNext = new TMsgList(pMsg);
        }
    }

    private void applyProtocolMsg(TCMessage pMsg)
    {
        // Called only after a chunk stream 2 message is completely written, so a chunk size change
        // applies to chunks sent after the peer has received it.
        switch (pMsg.getMsgID())
        {
        case 1:
            {
                byte[] msgBuffer = pMsg.getMsgBuffer();
                fState.fMaxChunkSize = get4ByteInt(msgBuffer, 0);
            }
            break;

        case 2:
            break;

        case 3:
               // An ack has gone out, so the stall check in writeMessage applies again.
               fAckState.fboolSendAck = false;
            break;

        case 5:
            break;

        // These IDs have no local effect; any unlisted ID trips the assertion.
        case 6:
            break;
        case 4:
            break;
        default:
            Assert.testAssertion(false); // Unknown or invalid chunk type
        }
    }

    private static TCMessage getNextMessage(Object context, int iPriority,
                                            int[] iStreamID, int[] iTimeStamp)
    {
        // Same queue order as getMessage, with the message time narrowed to int.
        TCChunkOutputStream s = (TCChunkOutputStream)context;

        synchronized (s)
        {
            TCMessage result = null;

            // Check for pending protocol messages first
            if (s.fpProtocolQueue != null)
            {
                result = s.fpProtocolQueue.fpMsg;

                TMsgList kill = s.fpProtocolQueue;
                s.fpProtocolQueue = s.fpProtocolQueue.fpNext;
                kill.Release();

                iStreamID[0] = result.getStreamID();
                iTimeStamp[0] = (int)result.getMsgTime();
            }

            // User control messages next
            if (result == null &&
                s.fpUserCtlMsgQueue != null)
            {
                result = s.fpUserCtlMsgQueue.fpMsg;

                TMsgList kill = s.fpUserCtlMsgQueue;
                s.fpUserCtlMsgQueue = s.fpUserCtlMsgQueue.fpNext;
                kill.Release();

                iStreamID[0] = result.getStreamID();
                iTimeStamp[0] = (int)result.getMsgTime();
            }

            return result;
        }
    }

    private void handleUnregistration()
    {
        boolean bDidUnregister = false;
        TChunkContext prev = null;

        for (TChunkContext i = fpContexts;
             i != null; )
        {
            if (i.fbUnregister)
            {
                // When a context is dropped mid-message, the peer is told through an ID 2 message
                // carrying its chunk stream ID, big-endian.
                if (i.fpMsg != null)
                {
                    TCMessage pMsg = new TCMessage();
                    pMsg.setMsgID(2);

                    byte[] data = new byte[4];
                    data[0] = (byte)(i.fChunkStreamId >> 24);
                    data[1] = (byte)(i.fChunkStreamId >> 16);
                    data[2] = (byte)(i.fChunkStreamId >> 8);
                    data[3] = (byte)(i.fChunkStreamId);
                    pMsg.write(data);

                    queueProtocolMsg(pMsg);
                }

                TChunkContext kill = i;
                fPriorityTotal -= kill.fPriority;
                bDidUnregister = true;

                // Advances before releasing, so the walk does not depend on the released node's
                // link.
                i = i.fpNext;

                kill.release();

                // Unlink the released context from the list
                if (kill == fpContexts)
                {
                    // prev stays at the last kept node, so runs of flagged contexts are unlinked
                    // correctly too.
                    fpContexts = i;
                }
                else
                {
                    prev.fpNext = i;
                }
            }
            else
            {
                prev = i;
                i = i.fpNext;
            }
        }

        // Any removal invalidates the history and counts, so they are reset.
        if (bDidUnregister)
            clearSchedule();
    }

    private boolean doConnectAck(ByteBuffer outbuf, byte fbVersion)
    {
        // Refuses unless outbuf can take the version byte, plus 1536 bytes for version 3 or above,
        // in one go, so the handshake is never split; it returns false with nothing written.
        if (!fbSentVersionByte && outbuf.remaining() < (fbVersion >= 3 ? 1537 : 1))
        {
            return false;
        }

        if (!fbSentVersionByte)
        {
            byte[] versionByte = {fbVersion};
            int[] pInset = { 0 };
            int[] pBytesNeeded = { 1 };
            boolean[] bDidWrite = { false };

            // The room check above guarantees this single byte is written in full.
            fbSentVersionByte = write(outbuf, versionByte, pInset, pBytesNeeded, bDidWrite);
            Assert.testAssertion(fbSentVersionByte);

            if (!fbSentVersionByte)
            {
                return false;
            }

            if (fbVersion >= 3)
            {
                // Block layout: bytes 0..3 hold the current time big-endian, 4..7 are zero, and a
                // filler fills even offsets from 8; odd offsets stay zero.
                byte[] data = new byte[1536];
                long uTime = GETTIME();

                data[0] = (byte)(uTime>>24);
                data[1] = (byte)(uTime>>16);
                data[2] = (byte)(uTime>>8);
                data[3] = (byte)(uTime);
                data[7] = data[6] = data[5] = data[4] = 0;

                byte lastVal = (byte)uTime;
                for (int i=8; i < data.length; i+=2)
                {
                    // Repeatable pseudo "random" filler, not a secure random source
                    data[i] = (byte)((lastVal*12111221+1)%256);
                    lastVal = data[i];
                }
                pInset[0] = 0;
                pBytesNeeded[0] = data.length;
                fbSentVersionByte = write(outbuf, data, pInset, pBytesNeeded, bDidWrite);
                if (!fbSentVersionByte)
                {
                    return false;
                }
            }
        }

        // True once sent, and on every later call as well.
        return fbSentVersionByte;
    }

    private void setPeerWindow(int uSize)
    {
        // ID 5 carries the window size big-endian and is queued with the other protocol messages.
        TCMessage pMsg = new TCMessage();

        byte[] data = new byte[4];
        data[0] = (byte)(uSize >> 24);
        data[1] = (byte)(uSize >> 16);
        data[2] = (byte)(uSize >> 8);
        data[3] = (byte)(uSize);

        pMsg.write(data, 4);

        pMsg.setMsgID(5);

        queueProtocolMsg(pMsg);
    }

    // Initiate T-Connect setup for the server if not in client mode
    private boolean handleConnectReq(byte bVersion)
    {
        boolean result = true;

        if (TINCAN_SERVER)
        {
            synchronized (this)
            {
                // A server not in client mode records the peer's version and moves to state 1 so
                // writeMessage sends the ack; in every other case versions below 3 return false,
                // rejecting the peer.
                if (!fAckState.fbClientMode)
                {
                    fAckState.fbVersion = bVersion;
                    fAckState.fbState = 1;
                }
                else if (bVersion < 3)
                {
                    // Disconnect clients older than version 3
                    result = false;
                }
            }
        }
        else if (bVersion < 3)
        {
            result = false;
        }

        return result;
    }

    private synchronized boolean handleConnectAck(byte[] pAckData, long uReadTime)
    {
        // Copies the peer's 1536-byte block and stamps bytes 4..7 with the read time; writeMessage
        // echoes it in state 2. pAckData must hold at least 1536 bytes.
        fAckState.fpPingBuffer = new byte[1536];
        System.arraycopy(pAckData, 0, fAckState.fpPingBuffer, 0, 1536);
        fAckState.fpPingBuffer[4] = (byte)(uReadTime>>24);
        fAckState.fpPingBuffer[5] = (byte)(uReadTime>>16);
        fAckState.fpPingBuffer[6] = (byte)(uReadTime>>8);
        fAckState.fpPingBuffer[7] = (byte)(uReadTime);
        return true;
    }

    private boolean handleConnectAckRecv(byte[] pAckData)
    {
        byte[] pVal = pAckData;
        // u1 and u2 are the unsigned 4-byte values at offsets 0 and 4; the round trip is now minus
        // both.
        long u1 = S2U(get4ByteInt(pVal[0], pVal[1], pVal[2], pVal[3]));
        long u2 = S2U(get4ByteInt(pVal[4], pVal[5], pVal[6], pVal[7]));
        long u3 = GETTIME();
        synchronized (this)
        {
            fAckState.fuUpRTT = (int)(u3-u1-u2);  // Report + Client Reponse Time
            long uRate = 128000000;
            if (u2 > 0)
            {
                // Example: u2 of 12 gives 1536/12*1000 = 128000, and with an RTT of 40 the measure
                // is 128000 + 128*10 = 129280; with u2 of 0 the rate stays at 128000000.
                uRate = (int)(1536.0/u2*1000.0);  // Raw bandwidth
            }
            fAckState.fuMeasuredBW = (int)(uRate + (uRate/1000)*(fAckState.fuUpRTT>>2));
            // Floor of 1000, matching the minimum that setBWLimit enforces.
            fAckState.fuMeasuredBW = ChunkCommon.coreMax(1000, fAckState.fuMeasuredBW);

            if (TINCAN_SERVER)
            {
                // In server mode the larger of the measured and default upstream bandwidth is
                // applied with type 2.
                setBWLimit(fAckState.fuMeasuredBW > fAckState.fuDefUpBW ? (long)fAckState.fuMeasuredBW : fAckState.fuDefUpBW,
                                fAckState.fuDefDownBW, (short) 2);
            }
        }
        return true;
    }

    // Returns true if there is data waiting to be written.
    public boolean pendingData() {
        // An estimate based on the fbEmpty flags left by the last selection; a context counts only
        // if it already holds a message, since no message is fetched here.
        boolean scheduleContextWrite = false;

        if (fpActive == null)
        {
            TChunkContext contextNeedingWrite = null;

            for (TChunkContext i = fpContexts;
                 i != null;
                 i = i.fpNext)
            {
                if (!i.fbEmpty && (contextNeedingWrite == null ||
                                   i.scheduleStatus(fPriorityTotal) < contextNeedingWrite.scheduleStatus(fPriorityTotal)))
                {
                    contextNeedingWrite = i;
                }
            }

            if (contextNeedingWrite != null && contextNeedingWrite.fpMsg != null)
            {
                scheduleContextWrite = true;
            }
        }
        return scheduleContextWrite || fpActive != null || fpProtocolQueue != null || fpUserCtlMsgQueue != null;
    }

    public boolean outputStalled() {
        return outputStalled;
    }

    private void clearOutputStalled(RTMPActionRequest actionRequest) {
        outputStalled = false;
        // Flags the request so the caller schedules another write.
        actionRequest.shouldScheduleWrite = true;
    }
}
