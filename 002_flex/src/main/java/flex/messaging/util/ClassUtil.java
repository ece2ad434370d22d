package flex.messaging.util;

import flex.messaging.MessageException;

/**
 * Class loading helpers.
 */
public class ClassUtil
{
    /**
     * Loads a class by name with the given loader (the thread's context loader when null).
     * A class that can't be found is reported with code 10008.
     */
    public static Class createClass(String type, ClassLoader loader)
    {
        try
        {
            if (loader == null)
                loader = Thread.currentThread().getContextClassLoader();
            // Surrounding whitespace is trimmed, and the class is initialized, running its static
            // initializers.
            return Class.forName(type.trim(), true, loader);
        }
        catch (ClassNotFoundException e)
        {
            MessageException ex = new MessageException();
            // The message argument is the type as passed, before trimming.
            ex.setMessage(10008, new Object[] {type});
            ex.setRootCause(e);
            throw ex;
        }
    }
}
