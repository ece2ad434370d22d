/*
 * Writes a constructor element with its name, access level, description and short description,
 * followed by a params block and the see references. Each child is nested one indent level deeper
 * than the element itself.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Documents the constructor of a class.
 */
public class Constructor extends AbstractFunction {

  public Constructor(String name) {
    super(name);
  }

  public void writeXML(Writer writer) throws IOException {
    StringBuffer sb = new StringBuffer(1024);
    sb.append(indentString()).append("<constructor");
    sb.append(" name=\"").append(name).append("\"");
    sb.append(" accessLevel=\"").append(accessLevel).append("\">\r\n");

    ++m_indent;

    sb.append(indentString()).append("<description>").append(comment.description).append("</description>\r\n");
    sb.append(indentString()).append("<short-description>").append(comment.shortDesc).append("</short-description>\r\n");

    writer.write(sb.toString());

    // The params block is omitted both when the list was never created and when it is empty; each
    // parameter gets its indent set before it writes itself.
    if (params != null && params.size() > 0) {
      writer.write(indentString());
      writer.write("<params>\r\n");

      m_indent++;

      for (Iterator it=params.iterator(); it.hasNext(); ) {
        Parameter param = (Parameter) it.next() ;
        param.m_indent = m_indent;
        param.writeXML(writer);
      }

      m_indent--;		

      writer.write(indentString());
      writer.write("</params>\r\n");
    }

    writeSees(writer);

    m_indent--;
    writer.write(indentString());
    writer.write("</constructor>\r\n");
  }
}
