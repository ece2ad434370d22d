/*
 * Collects a destination's identity and association metadata as it is read. The getters return the
 * live lists, so callers see later additions and can change the lists. Names and types line up
 * index for index only when every identity property is added through
 * addIdentityPropertyNameAndType. Adding some through addIdentityPropertyName leaves the types
 * list shorter, so type i need not belong to name i.
 */
package flex.data.config;

import flex.messaging.util.ClassUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of a data destination: its identity properties (with their types and
 * undefined values when given) and its associations.
 */
public class MetadataSettings
{
    private final List identityPropertyNames = new ArrayList();
    private final List identityPropertyTypes = new ArrayList();
    /**
     * Keyed by property name; setting the same name again replaces the value, and a name never set
     * reads back as null.
     */
    private final Map identityUndefinedValues = new HashMap();
    private final List associationSettings = new ArrayList();

    public List getIdentityPropertyNames()
    {
        return identityPropertyNames;
    }

    /**
     * The Class of each identity property, when types were given.
     */
    public List getIdentityPropertyTypes()
    {
        return identityPropertyTypes;
    }

    public void addIdentityPropertyName(String name)
    {
        identityPropertyNames.add(name);
    }

    public void addIdentityPropertyNameAndType(String name, String typeName)
    {
        identityPropertyNames.add(name);
        // The type name is resolved with this class's class loader.
        identityPropertyTypes.add(ClassUtil.createClass(typeName, MetadataSettings.class.getClassLoader()));
    }

    public String getIdentityUndefinedValue(String name)
    {
        return (String)identityUndefinedValues.get(name);
    }

    public void setIdentityUndefinedValue(String name, String value)
    {
        identityUndefinedValues.put(name, value);
    }

    public List getAssociationSettings()
    {
        return associationSettings;
    }

    public void addAssociationSetting(AssociationSetting setting)
    {
        associationSettings.add(setting);
    }

    public String toString()
    {
        // Identity types and undefined values are left out of the text.
        return "identity=" + identityPropertyNames + " associations=" + associationSettings;
    }
}
