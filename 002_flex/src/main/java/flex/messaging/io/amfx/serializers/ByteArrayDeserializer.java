package flex.messaging.io.amfx.serializers;

import flex.messaging.io.amf.serializers.CustomDeserializer;
import flex.messaging.util.Hex;

public class ByteArrayDeserializer extends CustomDeserializer
{
    @Override
    public Object createObject(String desiredType, Object source)
    {
        Hex.Decoder byteArrayDecoder = new Hex.Decoder();
        // The source must be a String of hex text, or the cast fails.
        byteArrayDecoder.decode((String)source);
        //create the byte[] from the Hex decoded string
        return byteArrayDecoder.drain();
    }    

    /**
     * Does nothing, since the result is a plain byte array with no properties to set.
     */
    public void setValue(String desiredType, Object target, String propertySetName, Object value)
    {
        //No setters to call
    }    
}
