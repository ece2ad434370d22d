/*
 * Exposes a JavaBean's properties by name, using the descriptors java.beans.Introspector reports
 * for the instance's runtime class. Each method first unwraps a PropertyProxy passed as the
 * instance. It then finds the descriptor by name and calls its getter or setter reflectively
 * through invoke. The overloads without an instance work on defaultInstance. The
 * SerializationDescriptor only narrows which names are listed, not which can be read or written.
 */
package flex.messaging.io;

import flex.messaging.MessageException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PropertyProxy for JavaBeans: the readable properties of the class, read and written
 * through their getter and setter.
 */
public class BeanProxy implements PropertyProxy
{
    /**
     * One cache is shared by every BeanProxy and subclass, keyed by Class. An entry is added on
     * first use of a class and never removed, and the map is only touched inside getDescriptors
     * under a lock on it.
     */
    private static final Map descriptorCache = new HashMap();

    protected Object defaultInstance;
    protected SerializationDescriptor descriptor;

    public BeanProxy()
    {
    }

    public BeanProxy(Object defaultInstance)
    {
        this.defaultInstance = defaultInstance;
    }

    public Object getDefaultInstance()
    {
        return defaultInstance;
    }

    public void setDefaultInstance(Object defaultInstance)
    {
        this.defaultInstance = defaultInstance;
    }

    public void setDescriptor(SerializationDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public List getPropertyNames()
    {
        return getPropertyNames(defaultInstance);
    }

    public List getPropertyNames(Object instance)
    {
        // A null instance, or a proxy whose default instance is null, yields an empty list rather
        // than an error.
        instance = unwrap(instance);
        List names = new ArrayList();
        if (instance == null)
            return names;
        PropertyDescriptor[] pds = getDescriptors(instance.getClass());
        for (int i = 0; i < pds.length; i++)
        {
            // Write-only properties are skipped, and so is the "class" property the Introspector
            // derives from getClass(). A name in the descriptor's excludes is left out too.
            if (pds[i].getReadMethod() != null && !"class".equals(pds[i].getName()) && !isExcluded(pds[i].getName()))
                names.add(pds[i].getName());
        }
        return names;
    }

    public Class getType(Object instance, String propertyName)
    {
        // This is null when the instance is null or has no property of that name.
        PropertyDescriptor pd = getDescriptor(unwrap(instance), propertyName);
        return pd == null ? null : pd.getPropertyType();
    }

    public Object getValue(String propertyName)
    {
        return getValue(defaultInstance, propertyName);
    }

    public Object getValue(Object instance, String propertyName)
    {
        instance = unwrap(instance);
        // The lookup ignores excludes, so an excluded property can still be read by name here and
        // written by setValue.
        PropertyDescriptor pd = getDescriptor(instance, propertyName);
        if (pd == null || pd.getReadMethod() == null)
            return null;
        return invoke(pd.getReadMethod(), instance, new Object[0]);
    }

    public void setValue(String propertyName, Object value)
    {
        setValue(defaultInstance, propertyName, value);
    }

    /**
     * Sets a property; a property without a setter is left as it is.
     */
    public void setValue(Object instance, String propertyName, Object value)
    {
        instance = unwrap(instance);
        PropertyDescriptor pd = getDescriptor(instance, propertyName);
        if (pd == null || pd.getWriteMethod() == null)
            return;
        invoke(pd.getWriteMethod(), instance, new Object[] {value});
    }

    public Object clone()
    {
        try
        {
            // Object.clone makes a shallow copy, so the clone shares defaultInstance and
            // descriptor with this proxy.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new MessageException(e);
        }
    }

    protected boolean isExcluded(String propertyName)
    {
        // With no descriptor, or one without an excludes list, nothing is excluded.
        return descriptor != null && descriptor.getExcludes() != null && descriptor.getExcludes().contains(propertyName);
    }

    protected Object unwrap(Object instance)
    {
        // Only one level is unwrapped: a proxy whose default instance is itself a proxy yields
        // that inner proxy.
        return instance instanceof PropertyProxy ? ((PropertyProxy)instance).getDefaultInstance() : instance;
    }

    private static PropertyDescriptor getDescriptor(Object instance, String propertyName)
    {
        if (instance == null)
            return null;
        PropertyDescriptor[] pds = getDescriptors(instance.getClass());
        for (int i = 0; i < pds.length; i++)
        {
            // This is a linear, case-sensitive search by exact name, and the first matching
            // descriptor wins.
            if (pds[i].getName().equals(propertyName))
                return pds[i];
        }
        return null;
    }

    private static PropertyDescriptor[] getDescriptors(Class c)
    {
        // Lookup and insertion happen under one lock, so a class is introspected once even when
        // threads race, and every thread waits on this lock.
        synchronized (descriptorCache)
        {
            PropertyDescriptor[] pds = (PropertyDescriptor[])descriptorCache.get(c);
            if (pds == null)
            {
                try
                {
                    pds = Introspector.getBeanInfo(c).getPropertyDescriptors();
                }
                catch (IntrospectionException e)
                {
                    // Nothing is cached for a class that fails, so the next call introspects it
                    // again.
                    throw new MessageException("Can't read the properties of " + c.getName(), e);
                }
                descriptorCache.put(c, pds);
            }
            return pds;
        }
    }

    private static Object invoke(Method method, Object instance, Object[] args)
    {
        try
        {
            return method.invoke(instance, args);
        }
        catch (Exception e)
        {
            // For an InvocationTargetException the getter's or setter's own exception is taken. An
            // IllegalArgumentException from a value of the wrong type has no cause, so it is
            // rethrown itself. An IllegalAccessException is not a RuntimeException, so it ends up
            // wrapped in a MessageException.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            throw new MessageException("Can't call " + method + ": " + cause, cause);
        }
    }
}
