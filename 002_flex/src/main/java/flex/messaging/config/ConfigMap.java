package flex.messaging.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The properties of a configured object, in the order they were given. A property is a
 * String or a nested ConfigMap; a name given more than once holds a List of the values.
 */
public class ConfigMap extends LinkedHashMap
{
    static final long serialVersionUID = 8913604659150919550L;

    /**
     * Adds a property; a second value for the same name turns the property into a List.
     */
    public void addProperty(String name, Object value)
    {
        Object old = get(name);
        // A name whose value is null counts as absent and is overwritten. A value that is already
        // a List, even one put there directly, is appended to rather than wrapped.
        if (old == null)
        {
            put(name, value);
        }
        else if (old instanceof List)
        {
            ((List)old).add(value);
        }
        else
        {
            // Example: "editor" then "admin" under "role" gives the List ["editor", "admin"].
            List values = new ArrayList();
            values.add(old);
            values.add(value);
            put(name, values);
        }
    }

    /**
     * Marks a property as one the configured object knows but does not read. The broker does
     * not report unread properties, so nothing is recorded.
     */
    public void allowProperty(String name)
    {
    }

    /**
     * The property as text; null when it is absent or not text.
     */
    public String getProperty(String name)
    {
        return getPropertyAsString(name, null);
    }

    public String getPropertyAsString(String name, String defaultValue)
    {
        Object value = get(name);
        // Text values are trimmed; a nested ConfigMap or a List yields the default, not text.
        return value instanceof String ? ((String)value).trim() : defaultValue;
    }

    public boolean getPropertyAsBoolean(String name, boolean defaultValue)
    {
        String value = getPropertyAsString(name, null);
        // Only "true", in any case, is true; any other text, "yes" included, is false rather than
        // the default.
        return value == null ? defaultValue : value.equalsIgnoreCase("true");
    }

    /**
     * The property as an int; a value that is not a number is reported with code 10012.
     */
    public int getPropertyAsInt(String name, int defaultValue)
    {
        String value = getPropertyAsString(name, null);
        if (value == null)
            return defaultValue;
        try
        {
            // The value is already trimmed, so " 30 " parses as 30.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(10012, new Object[] {name, value});
            throw ce;
        }
    }

    public ConfigMap getPropertyAsMap(String name, ConfigMap defaultValue)
    {
        Object value = get(name);
        return value instanceof ConfigMap ? (ConfigMap)value : defaultValue;
    }

    /**
     * The values of a property as a List (one element when it was given once).
     */
    public List getPropertyAsList(String name, List defaultValue)
    {
        Object value = get(name);
        if (value == null)
            return defaultValue;
        // The stored List itself is returned, so adding to it changes the map; a single value is
        // wrapped in a new List.
        if (value instanceof List)
            return (List)value;
        List values = new ArrayList();
        values.add(value);
        return values;
    }
}
