/*
 * A message handler that also supplies the compiled SWF and SWD output streams.
 */
package flex.compiler;

import java.io.OutputStream;

abstract public class OutputHandler extends MessageHandler{

    abstract public OutputStream getSwfStream();

    abstract public OutputStream getSwdStream();

}
