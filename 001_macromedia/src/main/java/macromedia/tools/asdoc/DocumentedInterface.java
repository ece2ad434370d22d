package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import macromedia.util.StringUtils;

public class DocumentedInterface
	extends AbstractClass
{
        /**
         * Write all explicit documented entries.
         * @param writer
         */
	public void writeBody(Writer writer) throws IOException
	{
		// Prototypes, subclasses, customs, examples and sees come first; the member lists and the
		// inherited block follow, so this order sets the order of elements in the output.
		writeSuperClasses(writer);
		writeDirectSubclasses(writer);
                writeCustoms(writer);
		writeExamples(writer);
		writeSees(writer);
        
		writeFunctions(writer);
		writeProperties(writer);
		writeInherited(writer);
    }

    /**
     * Type label for this kind of documented entry; always "interface" here.
     */
    protected String getType()
    {
    	return "interface";
    }


	/**
	 * Write all inherited members. These members only have a name and a
	 * link back to the member's explicit (documented) declaration.
	 * 
	 * @param writer
	 *            Output stream.
     * @param subCls Subclass to write for
	 */
	public void writeInheritedXML(Writer writer,
                                  DocumentedInterface subCls)
        throws IOException
	{
        // The opening tag is built in a buffer and written once; the members after it are written
        // straight to the writer.
        StringBuffer buff = new StringBuffer(1024);

		// Open the inherited tag for this class, its HREF will point back to
		// its documented entry.
		buff.append(indentString());
		buff.append("<class");
		buff.append(" name=\"").append(name).append("\"");
		String link = AsDoc.makePrototypeFileLink(
                subCls.fileName, fileName);
		buff.append(" href=\"").append(link).append("\"");
		buff.append(" >\r\n");
        writer.write(buff.toString());
		// Members are nested one level deeper; the matching decrement before the closing tag keeps
		// the indent balanced for the caller.
		m_indent++;

		// For each function, write the inherited form.
		if (functions != null) {
			Iterator iter = functions.iterator();
			while (iter.hasNext()) {
				AbstractFunction member = (AbstractFunction) iter.next();

				// These entries are output only for functions.
				if (member instanceof Function){
					// Each member is given this interface's current indent, since it writes with
					// its own indent counter.
					member.m_indent = m_indent;
					((Function) member).writeInheritedXML(writer,
                            subCls);
                }
			}
		}

		// For each property, write the inherited form.
		if (properties != null) {
			Iterator iter = properties.iterator();
			while (iter.hasNext()) {
				Property prop = (Property) iter.next();

				// Only documented properties are written.
                if (prop.comment == null)
                    continue;
				prop.m_indent = m_indent;
				prop.writeInheritedXML(writer,subCls);
			}
		}

		// For each custom, write the inherited form.
		if (customAttributes != null) {
			// Customs are kept in a map; only its values are written, in the map's iteration
			// order.
			Iterator iter = customAttributes.values().iterator();
			while (iter.hasNext()) {
				Custom custom = (Custom) iter.next();
				custom.m_indent = m_indent;
				custom.writeInheritedXML(writer,subCls);
			}
		}
		m_indent--;
		writer.write(indentString());
		writer.write("</class>\r\n");
	}


    protected void writeDirectSubclasses(Writer writer)
        throws IOException
    {
    	// With no subclass list, no <subclasses> element is written at all; an empty list still
    	// yields an empty element.
    	if (subClasses != null) {
            StringBuffer buff = new StringBuffer(1024);
            buff.append(indentString()).append("<subclasses>\r\n");
            m_indent++;
            for (int iClass = 0; iClass < subClasses.size(); iClass++) {
                ClassReference subclass = (ClassReference)
                        subClasses.get(iClass);
                buff.append(indentString()).append("<subclass name=\""
                        ).append(subclass.fullName).append("\"");
                buff.append(" href=\"").append(subclass.href).append("\"");
                // The tag page link replaces ".html" with "Tag.html", so "Foo.html" becomes
                // "FooTag.html".
                buff.append(" taghref=\"").append(
                        StringUtils.substitute(subclass.href, ".html", "Tag.html")
                        ).append("\" />\r\n");
            }
            m_indent--;
            buff.append(indentString()).append("</subclasses>\r\n");
            writer.write(buff.toString());
        }
    }

    
	/**
	 * Write inherited members of all documented superinterfaces. These
	 * members only have a name and a link back to the member's explicit
	 * (documented) declaration.
	 * 
	 * @param writer
	 *            Output stream.
	 */
	protected void writeInherited(Writer writer)
        throws IOException
	{
		// This class may inherit nothing.
		if (superClasses != null) {
            // The <inherited> element is written whenever a superclass list exists, even if no
            // entry in it resolves to a documented interface.
            writer.write(indentString());
            writer.write("<inherited>\r\n");
            m_indent++;
            Iterator iter = superClasses.iterator();
            while (iter.hasNext()) {
                ClassReference cls = (ClassReference) iter.next();
                // Write the inherited form of each Function, Property and
                // Custom component of that interface.
                if (cls.classRef == null)
                    continue;
                if (cls.classRef instanceof DocumentedInterface) {
                    DocumentedInterface inheritedCls =
                        ((DocumentedInterface) cls.classRef);
                    // The inherited interface writes at this interface's indent, so its entries
                    // nest inside the <inherited> element.
                    inheritedCls.m_indent = m_indent;
                    inheritedCls.writeInheritedXML(writer,
                            this);
                }
            }
            m_indent--;
            writer.write(indentString());
            writer.write("</inherited>\r\n");
        }
	}

    
    protected void writeCustoms(Writer writer)
        throws IOException
    {
        // A missing comment, missing list or empty list all mean no <customs> element.
        if (comment == null || comment.getCustomComments() == null ||
            comment.getCustomComments().isEmpty())
        {
            return;
        }
        StringBuffer buff = new StringBuffer(1024);
        buff.append(indentString()).append("<customs>\r\n");
        m_indent++;
        Iterator iter = comment.getCustomComments().iterator();
        while (iter.hasNext()) {
            Custom c = (Custom) iter.next();
            buff.append(indentString()).append("<"
                    ).append(c.type).append(">");
            if (c.comment != null)
                buff.append(c.comment.description);
            buff.append("</").append(c.type).append(">\r\n");
        }
        m_indent--;
        buff.append(indentString()).append("</customs>\r\n");
        writer.write(buff.toString());
    }

    
    protected void writeSuperClasses(Writer writer)
        throws IOException
    {
        if (superClasses != null) {
            StringBuffer buff = new StringBuffer(256);
            buff.append(indentString()).append("<prototypes>\r\n");
            m_indent++;
            // Superclasses are written in reverse list order, so the last entry in the list comes
            // out first.
            for (int i = superClasses.size()-1; i >= 0; i--) {
                ClassReference superClass = (ClassReference)
                    superClasses.get(i);
                buff.append(indentString()).append("<prototype name=\""
                            ).append(superClass.fullName).append("\"");
                // A prototype without a link gets neither an href nor a taghref.
                if (superClass.href != null) {
                    buff.append(" href=\"").append(superClass.href).append("\"");
                    buff.append(" taghref=\"").append(
                        StringUtils.substitute(superClass.href, ".html", "Tag.html")
                            ).append("\"");
                }
                buff.append(" />\r\n");
            }
            m_indent--;
            buff.append(indentString()).append("</prototypes>\r\n");
            writer.write(buff.toString());
        }
    }

}
