/*
 * Collects SWF output in memory, and SWD output too only when the stage needs it; otherwise
 * getSwdStream returns null.
 */
package flex.compiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public abstract class BufferOutputHandler extends OutputHandler
{
	public ByteArrayOutputStream swf = new ByteArrayOutputStream();
	public ByteArrayOutputStream swd;
	
	public BufferOutputHandler(Stage stage)
	{
		if (stage.needSwd())
			swd = new ByteArrayOutputStream();
	}

	public OutputStream getSwdStream() { return swd; }
	public OutputStream getSwfStream() { return swf; }
}
