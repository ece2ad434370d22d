package flex.compiler.parser;

import java.io.Writer;

import org.apache.axis.encoding.SerializationContextImpl;

/**
 * This class serializes XML
 * through the Axis serialization context.
 */
public class XMLStringSerializer extends SerializationContextImpl
{
	/**
	 * Only forwards the writer to the Axis serialization context; all serialization behavior is
	 * inherited.
	 */
	public XMLStringSerializer( Writer writer )	
	{
		super( writer );
	}
}
