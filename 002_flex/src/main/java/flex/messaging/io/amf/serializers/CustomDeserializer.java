package flex.messaging.io.amf.serializers;

/**
 * The interface for deserializing custom objects.  Implementations should
 * include only a no-arg constructor.
 */
public abstract class CustomDeserializer
{
    /**
     * Protected so only subclasses can call it; subclasses should still offer a no-arg
     * constructor, as the class comment asks.
     */
    protected CustomDeserializer()
    {
    }
    
    /**
     * Constructs a new Object based upon the source object.
     * 
     * @param desiredType fully qualified definition of the Object to create
     * @param source source object (map, list, string, etc.)
     */
    public abstract Object createObject(String desiredType, Object source);

    /**
     * Sets the value of the target' property denoted by {@code propertySetName}.
     * 
     * @param target target object
     * @param propertySetName name of the property to set
     * @param value value for the property to set on the target
     */
    public abstract void setValue(String desiredType, Object target, String propertySetName, Object value);    
}
