package flex.messaging.io;

import flex.messaging.MessageException;

/**
 * A value could not be read from or written to the client's format.
 */
public class SerializationException extends MessageException
{
    static final long serialVersionUID = -5723542920189973518L;

    /**
     * Carries no message or cause; its subclass marks errors a reader can recover from.
     */
    public SerializationException()
    {
    }
}
