package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;

/**
 * Interface to indicate a class member can appear
 * as an inherited member in subclasses.
 *
 */
public interface Inheritable
{
    /**
     * Write the member for an inherited entry.
     * These require fewer properties than normal
     * listings, just the name and a link back to
     * the actual documentation entry.
     *
     * @param writer target Writer
     * @param cls subclass the entry is written for
     * @throws IOException if a write fails
     */
    public void writeInheritedXML(Writer writer,
                                  AbstractClass cls)
        throws IOException;
}
