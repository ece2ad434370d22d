/*
 * Base for every element that writes itself as XML: it holds the parsed comment, optional custom
 * info and see references, and an indent depth. A parent sets a child's m_indent to its own
 * current depth before calling the child's writeXML. Each writer raises its depth for nested
 * content and lowers it again before its closing tag.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All elements containing comments inherit from this class
 */
public abstract class Documentable {
  public abstract void writeXML(Writer writer) throws IOException;

  public Comment comment;

  /** The name of the file where this class is defined */
  public String fileName;

  protected Map customInfo;

  protected List sees;

  public int m_indent;

  /**
   * Two spaces per level: a depth of 3 yields six spaces, and zero or a negative depth yields
   * none.
   */
  protected String indentString() {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < m_indent; ++i) {
      sb.append("  ");
    }

    return sb.toString();
  }

  protected void writeSees(Writer writer) throws IOException {
    if (sees == null)
      return;

    writer.write(indentString());
    writer.write("<sees>\r\n");

    m_indent++;

    for(Iterator it=sees.iterator(); it.hasNext();) {
      See see = (See) it.next();
      see.m_indent = m_indent;
      see.writeXML(writer);
    }

    m_indent--;
    writer.write(indentString());
    writer.write("</sees>\r\n");
  }

  public void addSee(See see) {
    if (sees == null)
    {
      sees = new ArrayList();
    }
    sees.add(see);
  }

  public void addCustomInfo(String name, String value){
    if (customInfo == null) {
      customInfo = new HashMap();
    }
    customInfo.put(name, value);
  }

  public String getCustomInfo(String name) {
    if (customInfo != null)  {
      return (String)customInfo.get(name);
    }
    return null;
  }

}
