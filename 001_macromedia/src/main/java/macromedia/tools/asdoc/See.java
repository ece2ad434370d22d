/*
 * Writes one see-also reference as an empty <see> element with the reference text and, when one
 * exists, its link.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;

public class See extends Documentable
{
    public String value;
    public String href;

    public See(String value, String href) {
        this.value = value;
        this.href = href;
    }

    public void writeXML(Writer writer)
        throws IOException
    {
        StringBuffer buff = new StringBuffer(256);
		buff.append(indentString()).append(
			"<see value=\"").append(value).append("\"");

        // A null or empty href both drop the attribute, leaving a plain text reference.
        if (href != null && !href.equals(""))
            buff.append(" href=\"").append(href).append("\"");
        buff.append(" />\r\n");
        writer.write(buff.toString());
    }

} // end class See
