package macromedia.tools.profiler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import macromedia.util.Trace;

/**
 * This class processes an input stream containing profiler information.
 */
public abstract class ProtocolHandler
{
    /**
     * Construct the protocol handler.
     */
    public ProtocolHandler(final RandomAccessFile file,
                           final File f,
                           final long timestamp,
                           final Application app)
    {
        this(app);
        this.file = file;
        this.f = f;
        this.timestamp = timestamp;
    }

    ProtocolHandler(final Application app)
    {
        this.app = app;
    }
    
    /**
     * Get the protocol handler.
     */
    protected FileSource getProtocolHandler()
    {
        return new FileSource(file, f, timestamp, app);
    } // getProtocolHandler

    /**
     * Bind the input sequentially to the command handler.
     */
    protected void bind()
    {
        bind(commands, Integer.MAX_VALUE);
    } // bind

    /**
     * Bind the input sequentially to the command handler.
     */
    protected void bind(final CommandHandler[] commands,
                        final int end)
    {
        try
        {
            boolean eof = false;
            for (int pos = 0; pos < end && !eof; )
            {
                // Each command starts with an 8 byte header, its length followed by its command
                // id.
                int cmdLength = (int) readUI32();
                final int command = (int) readUI32();

                // each command has an 8 byte header (length and command id)
                if (pos + 8 + cmdLength >= end)
                    cmdLength = end - 8 - pos;

                // Dispatch runs under the subclass lock, so other readers of that lock never see a
                // command half handled.
                synchronized (getLock())
                {
                    switch (command)
                    {
                        default:
                            skip(cmdLength);
                            break;
                            
                        case 27:
                            inTraceData(commands, cmdLength);
                            break;
                            
                        case 15:
                            inAskBreakpoints(commands, cmdLength);
                            break;

                        // Both -1 and 2 end the stream. Any bytes still left after them are never
                        // read.
                        case -1:
                        case 2:
                            if (Trace.profiler)
                                Trace.trace("EOF...");
                            eof = true;
                            break;
                    } // switch
                    
                    pos = pos + 8 + cmdLength;
                } // synchronized
            } // for
        } 
        catch (Throwable ex)
        {
            ex.printStackTrace();
        } 
        finally
        {
            close();
        } // try
    } // bind

    /**
     * Read a single command and dispatch it.
     */
    protected int readCommand(final CommandHandler[] commands)
        throws IOException
    {
        int cmdLength = (int) readUI32();
        final int command = (int) readUI32();

        synchronized (getLock())
        {
            switch (command)
            {
                default:
                    skip(cmdLength);
                    break;
                    
                case 27:
                    inTraceData(commands, cmdLength);
                    break;
                    
                case 15:
                    inAskBreakpoints(commands, cmdLength);
                    break;

                case -1:
                case 2:
                    if (Trace.profiler)
                        Trace.trace("EOF...");
                    // A length of -1 tells the caller that the end of the stream was reached.
                    cmdLength = -1;
                    break;
            } // switch
        } // synchronized

        return cmdLength;
    } // readCommand

    /**
     * Handle the trace data.
     */
    protected void inTraceData(final CommandHandler[] commands,
                               final int length)
        throws IOException
    {
        skip(length);
    } // inTraceData

    /**
     * Handle the ask breakpoints command.
     */
    protected void inAskBreakpoints(final CommandHandler[] commands,
                                    final int length)
        throws IOException
    {
        skip(length);
    } // inAskBreakpoints

    /**
     * Get the lock object.
     */
    abstract protected Object getLock();

    /**
     * Open the data source.
     */
    abstract protected void open();

    /**
     * Close the data source.
     */
    abstract protected void close();

    /**
     * Skip the specified number of bytes.
     */
    abstract protected void skip(final int length)
        throws IOException;
    
    /**
     * Read a UI32 from the underlying source.
     */
    abstract protected long readUI32()
        throws IOException;

    /**
     * Read a UI8 from the underlying source.
     */
    abstract protected int readUI8()
        throws IOException;

    /**
     * Read bytes into the given array.
     */
    abstract protected void readBytes(final byte[] data)
        throws IOException;

    /**
     * Read a string from a data array.
     */
    protected String readString(final byte[] data, final int start)
    {
        int end = start;
        // Reads bytes up to a zero terminator, which must be present in data, or the scan runs
        // past the end of the array.
        while ((data[end] & 0xFF) > 0)
            end++;
        byte[] bytes = new byte[end - start];
        System.arraycopy(data, start, bytes, 0, end - start);
        try
        {
            return new String(bytes, "UTF8");
        } 
        catch (final Exception ex)
        {
            // If UTF8 decoding cannot be used, the platform default charset is used instead.
            return new String(bytes);
        } // try
    } // readString

    /**
     * Create UI32 values from the bytes in a byte array.
     */
    public static final long toUI32(final int b0,
                                    final int b1,
                                    final int b2,
                                    final int b3)
    {
        // The bytes are little endian, b0 being the lowest. Callers must pass values from 0 to
        // 255. For example, 1,0,0,0 gives 1.
        long ui32 = b0;
        ui32 |= (long) (b1 << 8);
        ui32 |= (long) (b2 << 16);
        // b3 << 24 is an int shift, so a b3 of 128 or more sign extends, and the long result comes
        // out negative.
        ui32 |= (long) (b3 << 24);
        return ui32;
    } // toUI32

    /**
     * Write a UI32 value into a byte array.
     */
    public static final void toBytes(long num, final byte[] l)
    {
        // Only the low 32 bits are written, lowest byte first. For example, 258 gives 2,1,0,0.
        l[0] = (byte) num; num >>= 8;
        l[1] = (byte) num; num >>= 8;
        l[2] = (byte) num; num >>= 8;
        l[3] = (byte) num;
    } // toBytes

    /**
     * Create a byte array from a UI32 value.
     */
    public static final byte[] toBytes(final long num)
    {
        final byte[] bytes = new byte[4];
        toBytes(num, bytes);
        return bytes;
    } // toBytes

    /** The command handlers. */
    protected CommandHandler[] commands;

    /** The randomm access file being processed. */
    protected RandomAccessFile file;

    /** The current timestamp. */
    protected long timestamp;

    /** The input source. */
    protected File f;

    /** The application. */
    protected Application app;
};
