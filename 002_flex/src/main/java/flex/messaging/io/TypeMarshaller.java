package flex.messaging.io;

/**
 * Converts a value received from a client into the Java type the server wants.
 */
public interface TypeMarshaller
{
    /**
     * source is the value as read; desiredClass is the type it is converted to.
     */
    Object convert(Object source, Class desiredClass);
}
