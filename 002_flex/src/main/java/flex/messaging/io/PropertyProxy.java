package flex.messaging.io;

import java.util.List;

/**
 * Reads and writes the properties of an object (a bean, a map, ...) by name. A proxy may
 * wrap a default instance, and a SerializationDescriptor may leave properties out.
 * A proxy given itself as the instance works on its default instance.
 */
public interface PropertyProxy extends Cloneable
{
    Object getDefaultInstance();

    void setDefaultInstance(Object defaultInstance);

    void setDescriptor(SerializationDescriptor descriptor);

    List getPropertyNames(Object instance);

    Class getType(Object instance, String propertyName);

    Object getValue(Object instance, String propertyName);

    void setValue(Object instance, String propertyName, Object value);

    /**
     * Declared here so a proxy can be copied through the interface; Cloneable itself declares no
     * method.
     */
    Object clone();
}
