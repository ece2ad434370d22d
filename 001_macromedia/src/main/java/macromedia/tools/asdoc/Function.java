/*
 * Holds one documented method and writes it in two forms. writeXML emits the full <method> element
 * with descriptions, return info, parameters, custom tags and see-also entries. writeInheritedXML
 * emits a single self-closing <method> that links a subclass page back to the declaring page. Each
 * nested child is given the current m_indent before it writes, so its indentation follows this
 * element's depth.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * Representation of a function for a documentation object.
 * Includes comments as well as attributes.
 */
public class Function extends AbstractFunction
    implements Inheritable
{

    public String returnType;
    public boolean isMixin;
    public boolean isStatic;

    public Function(String name)
    {
        super(name);
    }

    public void writeInheritedXML(Writer writer,
                                  AbstractClass cls)
        throws IOException
    {
        StringBuffer buff = new StringBuffer(256);
        buff.append(indentString()).append("<method");
        buff.append(" name=\"").append(name).append("\"");
        // The link goes from the subclass's file (cls.fileName) to this method's own fileName, and
        // the "#name" suffix targets the method's anchor on that page.
        String link =
            AsDoc.makePrototypeFileLink(cls.fileName, fileName);
        buff.append(" href=\"").append(link).append("#").append(name).
            append("\"");
        buff.append(" />\r\n");
        writer.write(buff.toString());
    }
           
    public void writeXML(Writer writer)
        throws IOException
    {
        StringBuffer buff = new StringBuffer(1024);
        buff.append(indentString()).append("<method");
        buff.append(" name=\"").append(name).append("\"");
        buff.append(" accessLevel=\"").append(accessLevel).append("\"");

        if (isMixin)
            buff.append(" mixin=\"").append("true").append("\"");

        if (isStatic)
            buff.append(" static=\"").append("true").append("\"");
        buff.append(" >\r\n");
        m_indent++;
        // comment is dereferenced here without a check, so writeXML needs a comment set before it
        // is called.
        buff.append(indentString()).append("<description>").append(
                comment.description).append(
                "</description>\r\n");
        buff.append(indentString()).append(
                "<short-description>").append(
                comment.shortDesc).append(
                "</short-description>\r\n");
        buff.append(indentString()).append("<return");
        if (returnType != null)
            buff.append(" type=\"").append(returnType).append("\"");
        buff.append(" >\r\n");
        // The indent rises once for the method body and once more only around the return
        // description, then drops back.
        m_indent++;
        buff.append(indentString()).append("<description>").append(
                comment.returnDesc).append(
                "</description>\r\n");
        m_indent--;
        buff.append(indentString()).append("</return>\r\n");

        // The buffered header has to reach the writer before the parameters, which write to it
        // directly, or the element's parts would come out of order.
        writeAndReset(writer, buff);
        
        // The <params> wrapper appears only when at least one parameter exists; a null or empty
        // list writes nothing.
        if (params != null && params.size() > 0) {
            writer.write(indentString());
            writer.write("<params>\r\n");
            m_indent++;
            Iterator it = params.iterator();
            while (it.hasNext()) {
                Parameter param = (Parameter) it.next();
                param.m_indent = m_indent;
                param.writeXML(writer);
            }
            m_indent--;
            writer.write(indentString());
            writer.write("</params>\r\n");
        }
        // A non-null but empty custom list still yields an empty <customs> element.
        if (comment.getCustomComments() != null) {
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
        writeSees(writer);
        // Reverses the increment made after the opening tag, so </method> lines up with <method>.
        m_indent--;
        writer.write(indentString());
        writer.write("</method>\r\n");
    }

} // end class Function
