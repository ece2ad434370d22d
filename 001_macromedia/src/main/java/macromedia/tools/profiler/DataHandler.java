/*
 * Decodes a byte array of profiler records and reports each one to a CommandHandler. Each record
 * starts with a command byte. Its value picks the callback and, for grouped commands, how many
 * little-endian bytes each integer field takes. Strings end with a zero byte, and SWD/SWF records
 * carry a four-byte length followed by that many raw bytes. process moves index forward through
 * data until the array is used up, and leaves in length the size of the last recognized record.
 */
package macromedia.tools.profiler;

import macromedia.util.Trace;

public class DataHandler {
    /**
     * Values 1 to 16 encode two widths: (value-1)/4+1 bytes of action offset and (value-1)%4+1
     * bytes of duration. ACTION_DURATION23, value 7, gives 6/4+1 = 2 offset bytes and 6%4+1 = 3
     * duration bytes.
     */
    private static final int ACTION_DURATION11 = 1;
    private static final int ACTION_DURATION12 = 2;
    private static final int ACTION_DURATION13 = 3;
    private static final int ACTION_DURATION14 = 4;
    private static final int ACTION_DURATION21 = 5;
    private static final int ACTION_DURATION22 = 6;
    private static final int ACTION_DURATION23 = 7;
    private static final int ACTION_DURATION24 = 8;
    private static final int ACTION_DURATION31 = 9;
    private static final int ACTION_DURATION32 = 10;
    private static final int ACTION_DURATION33 = 11;
    private static final int ACTION_DURATION34 = 12;
    private static final int ACTION_DURATION41 = 13;
    private static final int ACTION_DURATION42 = 14;
    private static final int ACTION_DURATION43 = 15;
    private static final int ACTION_DURATION44 = 16;
    /**
     * Each four-value group from here begins one past a multiple of 4, so (value-1)%4+1 gives an
     * id width from 1 to 4. SCHEDULE_FUNCTION3, value 19, gives 18%4+1 = 3 bytes.
     */
    private static final int SCHEDULE_FUNCTION1 = 17;
    private static final int SCHEDULE_FUNCTION2 = 18;
    private static final int SCHEDULE_FUNCTION3 = 19;
    private static final int SCHEDULE_FUNCTION4 = 20;
    private static final int DISPATCH_FUNCTION1 = 21;
    private static final int DISPATCH_FUNCTION2 = 22;
    private static final int DISPATCH_FUNCTION3 = 23;
    private static final int DISPATCH_FUNCTION4 = 24;
    private static final int FINISH_FUNCTION1 = 25;
    private static final int FINISH_FUNCTION2 = 26;
    private static final int FINISH_FUNCTION3 = 27;
    private static final int FINISH_FUNCTION4 = 28;
    private static final int FUNCTION_ENTER1 = 29;
    private static final int FUNCTION_ENTER2 = 30;
    private static final int FUNCTION_ENTER3 = 31;
    private static final int FUNCTION_ENTER4 = 32;
    private static final int FUNCTION_NAME1 = 33;
    private static final int FUNCTION_NAME2 = 34;
    private static final int FUNCTION_NAME3 = 35;
    private static final int FUNCTION_NAME4 = 36;
    /**
     * Commands from here on have fixed layouts, with no width encoded in the value.
     */
    private static final int CHANGE_MOVIE = 37;
    private static final int FUNCTION_EXIT = 38;
    private static final int FRAME_ENTER = 39;
    private static final int FRAME_EXIT = 40;
    private static final int SCRIPT_ENTER = 41;
    private static final int SCRIPT_EXIT = 42;
    private static final int NAMEDTIMESTAMP = 43;
    private static final int SETSWD = 44;
    private static final int SETSWF = 45;
    private static final int SETTINGS = 46;
    private static final int PROFILE_TRUE = 47;
    private static final int PROFILE_FALSE = 48;

    /**
     * Read position in data; every getByte advances it, and so does the raw block of an SWD/SWF
     * record.
     */
    private byte[] data;
    private int index;
    /**
     * Byte count of the last record handled, command byte included; the default branch leaves it
     * unchanged.
     */
    public int length;

    public DataHandler(byte[] data) {
        this.data = data;
        this.index = 0;
        this.length = 0;
    }

    /**
     * Stops when index reaches the end of data. A record cut short reads past the array end; that
     * exception, like any thrown by a callback, is printed and rethrown to the caller, with index
     * left partway through the record.
     */
    public void process(CommandHandler handler) throws Throwable {
        try {
            while (index < data.length) {

                int start = index;
                int command = getByte();

                switch (command) {
                case ACTION_DURATION11:
                case ACTION_DURATION12:
                case ACTION_DURATION13:
                case ACTION_DURATION14:
                case ACTION_DURATION21:
                case ACTION_DURATION22:
                case ACTION_DURATION23:
                case ACTION_DURATION24:
                case ACTION_DURATION31:
                case ACTION_DURATION32:
                case ACTION_DURATION33:
                case ACTION_DURATION34:
                case ACTION_DURATION41:
                case ACTION_DURATION42:
                case ACTION_DURATION43:
                case ACTION_DURATION44:
                    {
                        // Example: command 6 gives 5/4+1 = 2 offset bytes and 5%4+1 = 2 duration
                        // bytes, so the whole record is 5 bytes long.
                        int offsetBytes = (command - 1) / 4 + 1;
                        int durationBytes = (command - 1) % 4 + 1;
                        int offset = 0;
                        // Fields are little-endian: byte i is shifted left by 8*(i-1), so bytes
                        // 0x34 then 0x12 give offset 0x1234.
                        for (int i = 1; i <= offsetBytes; i++) {
                            offset |= getByte() << (i - 1) * 8;
                        }
                        int duration = 0;
                        for (int i = 1; i <= durationBytes; i++) {
                            duration |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        if (offset != 0) {
                            // A four-byte duration with its top bit set becomes negative as an
                            // int; it is reported as 0 and, when tracing is on, logged.
                            if (duration >= 0) {
                                handler.actionDuration(offset, duration);
                            }
                            else {
                                handler.actionDuration(offset, 0);
                                if (Trace.profiler) {
                                    Trace.trace("Warning: offset = " + offset + " duration = " + duration);
                                }
                            }
                        }
                        else {
                            // A zero offset is always reported as (0, 0); a nonzero duration that
                            // comes with it is only traced.
                            handler.actionDuration(0, 0);
                            if (duration != 0) {
                                if (Trace.profiler) {
                                    Trace.trace("Warning: offset = " + offset + " duration = " + duration);
                                }
                            }
                        }
                    }
                    break;

                case SCHEDULE_FUNCTION1:
                case SCHEDULE_FUNCTION2:
                case SCHEDULE_FUNCTION3:
                case SCHEDULE_FUNCTION4:
                    {
                        // Schedule, dispatch and finish records share one layout: 1 to 4 id bytes,
                        // a four-byte little-endian time, and, for schedule only, a
                        // zero-terminated filename.
                        int funcidBytes = (command - 1) % 4 + 1;
                        int funcid = 0;
                        for (int i = 1; i <= funcidBytes; i++) {
                            funcid |= getByte() << (i - 1) * 8;
                        }
                        // The time is built as an int and widened with its sign to long for the
                        // callback, so a value with the top bit set arrives negative.
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        String filename = getString();
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.scheduleFunction(funcid, ts, filename);
                    }
                    break;

                case DISPATCH_FUNCTION1:
                case DISPATCH_FUNCTION2:
                case DISPATCH_FUNCTION3:
                case DISPATCH_FUNCTION4:
                    {
                        int funcidBytes = (command - 1) % 4 + 1;
                        int funcid = 0;
                        for (int i = 1; i <= funcidBytes; i++) {
                            funcid |= getByte() << (i - 1) * 8;
                        }
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.dispatchFunction(funcid, ts);
                    }
                    break;

                case FINISH_FUNCTION1:
                case FINISH_FUNCTION2:
                case FINISH_FUNCTION3:
                case FINISH_FUNCTION4:
                    {
                        int funcidBytes = (command - 1) % 4 + 1;
                        int funcid = 0;
                        for (int i = 1; i <= funcidBytes; i++) {
                            funcid |= getByte() << (i - 1) * 8;
                        }
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.finishFunction(funcid, ts);
                    }
                    break;

                case FUNCTION_ENTER1:
                case FUNCTION_ENTER2:
                case FUNCTION_ENTER3:
                case FUNCTION_ENTER4:
                    {
                        // FUNCTION_ENTER1 is 29, so 28%4+1 = 1 offset byte is read;
                        // FUNCTION_ENTER4 reads four.
                        int offsetBytes = (command - 1) % 4 + 1;
                        int offset = 0;
                        for (int i = 1; i <= offsetBytes; i++) {
                            offset |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.functionEnter(offset);
                    }
                    break;

                // This record has no payload; it is the command byte alone.
                case FUNCTION_EXIT:
                    length = index - start;
                    if (Trace.profiler) {
                    } 
                    handler.functionExit();
                    break;

                case FUNCTION_NAME1:
                case FUNCTION_NAME2:
                case FUNCTION_NAME3:
                case FUNCTION_NAME4:
                    {
                        int offsetBytes = (command - 1) % 4 + 1;
                        int offset = 0;
                        for (int i = 1; i <= offsetBytes; i++) {
                            offset |= getByte() << (i - 1) * 8;
                        }
                        // Class name, then method name, each a zero-terminated string read in that
                        // order.
                        String className = getString();
                        String methodName = getString();
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.functionName(offset, className, methodName);
                    }
                    break;

                case CHANGE_MOVIE:
                    {
                        String url = getString();
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.changeMovie(url);
                    }
                    break;

                // Frame and script enter/exit records are the command byte plus a four-byte
                // little-endian timestamp.
                case FRAME_ENTER:
                    {
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.frameEnter(ts);
                    }
                    break;

                case FRAME_EXIT:
                    {
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.frameExit(ts);
                    }
                    break;

                case SCRIPT_ENTER:
                    {
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.scriptEnter(ts);
                    }
                    break;

                case SCRIPT_EXIT:
                    {
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.scriptExit(ts);
                    }
                    break;

                case NAMEDTIMESTAMP:
                    {
                        int ts = 0;
                        for (int i = 1; i <= 4; i++) {
                            ts |= getByte() << (i - 1) * 8;
                        }
                        String filename = getString();
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.namedTimestamp(ts, filename);
                    }
                    break;
		
                case SETSWD:
                	{
                		// Layout: a zero-terminated URL, then a four-byte little-endian length n,
                		// then n raw bytes copied out for the callback. A length larger than the
                		// bytes left makes the copy throw, and a negative one makes the array
                		// allocation throw.
                		String url = getString();
                		int swdLength = 0;
                		for (int i = 1; i <= 4; i++) {
                			swdLength |= getByte() << (i - 1) * 8;
                		}
                		byte [] swd = new byte [swdLength];
                		System.arraycopy(data, index, swd, 0, swdLength);
                		// Moves past the copied block so the next command byte is read after it.
                		index += swdLength;
                		length = index - start;
                		if (Trace.profiler) {
                		} 
                		handler.setSwd(url, swd);
                	}
                	break;

                case SETSWF:
                	{
                		// Same layout as SETSWD.
                		String url = getString();
                		int swfLength = 0;
                		for (int i = 1; i <= 4; i++) {
                			swfLength |= getByte() << (i - 1) * 8;
                		}
                		byte [] swf = new byte [swfLength];
                		System.arraycopy(data, index, swf, 0, swfLength);
                		index += swfLength;
                		length = index - start;
                		if (Trace.profiler) {
                		} 
                		handler.setSwf(url, swf);
                	}
                	break;

                case SETTINGS:
                	{
                		int settings = 0;
                		for (int i = 1; i <= 4; i++) {
                			settings |= getByte() << (i - 1) * 8;
                		}
                		length = index - start;
                		if (Trace.profiler) {
                		} 
                		handler.settings(settings);
                	}
                	break;

                // PROFILE_TRUE and PROFILE_FALSE carry no payload; the command value itself is the
                // flag passed to profile.
                case PROFILE_TRUE:
                 	{
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.profile(true);
                	}
                	break;

                case PROFILE_FALSE:
                 	{
                        length = index - start;
                        if (Trace.profiler) {
                        } 
                        handler.profile(false);
                	}
                	break;

                // Values 0 and 49 to 255 land here, having consumed only the command byte.
                default:
                    // unknown data: skip the byte and go on
                    break;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            throw t;
        }
    }

    /**
     * Returns the next byte as 0 to 255, with the mask undoing Java's sign extension of byte. Past
     * the end of data it throws ArrayIndexOutOfBoundsException.
     */
    private int getByte() {
        int b = data[index];
        index++;
        return b & 0xFF;
    }

    /**
     * Reads up to and past a zero byte, leaving index just after it. Example: bytes 'a' 'b' 0
     * starting at pos leave index at pos+3, and the string takes index-1-pos = 2 bytes. The text
     * is decoded as UTF-8, falling back to the platform default if that throws, and is interned so
     * equal names share one instance.
     */
    private String getString() {
        int pos = index;
        // Since getByte never returns a negative value, > 0 here just means nonzero; with no zero
        // byte before the end of data, getByte throws.
        while (getByte() > 0) { }
        byte[] s = new byte[index - 1 - pos];
        System.arraycopy(data, pos, s, 0, index - 1 - pos);
        try {
            return new String(s, "UTF8").intern();
        }
        catch (Exception ex) {
        }
        return new String(s).intern();
    }
}
