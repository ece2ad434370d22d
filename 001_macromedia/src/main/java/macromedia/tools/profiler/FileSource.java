/*
 * Reads profiler protocol data from a random-access file, and every read is guarded by the file
 * itself as the lock. bind re-reads a command's eight-byte header to find how many of the
 * requested bytes fall inside that command. It hands trace data to every handler, skips any other
 * command, and passes the overflow on to the two-argument bind. open and close do nothing.
 */
package macromedia.tools.profiler;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class FileSource extends ProtocolHandler {
	FileSource(RandomAccessFile file, File f, long ts, Application a) {
		super(file, f, ts, a);
	}
			
	/**
	 * Example: cmdStart 100 with length 20 ends at 128; start 110 and end 140 give reduced 18 and
	 * actual 30, so 18 bytes are handled here and 12 are passed on. The file pointer is restored
	 * afterwards.
	 */
	protected void bind(CommandHandler[] commands, int cmdStart, int start, int end) {
		synchronized (getLock()) {
			try {
				long pos = file.getFilePointer();
				file.seek(cmdStart);
				int length = (int)readUI32();
				int command = (int)readUI32();
			  
				int cmdEnd = cmdStart+8+length;

				int reduced = cmdEnd-start;
				int actual = end-start;

				file.seek(start);
				if (actual != 0) {
					if (actual <= reduced) {
						switch (command) {
							case 27: // trace data command
								inTraceData(commands, actual);
								break;
							default:
								skip(actual);    
						}
					} else {
						switch (command) {
							case 27: // trace data command
								inTraceData(commands, reduced);
								break;
							default:
								skip(reduced);    
						}
						bind(commands, actual-reduced);
					}
				}
				file.seek(pos);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
  
	protected Object getLock() {
		return file;
	}

	protected void open() {}
	protected void close() {}

	protected void readCommand(int cmd) {		
		try {
			// Reads up to cmd commands and stops early when readCommand returns -1.
			for (int i = 0; (i < cmd) && (readCommand(commands) != -1);i++);
				
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}  

	protected void skip(int length) throws IOException {
		// skipBytes may skip fewer bytes than asked, so this loops; skipping none means end of
		// file.
		for (int num = 0; num < length; ) {
			int n = file.skipBytes(length-num);
			if (n <= 0) {
				throw new EOFException();
			}
			num += n;
		}
	}
  
	protected long readUI32() throws IOException {
		return toUI32(file.read(), file.read(), file.read(), file.read());
	}

	protected int readUI8() throws IOException {    
		return file.read();
	}

	protected void readBytes(byte[]content) throws IOException {    
		file.readFully(content);    
	}

	protected void inTraceData(CommandHandler[] commands, int length) throws IOException {
		byte[] data = new byte[length];
		readBytes(data);
		for (int i = 0; i < commands.length; i++) {
			commands[i].traceData(data);
		}
	}
}
