/*
 * Adds a name and a value-sorted map of custom attributes, plus a helper that flushes a
 * StringBuffer to a writer and empties it for reuse.
 */
package macromedia.tools.asdoc;

import java.io.IOException;
import java.io.Writer;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This abstract super class contains 
 * values for name and attribute maps.
 */
public abstract class Attributable extends Documentable {

  public String name;

  protected Attributable() {
  }

  protected SortedMap customAttributes;

  public void addCustomAttribute(Custom attr) {
    if (customAttributes == null) {
      customAttributes = new TreeMap();
    }
    // Keyed by the attribute's value, so a later attribute with the same value replaces the
    // earlier one.
    customAttributes.put(attr.value, attr);
  }

  public SortedMap getCustomAttributes() {
    return customAttributes;
  }

  protected void writeAndReset(Writer writer, StringBuffer sb) throws IOException {
    writer.write(sb.toString());
    sb.delete(0, sb.length());
  }
}
