/*
 * Carries a broker fault as an unchecked exception with an optional number, text, root cause and
 * extended data. Text comes either from a constructor or from setMessage, which resolves a number
 * through this instance's loader or, failing that, a loader shared by all instances.
 */
package flex.messaging;

import flex.messaging.messages.ErrorMessage;
import flex.messaging.util.ResourceLoader;

import java.util.Map;

/**
 * The broker's unchecked exception. A numbered message (setMessage) takes its text from
 * the resource loader; createErrorMessage turns the exception into the reply for the client,
 * whose faultCode is the message number (or "Server.Processing" when none was set).
 */
public class MessageException extends RuntimeException
{
    static final long serialVersionUID = 3310842114461162689L;

    /**
     * Made on first need and then reused by every instance built without its own loader.
     */
    private static ResourceLoader defaultLoader;

    protected int number = -1;
    protected String message;
    protected Throwable rootCause;
    protected Map extendedData;
    /**
     * Transient, so a deserialized exception has no loader and takes the shared one on its next
     * setMessage.
     */
    private transient ResourceLoader resourceLoader;

    public MessageException()
    {
    }

    public MessageException(ResourceLoader resourceLoader)
    {
        this.resourceLoader = resourceLoader;
    }

    public MessageException(String message)
    {
        this.message = message;
    }

    public MessageException(String message, Throwable t)
    {
        this.message = message;
        setRootCause(t);
    }

    public MessageException(Throwable t)
    {
        // t must be non-null, since its getMessage() is called before anything else.
        this(t.getMessage(), t);
    }

    public void setMessage(int number)
    {
        setMessage(number, null);
    }

    public void setMessage(int number, Object[] arguments)
    {
        this.number = number;
        // Replaces any text given to a constructor; for example setMessage(10001, {"x"}) sets
        // number 10001 and the loader's text for 10001 with "x" as its argument.
        this.message = getResourceLoader().getString(number, arguments);
    }

    public String getMessage()
    {
        return message;
    }

    public Throwable getRootCause()
    {
        return rootCause;
    }

    public void setRootCause(Throwable rootCause)
    {
        this.rootCause = rootCause;
    }

    /**
     * The cause given to initCause, else the root cause.
     */
    public Throwable getCause()
    {
        Throwable cause = super.getCause();
        // A cause given to initCause takes precedence, so rootCause is reported only when none was
        // set.
        return cause != null ? cause : rootCause;
    }

    public Map getExtendedData()
    {
        return extendedData;
    }

    public void setExtendedData(Map extendedData)
    {
        this.extendedData = extendedData;
    }

    public ErrorMessage createErrorMessage()
    {
        ErrorMessage msg = new ErrorMessage();
        msg.faultCode = number == -1 ? "Server.Processing" : String.valueOf(number);
        msg.faultString = message;
        msg.rootCause = rootCause;
        msg.extendedData = extendedData;
        return msg;
    }

    private ResourceLoader getResourceLoader()
    {
        if (resourceLoader == null)
        {
            // The class lock makes concurrent first callers share one default loader.
            synchronized (MessageException.class)
            {
                if (defaultLoader == null)
                    defaultLoader = new ResourceLoader();
            }
            resourceLoader = defaultLoader;
        }
        return resourceLoader;
    }
}
