/*
 * Base for class-like documentation entries: it holds names, paths and links, plus lazily created
 * lists of superclasses, subclasses, interfaces and examples, and sorted sets of properties and
 * functions. writeXML writes the shared object header and description, then hands off to the
 * subclass's writeBody, which calls the protected section writers here in its own order. Each
 * section writer raises the indent, passes the new depth to every child before the child writes
 * itself, and restores it before its closing tag. The add, find and get methods fill these
 * collections before anything is written.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import macromedia.util.StringUtils;

/**
 This is the super class for all
 classes, interfaces and prototypes.
*/
public abstract class AbstractClass extends Attributable implements Comparable {

  /** The leaf name of the class  */
  public String leafName;

  /** The relative package name */
  public String packageName;

  /** The full package name */
  public String packagePath; 

  /**
    The relative path to this file 
    from the documentation output directory.
   */
  public String relativePath; 
  public String superClassName;
  public String href;

  /** The name of the file where this class is defined */
  public String fileName;

  /** Custom file level comments (for internal use) */
  protected Map custom;

  /** A list of all superclasses for this class */
  protected List superClasses;

  /** A list of all subclasses for this class */
  protected List subClasses;

  /** A list of all interfaces that this class implements */
  protected List interfaces;

  /** A set of all properties for this class */
  protected SortedSet properties;

  /** A set of all functions for this class */
  protected SortedSet functions;

  protected List examples;

  /**
   * Gives the value written into the type attribute of the object element.
   */
  protected abstract String getType();

  /**
   * Called by writeXML between the description and the closing object tag, at an indent one level
   * deeper than the object element.
   */
  protected abstract void writeBody(Writer writer) throws IOException;

  public void writeXML(Writer writer) throws IOException {

    StringBuffer sb = new StringBuffer(1024);

    sb.append(indentString());
    sb.append("<object type=\"").append(getType()).append("\"");
    sb.append(" name=\"").append(leafName).append("\"");
    sb.append(" package=\"").append(packageName).append("\"");
    sb.append(" path=\"").append(packagePath).append("\"");
    sb.append(" relativePath=\"").append(relativePath).append("\"");
    sb.append(" prototypes=\"").append(superClassName).append("\"");
    sb.append(" href=\"").append(href).append("\"");
    sb.append(" author=\"").append(comment.author).append("\"");
    sb.append(" version=\"").append(comment.version).append("\"");
    sb.append(" taghref=\"").append(StringUtils.substitute(href, ".html", "Tag.html")).append( "\"");
    sb.append(">\r\n");

    ++m_indent;
    sb.append(indentString()).append("<description>").append(comment.description).append("</description>\r\n");

    // Flushing and emptying the buffer here puts the header on the writer before writeBody's
    // output. It also lets the same buffer hold the closing tag without repeating the header.
    writeAndReset(writer, sb);

    // write the remaining values.
    writeBody(writer);

    // Returns to the object's own depth so the closing tag lines up with the opening one.
    --m_indent;
    sb.append(indentString()).append("</object>\r\n");
    writer.write(sb.toString());
  }

  protected void writeExamples(Writer writer) throws IOException {
    // Unlike properties and functions, an empty example list also writes nothing.
    if (examples == null || examples.isEmpty())
      return;

      writer.write(indentString());
      writer.write("<examples>\r\n");

      m_indent++;

    for (Iterator it=examples.iterator(); it.hasNext(); ) {
      Example example = (Example) it.next();
      example.m_indent = m_indent;
      example.writeXML(writer);
    }

    m_indent--;	

    writer.write(indentString());
    writer.write("</examples>\r\n");
    
  }

  protected void writeProperties(Writer writer) throws IOException {
    if (properties == null)
      return;

    writer.write(indentString());
    writer.write("<fields>\r\n");

    m_indent++;

    for (Iterator it=properties.iterator(); it.hasNext(); ) {
      Property prop = (Property)it.next();

      // Properties without a comment are left out. The fields block itself is still written for a
      // non-null set, even when every entry is skipped.
      if (prop.comment == null)
        continue;

      prop.m_indent = m_indent;
      prop.writeXML(writer);
    }

    m_indent--;	

    writer.write(indentString());
    writer.write("</fields>\r\n");
  }

  protected void writeFunctions(Writer writer) throws IOException {
    if (functions == null)
      return;

    writer.write(indentString());
    writer.write("<methods>\r\n");

    m_indent++;

    for (Iterator it=functions.iterator(); it.hasNext(); ) {
      Function func = (Function)it.next();
      func.m_indent = m_indent;
      func.writeXML(writer);
    }

    m_indent--;

    writer.write(indentString());
    writer.write("</methods>\r\n");
  }

  /**
   * The add methods create their collection on first use. A null collection therefore means
   * nothing was ever added, and the writers skip that section.
   */
  public void addSuperClass(ClassReference sup){
    if (superClasses == null) {
      superClasses = new ArrayList();
    }
    superClasses.add(sup);
  }

  public void addSubClass(ClassReference sub){
    if (subClasses == null) {
      subClasses = new ArrayList();
    }
    subClasses.add(sub);
  }

  public void addInterface(ClassReference impl){
    if (interfaces == null) {
      interfaces = new ArrayList();
    }
    interfaces.add(impl);
  }

  /**
   * The TreeSet keeps entries in compareTo order and does not add an entry that compares equal to
   * one already present.
   */
  public void addProperty(Property prop) {
    if (properties == null) {
      properties = new TreeSet();
    }
    properties.add(prop);
  }

  /**
   * Scans the set in order for an exact name match; returns null when nothing matches or no
   * property was ever added.
   */
  public Property findProperty(String propName) {
    if (properties != null) {
      for (Iterator it=properties.iterator(); it.hasNext(); ) {
        Property p = (Property) it.next();
        if (p.name.equals(propName))
          return p;
      }
    }

    return null;
  }

  /**
   * Find-or-create: a missing name gets a new Property added to the set, so repeated calls with
   * one name return the same instance.
   */
  public Property getProperty(String propName) {
    Property p = findProperty(propName);

    if (p == null) {
      p = new Property(propName);
      addProperty(p);
    }
    return p;
  }


  public Function findFunction(String funcName) {
    if (functions != null) {
      for (Iterator it = functions.iterator(); it.hasNext();) {
        Function f = (Function) it.next();
        if (f.name.equals(funcName)) {
          return f;
        }
      }
    }
    return null;
  }

  /**
   * Same find-or-create pattern as getProperty, applied to functions.
   */
  public Function getFunction(String funcName) {
    Function f = findFunction(funcName);
    if (f == null) {
      f = new Function(funcName);
      addFunction(f);
    }
    return f;
  }

  public void addFunction(Function func) {
    if (functions == null) {
      functions = new TreeSet();
    }
    functions.add(func);
  }

  /**
   * A later value for the same name replaces the earlier one in the HashMap.
   */
  public void addCustomComment(String name, String value){
    if (custom == null) {
      custom = new HashMap();
    }
    custom.put(name, value);
  }

  public void addExample(Example example) {
    if (examples == null) {
        examples = new ArrayList();
      }
    examples.add(example);
  }
  
/* (non-Javadoc)
 * @see java.lang.Comparable#compareTo(java.lang.Object)
 */
  public int compareTo(Object o) {
    // Orders classes by name, the field inherited from Attributable, not by leafName; any object
    // that is not an AbstractClass compares as equal.
    if (o instanceof AbstractClass) {
      return name.compareTo(((AbstractClass)o).name);
    } else {
      return 0;
    }
  }
}
