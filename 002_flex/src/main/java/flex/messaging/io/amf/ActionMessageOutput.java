package flex.messaging.io.amf;

import java.io.IOException;

/**
 * The writer that custom serializers are handed.
 */
public interface ActionMessageOutput
{
    /**
     * Writes the text as an XML value.
     */
    void writeStringAsXML(String xml) throws IOException;
}
