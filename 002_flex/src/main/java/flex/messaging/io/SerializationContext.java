package flex.messaging.io;

/**
 * The serialization settings of the current thread. The RTMP server sets its endpoint's context
 * on each worker thread before reading a command.
 */
public class SerializationContext
{
    private static final ThreadLocal contexts = new ThreadLocal();

    public static void setSerializationContext(SerializationContext context)
    {
        contexts.set(context);
    }

    /**
     * The thread's context, or the default settings when none was set.
     */
    public static SerializationContext getSerializationContext()
    {
        SerializationContext context = (SerializationContext)contexts.get();
        return context != null ? context : new SerializationContext();
    }
}
