package flex.data.assemblers;

import flex.data.DataDestination;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.BeanProxy;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;

/**
 * What a Hibernate destination knows of its entity: its class, identifier and version property
 * (read from the session factory's metadata by initialize), the conflict modes and the fill
 * options. A conflict mode is NONE (0, no check), PROPERTY (1, the changed properties must
 * still hold their previous values on the server) or OBJECT (2, all properties must); a
 * versioned entity is checked by Hibernate instead.
 */
public class HibernateType
{
    /**
     * The index of each name is its mode number, so the order must not change.
     */
    private static final String[] CONFLICT_MODES = {"NONE", "PROPERTY", "OBJECT"};

    boolean allowHQLQueries;
    boolean useQueryCache;
    HibernateManager hibernateManager;
    Class entityClass;
    boolean autoVersioned;
    int updateConflictMode;
    int deleteConflictMode;
    String versionPropertyName;

    private final DataDestination dataDestination;
    private String entityName;
    private ClassMetadata metadata;

    public HibernateType(DataDestination dataDestination)
    {
        this.dataDestination = dataDestination;
    }

    /**
     * The entity the destination serves; by default the one named like the destination.
     */
    public void setEntityName(String entityName)
    {
        this.entityName = entityName != null ? entityName : dataDestination.getId();
    }

    /**
     * Reads the entity's metadata, once; the entity may be named by its entity name or by a name
     * it is imported under (by default its unqualified class name).
     */
    public synchronized void initialize()
    {
        // metadata is assigned last, so a failed lookup leaves the type uninitialized and a later
        // call tries again.
        if (metadata != null)
            return;
        SessionFactoryImplementor factory = (SessionFactoryImplementor)hibernateManager.sessionFactory;
        // getImportedClassName maps an imported name to its entity name and returns any other name
        // unchanged.
        ClassMetadata classMetadata = factory.getClassMetadata(factory.getImportedClassName(entityName));
        if (classMetadata == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11203, new Object[] {dataDestination.getId(), entityName});
            throw ce;
        }
        // From here on the mapped entity name is used, whatever name was configured.
        entityName = classMetadata.getEntityName();
        entityClass = classMetadata.getMappedClass(EntityMode.POJO);
        autoVersioned = classMetadata.isVersioned();
        if (autoVersioned)
            versionPropertyName = classMetadata.getPropertyNames()[classMetadata.getVersionProperty()];
        metadata = classMetadata;
    }

    public void setUpdateConflictMode(String mode)
    {
        updateConflictMode = conflictMode(mode);
    }

    public void setDeleteConflictMode(String mode)
    {
        deleteConflictMode = conflictMode(mode);
    }

    private int conflictMode(String mode)
    {
        // No mode configured means NONE.
        if (mode == null)
            return 0;
        for (int i = 0; i < CONFLICT_MODES.length; i++)
        {
            // Matched case-insensitively; "property" gives 1.
            if (CONFLICT_MODES[i].equalsIgnoreCase(mode))
                return i;
        }
        ConfigurationException ce = new ConfigurationException();
        ce.setMessage(11202, new Object[] {mode, dataDestination.getId()});
        throw ce;
    }

    public Object getObjectFromServer(Object id, Session session)
    {
        return session.get(entityName, toIdentifier(id));
    }

    public Object getObjectFromServer(Object id, Session session, LockMode lockMode)
    {
        return session.get(entityName, toIdentifier(id), lockMode);
    }

    public Object getIdentityFromItem(Object item)
    {
        // initialize must have run first; metadata is null until then.
        return metadata.getIdentifier(item, EntityMode.POJO);
    }

    /**
     * The identifier of the given identity value: a number of the identifier's class, or, for
     * a map of several identity properties, an instance of the composite identifier's class.
     */
    private Serializable toIdentifier(Object id)
    {
        Class idClass = metadata.getIdentifierType().getReturnedClass();
        // Client numbers may arrive as another Number class, for example a Double 5.0 for a Long
        // identifier, which becomes Long 5; any fraction is dropped.
        if (id instanceof Number && !idClass.isInstance(id))
        {
            Number n = (Number)id;
            if (idClass == Long.class)
                return new Long(n.longValue());
            if (idClass == Integer.class)
                return new Integer(n.intValue());
            if (idClass == Short.class)
                return new Short(n.shortValue());
        }
        else if (id instanceof Map && !idClass.isInstance(id))
        {
            try
            {
                // The composite class needs a public no-argument constructor, and each map key
                // must be a String naming one of its properties. Any failure, a non-String key
                // included, becomes IllegalArgumentException.
                Object composite = idClass.newInstance();
                BeanProxy proxy = new BeanProxy(composite);
                for (Iterator it = ((Map)id).entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry e = (Map.Entry)it.next();
                    proxy.setValue((String)e.getKey(), e.getValue());
                }
                return (Serializable)composite;
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Can't make an identifier of class " + idClass.getName() + " from " + id);
            }
        }
        // Reached for values already of the identifier class, for numbers when the identifier is
        // not Long, Integer or Short, and for all other values; a value that is not Serializable
        // throws ClassCastException here.
        return (Serializable)id;
    }
}
