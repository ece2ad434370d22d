package flex.messaging.io;

/**
 * The serialization settings of an endpoint; the RTMP server makes its endpoint's context the
 * current thread's before reading a command. The AMF readers and writers of this broker take no
 * settings from it.
 */
public class SerializationContext
{
    private static final ThreadLocal contexts = new ThreadLocal();

    public static void setSerializationContext(SerializationContext context)
    {
        // Null clears the thread's context. A set value stays on the thread until it is replaced.
        contexts.set(context);
    }
}
