/*
 * Writes one documented parameter as a <param> element with its name, an optional type and the
 * description from its comment.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;

public class Parameter extends Documentable
{

    public String name;
    public String type;

    public Parameter(String name)
    {
        this.name = name;
    }

    public void writeXML(Writer writer)
        throws IOException
    {
        StringBuffer buff = new StringBuffer(256);
		buff.append(indentString()).append(
			"<param name=\"").append(name).append("\"");
        // A null or empty type leaves out the attribute, so an untyped parameter carries only its
        // name.
        if (type != null && type.length() > 0)
            buff.append(" type=\"").append(type).append("\"");
        buff.append(">\r\n");
        m_indent++;
		buff.append(indentString()).append(
			"<description>").append(
			comment.description).append(
			"</description>\r\n");
        m_indent--;
		buff.append(indentString()).append(
			"</param>\r\n");
        writer.write(buff.toString());
    } // end writeXML()
    
} // end class Parameter
