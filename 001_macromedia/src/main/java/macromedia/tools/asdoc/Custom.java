/*
 * Holds one custom tag or attribute: a type used as the element name, and a value. It writes
 * itself as XML in three forms. The full form takes its attributes from customInfo and holds the
 * comment's descriptions as child elements. The single-line form uses the description as text. The
 * empty form carries attributes only and is used for inherited listings. Instances sort by type.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * This class holds custom documentation comment values.
 */
public class Custom extends Documentable implements Inheritable, Comparable {

  public String type;
  public String value;

  public Custom(String name) {
    type = name;
  }

  public Custom(String type, String value){
    this.type = type;
    this.value = value;
  }

  public void writeXML(Writer writer) throws IOException {
    StringBuffer sb = new StringBuffer(256);
    sb.append(indentString()).append("<").append(type);

    // write attributes
    if (customInfo != null) {
      // Attributes are emitted in the HashMap's iteration order, so their order in the output is
      // not fixed.
      for (Iterator it=customInfo.keySet().iterator(); it.hasNext(); ) {
        String key = (String) it.next();
        sb.append(" ").append(key).append("=\"").append(customInfo.get(key)).append("\"");
      }
    }

    sb.append(">").append("\r\n");

    ++m_indent;
    // write elements
    if (comment != null) {
      // Each child element is written only when its text is non-null, so an element with no
      // comment has just its open and close tags.
      if (comment.description != null) {
        sb.append(indentString()).append("<description>").append(comment.description).append("</description>\r\n");
      }

      if (comment.shortDesc != null) {
        sb.append(indentString()).append("<short-description>").append(comment.shortDesc).append("</short-description>\r\n");
      }
    }

    --m_indent;

    sb.append(indentString()).append("</").append(type).append(">\r\n");

    writer.write(sb.toString());
  }

  /**
   * Writes the custom comment as a single element
   * containing its description.
   */
  public void writeCustoms(Writer writer) throws IOException {
    StringBuffer sb = new StringBuffer(256);

    sb.append(indentString()).append("<").append(type);
    sb.append(">");
    
    sb.append(comment.description);
    
    sb.append("</").append(type ).append(">\r\n");
    writer.write(sb.toString());
  }

  public void writeInheritedXML(Writer writer, AbstractClass subClass) throws IOException {
    StringBuffer sb = new StringBuffer(256);
    sb.append(indentString()).append("<").append(type);

    // write attributes
    if (customInfo != null) {
      for (Iterator it=customInfo.keySet().iterator(); it.hasNext(); ) {
        String key = (String) it.next();
        sb.append(" ").append(key).append("=\"").append(customInfo.get(key)).append("\"");
      }
    }
    // Self-closing, with no descriptions, since inherited listings only name the attribute.
    sb.append(" />\r\n");
    writer.write(sb.toString());
  }
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object o) {
    // Orders by type only; comparing to an object that is not a Custom returns 0.
    if (o instanceof Custom) {
      return type.compareTo(((Custom)o).type);
    } else {
      return 0;
    }
  }

}
