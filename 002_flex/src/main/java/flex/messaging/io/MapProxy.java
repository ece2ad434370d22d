/*
 * Lets a Map be read and written like a bean, with its entries standing for properties. Each
 * method unwraps a proxy instance, then works on the Map or, for any other object, defers to
 * BeanProxy.
 */
package flex.messaging.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A PropertyProxy for maps: the properties are the entries. An object that is not a map is
 * treated as a bean.
 */
public class MapProxy extends BeanProxy
{
    public MapProxy(Object defaultInstance)
    {
        super(defaultInstance);
    }

    public List getPropertyNames(Object instance)
    {
        instance = unwrap(instance);
        if (!(instance instanceof Map))
            return super.getPropertyNames(instance);
        List names = new ArrayList();
        for (Iterator it = ((Map)instance).keySet().iterator(); it.hasNext();)
        {
            Object name = it.next();
            // Keys that are not Strings are skipped. Excludes apply only to this list, not to
            // getValue or setValue.
            if (name instanceof String && !isExcluded((String)name))
                names.add(name);
        }
        return names;
    }

    public Class getType(Object instance, String propertyName)
    {
        instance = unwrap(instance);
        if (!(instance instanceof Map))
            return super.getType(instance, propertyName);
        Object value = ((Map)instance).get(propertyName);
        // The type comes from the value held now: a missing key or a null value gives
        // Object.class, and a String value gives String.class.
        return value == null ? Object.class : value.getClass();
    }

    public Object getValue(Object instance, String propertyName)
    {
        instance = unwrap(instance);
        if (!(instance instanceof Map))
            return super.getValue(instance, propertyName);
        return ((Map)instance).get(propertyName);
    }

    public void setValue(Object instance, String propertyName, Object value)
    {
        instance = unwrap(instance);
        // For a Map, put adds the key when it is new, so unlike the bean case any name is
        // accepted.
        if (!(instance instanceof Map))
            super.setValue(instance, propertyName, value);
        else
            ((Map)instance).put(propertyName, value);
    }
}
