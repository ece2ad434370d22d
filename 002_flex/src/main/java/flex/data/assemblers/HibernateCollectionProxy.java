package flex.data.assemblers;

import flex.messaging.io.MapProxy;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;

/**
 * A PropertyProxy for Hibernate's persistent maps: the entries of a loaded map are its
 * properties; a map that was never loaded (its session may be closed) has none.
 */
public class HibernateCollectionProxy extends MapProxy
{
    public HibernateCollectionProxy()
    {
        super(null);
    }

    public List getPropertyNames(Object instance)
    {
        // Checked first so that an unloaded map is never loaded here, which would need its session
        // to be open.
        if (!Hibernate.isInitialized(unwrap(instance)))
            return new ArrayList();
        return super.getPropertyNames(instance);
    }

    public Object getValue(Object instance, String propertyName)
    {
        // An unloaded map gives null for every property.
        if (!Hibernate.isInitialized(unwrap(instance)))
            return null;
        return super.getValue(instance, propertyName);
    }
}
