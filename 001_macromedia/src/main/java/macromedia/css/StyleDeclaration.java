package macromedia.css;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The declarations of a rule: property names, in order, with their values. A property declared
 * twice keeps its last value.
 */
public class StyleDeclaration
{
    private final Map descriptors = new LinkedHashMap();

    /** Iterates over the property names. */
    public Iterator iterator()
    {
        return descriptors.keySet().iterator();
    }

    public Descriptor getPropertyValue(String name)
    {
        return (Descriptor) descriptors.get(name);
    }

    void setProperty(Descriptor descriptor)
    {
        // Keyed by name, so a repeated property replaces its value but keeps its first position in
        // iteration order.
        descriptors.put(descriptor.getName(), descriptor);
    }
}
