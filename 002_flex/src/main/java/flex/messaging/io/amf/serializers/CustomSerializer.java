package flex.messaging.io.amf.serializers;

import flex.messaging.io.amf.ActionMessageOutput;

import java.io.IOException;

/**
 * The interface for serializing custom objects.  Implementations should
 * include only a no-arg constructor.
 */
public abstract class CustomSerializer
{
   /**
     * Writes the contents of the provided source object to ActionMessageOutput.  
     */
    public abstract void writeObject(ActionMessageOutput output, Object source)  throws IOException;
}
