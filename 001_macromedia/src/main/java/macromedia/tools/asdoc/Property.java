package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * Representation of a property attribute for a documentation object.
 * Includes comments as well as attributes.
 */
public class Property extends Attributable
    implements Inheritable,
               Comparable
{

    /**
     * Variable data type.
     */
    public String type;

    /**
     * Access level of the property.
     */
    public String accessLevel;

    /**
     * True only if the property can be read.
     */
    public boolean canRead;

    /**
     * True only if the property can be written.
     */
    public boolean canWrite;

    /**
     * True if this property is a mixin.
     */
    public boolean isMixin;

    /**
     * True if this property is static.
     */
    public boolean isStatic;

    /**
     * Create a new property holder.
     *
     * @param name property name
     */
    public Property(String name)
    {
        this.name = name;
    }

    public void writeInheritedXML(Writer writer,
                               AbstractClass cls)
        throws IOException
    {
        StringBuffer buff = new StringBuffer(128);
        buff.append(indentString());
        buff.append("<field");
        buff.append(" name=\"").append(name).append("\"");

        // The link is relative to the subclass's file and ends with "#name", this field's anchor.
        String link =
            AsDoc.makePrototypeFileLink(cls.fileName, fileName);
        buff.append(" href=\"").append(link).append("#").
               append(name).append("\"");
        buff.append(" />\r\n");

        writer.write(buff.toString());
    } // end writeInheritedXML()



    /**
     * Write a property record.
     *
     * @param writer target Writer
     * @throws IOException if a write fails
     */
    public void writeXML(Writer writer)
        throws IOException
    {
        // Open the property record. Include the name and type, also flag
        // whether this is a read-only property.
        //
        StringBuffer buff = new StringBuffer(512);
        buff.append(indentString());
        buff.append("<field");
        buff.append(" name=\"").append(name).append("\"");
        // A missing type is stored as "var", so the field itself changes and later writes see
        // "var".
        if (type == null || type.length() == 0)
            type = "var";
        buff.append(" type=\"").append(type).append("\"");
        buff.append(" accessLevel=\"").append(accessLevel).append("\"");
        if (this.isMixin)
            buff.append(" mixin=\"").append("true").append("\"");
        if (this.isStatic)
            buff.append(" static=\"").append("true").append("\"");
        //
        // Only one-way access is flagged; read-write is the default.
        //
        if (canRead) {
            if (!canWrite)
                buff.append(" readWrite=\"").append(
                            "Read-Only").append("\"");
        }
        else if (canWrite) {
            buff.append(" readWrite=\"").append(
                        "Write-Only").append("\"");
        }
        buff.append(">\r\n");
        m_indent++;
        if (comment != null) {
            buff.append(indentString()).append("<description>").append(
                    comment.description).append(
                    "</description>\r\n");
            buff.append(indentString()).append(
                    "<short-description>").append(
                    comment.shortDesc).append(
                    "</short-description>\r\n");
        }
        // The buffer is flushed before sees and customs, which write straight to the writer.
        writer.write(buff.toString());
        writeSees(writer);
        // A non-null custom list is written even when empty, as an empty <customs> element.
        if (comment != null && comment.getCustomComments() != null) {
            List list = comment.getCustomComments();
            if (list != null) {
                writer.write(indentString());
                writer.write("<customs>\r\n");
                m_indent++;
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    Custom custom = (Custom) iter.next();
                    custom.m_indent = this.m_indent;
                    custom.writeCustoms(writer);
                }
                m_indent--;
                writer.write(indentString());
                writer.write("</customs>\r\n");
            }
        }

        m_indent--;
        writer.write(indentString());
        writer.write("</field>\r\n");
    } // end writeXML()

    /**
     * Sorted by name; any object that is not a Property compares equal to every property.
     */
    public int compareTo(Object o)
    {
        if (o instanceof Property)
            return this.name.compareTo(((Property) o).name);
        return 0;
    }

} // end class Property
