package flex.messaging.io;

/**
 * A value that was read but could not be turned into the object it describes; the reader
 * returns this in its place and reads on, so the reply can carry the error.
 */
public class RecoverableSerializationException extends SerializationException
{
    static final long serialVersionUID = 2671402324412964558L;

    /**
     * Carries no message. Readers return it in place of the object instead of throwing it.
     */
    public RecoverableSerializationException()
    {
    }
}
