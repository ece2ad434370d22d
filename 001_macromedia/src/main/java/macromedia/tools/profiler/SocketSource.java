/*
 * Reads a live profiling session from a player socket, saves each trace packet to a file and sends
 * control commands back. The constructor asks the player for profiling output at once. open then
 * creates flashprof_<timestamp>.dat in the snapshot directory and starts a thread whose run
 * performs the base class's bind. inTraceData copies each packet to the file with an 8-byte
 * header, under the same file name SnapshotCache later opens, and passes it to the command
 * handlers. Each outgoing message is a UI32 payload length, then a UI32 command id, then the
 * payload.
 */
package macromedia.tools.profiler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

class SocketSource
    extends ProtocolHandler
    implements Runnable
{
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    SocketSource(Socket s,
                 Application a)
    {
        super(a);

        // timestamp names the trace file and so identifies this session.
        timestamp = System.currentTimeMillis();
        socket = s;

        try {
            // A failure to set the receive buffer size is only printed.
            socket.setReceiveBufferSize(65536);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        try {
            out = s.getOutputStream();
            // The profiler request is sent before input is wrapped; on an output error, out is
            // left null.
            outProfiler();
        }
        catch(IOException ex) {
            out = null;
        }
        try {
            in = new BufferedInputStream(s.getInputStream());
        }
        catch(IOException ex) {
            in = null;
        }
    }

    protected
    void open()
    {
        // The file is opened before the reading thread starts, so the first packets read are saved
        // too.
        openFile();

        new Thread(this).start();
    }

    protected
    void close()
    {
        // Each close has its own catch of Throwable, so a null stream left by a failed constructor
        // step does not stop the others from closing.
        try {
            in.close();
        }
        catch(Throwable t) {
        }
        try {
            out.close();
        }
        catch(Throwable t) {
        }
        try {
            socket.close();
        }
        catch(Throwable t) {
        }
    }

    private
    void openFile()
    {
        try {
            String filename = app.getSnapshotDir() + File.separator + "flashprof_" + timestamp + ".dat";
            // On failure, file is not assigned here, and inTraceData skips writing when file is
            // null.
            file = new RandomAccessFile(filename, "rw");
            f = new File(filename);
        }
        catch(FileNotFoundException ex) {
        }
    }

    private
    void closeFile()
    {
        try {
            file.close();
        }
        catch(IOException ex) {
        }
    }

    protected
    void bind()
    {
    }

    protected
    Object getLock()
    {
        return in;
    }

    public
    void run()
    {
        // bind() is left empty so that a query's refresh does not read the socket; the reading
        // thread binds the connection itself.
        super.bind();
    }

    private
    void flush()
        throws IOException
    {
        out.flush();
    }

    protected
    void skip(int length)
        throws IOException
    {
        // skip may return less than asked, so the loop repeats until length bytes are skipped. When
        // skip returns 0, one byte is read instead, and an end of stream ends the loop.
        for (int num = 0; num < length; ) {
            long n = in.skip(length - num);
            if (n > 0)
                num += n;
            else if (in.read() == -1)
                throw new EOFException();
            else
                num++;
        }
    }

    private
    void writeBytes(byte[] bytes)
        throws IOException
    {
        out.write(bytes);
    }

    private
    void writeUI32(long num)
        throws IOException
    {
        out.write(toBytes(num));
    }

    protected
    long readUI32()
        throws IOException
    {
        // The four bytes are read in stream order and combined by toUI32.
        return toUI32(in.read(), in.read(), in.read(), in.read());
    }

    protected
    int readUI8()
        throws IOException
    {
        return in.read();
    }

    protected
    void readBytes(byte[] content)
        throws IOException
    {
        // read may return fewer bytes than asked, so the loop continues until content is full.
        for (int offset = 0;
             offset < content.length;
             offset += in.read(content, offset, content.length - offset));
    }

    protected
    void inTraceData(CommandHandler[] commands, int length)
        throws IOException
    {
        byte[] data = readPacket(length);

        //write the trace packet onto file
        try {
            //write the trace packet
            if (file != null) synchronized (file) {
                // Each stored packet gets a header of its length and the command value 27, 8 bytes
                // in all, matching the 8 that Snapshot's traceData adds to its position; the lock
                // keeps the three writes together.
                file.write(toBytes(length));
                file.write(toBytes(27L));
                file.write(data);
            }
        }
        catch(IOException ex) {
            // A failed write is only printed, and the packet still reaches the handlers.
            ex.printStackTrace();
        }

        // Every handler receives the same array.
        for (int i = 0; i < commands.length; i++) commands[i].traceData(data);
    }

    private
    byte[] readPacket(int length)
        throws IOException
    {
        // A negative length is rejected. Reading in chunks of at most 65536 bytes means a large
        // length is not allocated at once: for example, 100000 bytes take at least two reads, and
        // an end of stream before then throws EOFException.
        if (length < 0)
            throw new IOException("Invalid packet length: " + length);
        byte[] chunk = new byte[Math.min(length, 65536)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1)
                throw new EOFException();
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    protected
    void inAskBreakpoints(CommandHandler[] commands, int length)
        throws IOException
    {
        // The request payload is skipped; the reply removes all breakpoints and then sends
        // continue.
        skip(length);

        outRemoveAllBreakpoints();
        outContinue();
    }

    private
    void outContinue()
        throws IOException
    {
        // Messages without a payload send a length of 0 before the command id.
        writeUI32(0);
        writeUI32(OutContinue);

        flush();
    }

    /*
     * output call
     */
    private
    void outZoomIn()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutZoomIn);

        flush();
    }

    private
    void outZoomOut()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutZoomOut);

        flush();
    }

    private
    void outZoom100()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutZoom100);

        flush();
    }

    private
    void outHome()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutHome);

        flush();
    }

    private
    void outSetQuality(String quality)
        throws IOException
    {
        byte[] bytes = quality.getBytes("UTF8");
        int length = bytes.length + 1;

        writeUI32(length);
        writeUI32(OutSetQuality);
        writeBytes(bytes);

        flush();
    }

    private
    void outPlay()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutPlay);

        flush();
    }

    private
    void outLoop()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutLoop);

        flush();
    }

    private
    void outRewind()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutRewind);

        flush();
    }

    private
    void outForward()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutForward);

        flush();
    }

    private
    void outBack()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutBack);

        flush();
    }

    private
    void outPrint()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutPrint);

        flush();
    }

    private
    void outRemoveAllBreakpoints()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutRemoveAllBreakpoints);

        flush();
    }

    private
    void outProfiler()
        throws IOException
    {
        // The payload is 8 bytes: two UI32 values, 0 and 0x40.
        writeUI32(8);
        writeUI32(OutProfiler);
        writeUI32(0);
        writeUI32(0x40);

        flush();
    }

    protected
    void outFlushBuffer()
        throws IOException
    {
        writeUI32(0);
        writeUI32(OutFlushBuffer);

        flush();
    }

    /**
     * Command ids are written as the second UI32 of every outgoing message.
     */
    static private final int OutZoomIn             = 0;
    static private final int OutZoomOut            = 1;
    static private final int OutZoom100            = 2;
    static private final int OutHome               = 3;
    static private final int OutSetQuality         = 4;
    static private final int OutPlay               = 5;
    static private final int OutLoop               = 6;
    static private final int OutRewind             = 7;
    static private final int OutForward            = 8;
    static private final int OutBack               = 9;
    static private final int OutPrint              = 10;
    static private final int OutSetVariable        = 11;
    static private final int OutSetProperty        = 12;
    static private final int OutExit               = 13;
    static private final int OutSetFocus           = 14;
    static private final int OutContinue           = 15;
    static private final int OutStopDebug          = 16;
    static private final int OutSetBreakpoints     = 17;
    static private final int OutRemoveBreakpoints  = 18;
    static private final int OutRemoveAllBreakpoints = 19;
    static private final int OutStepOver           = 20;
    static private final int OutStepInto           = 21;
    static private final int OutStepOut            = 22;
    static private final int OutProcessedTags      = 23;
    static private final int OutProfiler           = 24;
    static private final int OutFlushBuffer        = 25;
}
