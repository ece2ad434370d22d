package flex.compiler.swc;

import flex.compiler.MessageHandler;
import flex.compiler.OutputHandler;

import java.io.OutputStream;

/**
 * The message handler installed while a SWC's movie is linked: it takes the
 * movie's output streams, and records errors and warnings without passing
 * them on, since they were already reported when the components compiled.
 * Infos go to the previous handler.
 */
class PirateHandler extends OutputHandler
{
    private MessageHandler previous;
    private OutputStream swd;
    private OutputStream swf;

    PirateHandler(MessageHandler previous, OutputStream swd, OutputStream swf)
    {
        this.previous = previous;
        this.swd = swd;
        this.swf = swf;
    }

    public OutputStream getSwfStream()
    {
        return swf;
    }

    public OutputStream getSwdStream()
    {
        return swd;
    }

    /**
     * Only the flag is set and the message itself is dropped. Callers can still tell that the link
     * produced errors.
     */
    public void error(int code, int line, String path, String description)
    {
        errorsExist = true;
    }

    public void error(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                      String actionScriptPath, String description)
    {
        errorsExist = true;
    }

    /**
     * As with errors, only the flag survives.
     */
    public void warning(int code, int line, String path, String description)
    {
        warningsExist = true;
    }

    public void warning(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                        String actionScriptPath, String description)
    {
        warningsExist = true;
    }

    /**
     * Infos are passed on unchanged. With no previous handler they are dropped.
     */
    public void info(int code, int line, String path, String description)
    {
        if (previous != null)
            previous.info(code, line, path, description);
    }

    public void info(int code, int xmlLineNumber, String xmlPath, int actionScriptLineNumber,
                     String actionScriptPath, String description)
    {
        if (previous != null)
            previous.info(code, xmlLineNumber, xmlPath, actionScriptLineNumber, actionScriptPath, description);
    }
}
