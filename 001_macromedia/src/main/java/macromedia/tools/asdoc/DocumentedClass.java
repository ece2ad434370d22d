/*
 * Writes a full class page as XML and, for its subclasses, a short inherited listing of its
 * members. writeBody emits the sections in a fixed order: superclass chain, interfaces, direct
 * subclasses, customs, examples, sees, attributes, constructor, methods, properties and inherited
 * members. A section whose collection is null is left out. writeInherited reaches each superclass
 * through ClassReference.classRef and calls that class's writeInheritedXML, passing this class as
 * the subclass.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import macromedia.util.StringUtils;

/**
 A DocumentedClass holds all the
 information required to write out
 XML documenting a class.
 */
public class DocumentedClass extends AbstractClass implements Inheritable {

  protected Constructor constructor;

  public DocumentedClass() {}

  protected String getType() {
    return "class";
  }

  /**
   * The calls write straight to the writer in sequence, so their order here is the order of
   * sections in the output.
   */
  public void writeBody(Writer writer) throws IOException {

    // write all the superclasses
    writeSuperClasses(writer);

    // write the interfaces it implements
    writeImplements(writer);

    // write the direct subclasses
    writeDirectSubclasses(writer);

    writeCustoms(writer);

    // write examples comments.
    writeExamples(writer);

    // write see comments.
    writeSees(writer);

    // write custom attributes
    writeAttributes(writer);

    // write constructor information
    writeConstructor(writer);

    // write methods
    writeFunctions(writer);

    // write properties
    writeProperties(writer);

    // write inherited methods and properties
    writeInherited(writer);
  }

  public void writeInheritedXML(Writer writer, AbstractClass subClass) throws IOException {
    StringBuffer sb = new StringBuffer(1024);
    sb.append(indentString());
    sb.append("<class name=\"").append(name).append("\"");

    // The link is built by AsDoc.makePrototypeFileLink from the subclass's fileName and this
    // class's fileName, because the listing is written into the subclass's output.
    String relativeHref = AsDoc.makePrototypeFileLink(subClass.fileName, fileName);

    sb.append(" href=\"").append(relativeHref).append("\" >\r\n");

    writer.write(sb.toString());

    ++m_indent;

    // Only entries that are Function instances are listed, and they are written whether or not
    // they have a comment, unlike properties.
    if (functions != null) {
      for (Iterator it=functions.iterator(); it.hasNext(); ) {
        AbstractFunction func = (AbstractFunction) it.next();
        if (func instanceof Function) {
          func.m_indent = m_indent;
          ((Function)func).writeInheritedXML(writer, subClass);
        }
      }
    }

    if (properties != null) {
      for (Iterator it=properties.iterator(); it.hasNext(); ) {
        Property prop = (Property) it.next();

        if (prop.comment == null) {
          continue;
        }
        prop.m_indent= m_indent;
        prop.writeInheritedXML(writer, subClass);
      }
    }

    // Custom attributes are listed in value order, each as an empty element carrying only its
    // customInfo attributes.
    if (customAttributes != null) {
      for (Iterator it=customAttributes.values().iterator(); it.hasNext(); ) {
        Custom attr = (Custom) it.next();
        attr.m_indent = m_indent;
        attr.writeInheritedXML(writer, subClass);
      }
    }

    --m_indent;

    writer.write(indentString());
    writer.write("</class>\r\n");
  }

  protected void writeImplements(Writer writer) throws IOException {
    if (interfaces == null) {
      return;
    }

    StringBuffer sb = new StringBuffer(1024);

    sb.append(indentString()).append("<implements-list>\r\n");

    ++m_indent;

    // All interface lines go into one buffer, which is written in a single call after the closing
    // tag is appended.
    for (int i=0; i<interfaces.size(); ++i) {
  
      ClassReference inter = (ClassReference)interfaces.get(i);

      sb.append(indentString()).append("<implements name=\"").append(inter.fullName).append("\"");
      sb.append(" href=\"").append(inter.href).append("\"");
      sb.append(" taghref=\"").append(StringUtils.substitute(inter.href, ".html", "Tag.html")).append("\" />\r\n");
    }

    --m_indent;

    sb.append(indentString()).append("</implements-list>\r\n");

    writer.write(sb.toString());
  }

  protected void writeDirectSubclasses(Writer writer) throws IOException {
    if (subClasses == null) {
      return;
    }

    StringBuffer sb = new StringBuffer(1024);

    sb.append(indentString()).append("<subclasses>\r\n");

    ++m_indent;

    for (int i=0; i<subClasses.size(); ++i) {
      ClassReference subclass = (ClassReference)subClasses.get(i);

      sb.append(indentString()).append("<subclass name=\"").append(subclass.fullName).append("\"");
      sb.append(" href=\"").append(subclass.href).append("\"");
      sb.append(" taghref=\"").append(StringUtils.substitute(subclass.href, ".html", "Tag.html")).append("\" />\r\n");
    }

    --m_indent;

    sb.append(indentString()).append("</subclasses>\r\n");

    writer.write(sb.toString());
  }

  protected void writeSuperClasses(Writer writer) throws IOException {

    if (superClasses == null) {
      return;
    }

    StringBuffer sb = new StringBuffer(256);

    sb.append(indentString()).append("<prototypes>\r\n");

    ++m_indent;

    // Walks the list backwards, so superclasses appear in the reverse of the order they were
    // added: references added as A, B, C are written as C, B, A.
    for (int i = superClasses.size()-1; i>=0; --i) {

      ClassReference superClass = (ClassReference)superClasses.get(i);

      sb.append(indentString()).append("<prototype name=\"").append(superClass.fullName).append("\"");

      // A superclass without an href gets no link attributes, only its name.
      if (superClass.href != null) {
        sb.append(" href=\"").append(superClass.href ).append("\"");
        sb.append(" taghref=\"").append(StringUtils.substitute(superClass.href, ".html", "Tag.html") ).append("\"");
      }

      sb.append(" />\r\n");
    }

    --m_indent;

    sb.append(indentString()).append("</prototypes>\r\n");

    writer.write(sb.toString());
  }

  protected void writeCustoms(Writer writer) throws IOException {

    // Skips the section when there is no comment or the comment has no custom entries, so no empty
    // customs element is written.
    if (comment == null ||	comment.getCustomComments() == null ||
          comment.getCustomComments().isEmpty()) {
      return;
    }

    StringBuffer sb = new StringBuffer(1024);

    sb.append(indentString()).append("<customs>\r\n");

    ++m_indent;

    for (Iterator iter = comment.getCustomComments().iterator(); iter.hasNext(); ) {

      Custom c = (Custom)iter.next();
      sb.append(indentString()).append("<").append(c.type).append(">");

      // A custom entry with no comment writes an empty element with its type as the tag name.
      if (c.comment != null)
        sb.append(c.comment.description);

      sb.append("</").append(c.type ).append(">\r\n");
    }

    --m_indent;

    sb.append(indentString()).append("</customs>\r\n");
    writer.write(sb.toString());
  }

  protected void writeAttributes(Writer writer) throws IOException {

    if (customAttributes == null)
      return;

    writer.write(indentString());
    writer.write("<attributes>\r\n");

    ++m_indent;

    // Attributes come out in value order because customAttributes is a TreeMap keyed by value.
    for(Iterator it=customAttributes.values().iterator(); it.hasNext();) {
      Custom attr = (Custom)it.next();
      attr.m_indent = m_indent;
      attr.writeXML(writer);
    }

    --m_indent;

    writer.write(indentString());
    writer.write("</attributes>\r\n");
  }

  protected void writeConstructor(Writer writer) throws IOException {

    // Only one constructor is held, so the constructors block holds one entry or is absent.
    if (constructor != null) {
      writer.write(indentString());
      writer.write("<constructors>\r\n");

      m_indent++;
      constructor.m_indent = m_indent;
      constructor.writeXML(writer);

      m_indent--;		

      writer.write(indentString());
      writer.write("</constructors>\r\n");
    }
  }

  protected void writeInherited(Writer writer) throws IOException {

    if (superClasses == null)
      return;

    writer.write(indentString());
    writer.write("<inherited>\r\n");

    ++m_indent;

    for (Iterator it = superClasses.iterator(); it.hasNext();) {
      ClassReference ref = (ClassReference)it.next();
      
      // References whose classRef is unset or is not a DocumentedClass are skipped. The inherited
      // wrapper is still written whenever superClasses is non-null. Unlike writeSuperClasses, this
      // loop walks the list in insertion order.
      if (ref.classRef != null && ref.classRef instanceof DocumentedClass) {
        DocumentedClass classDoc = (DocumentedClass) ref.classRef;
        classDoc.m_indent = m_indent;
        classDoc.writeInheritedXML(writer,this);
      }
    }

    --m_indent;

    writer.write(indentString());
    writer.write("</inherited>\r\n");
  }

  /**
   * Replaces any constructor set earlier.
   */
  public void setConstructor(Constructor constructor) {
    this.constructor = constructor;
  }
}
