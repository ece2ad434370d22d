package flex.messaging.io;

import java.util.HashMap;
import java.util.Map;

/**
 * The PropertyProxy for each class. A class without one gets a MapProxy when it is a map and
 * a BeanProxy otherwise; a proxy registered for a superclass or an interface also serves its
 * subclasses.
 */
public class PropertyProxyRegistry
{
    /**
     * One registry for the whole process.
     */
    private static final PropertyProxyRegistry registry = new PropertyProxyRegistry();

    private final Map classProxies = new HashMap();

    public static PropertyProxyRegistry getRegistry()
    {
        return registry;
    }

    /**
     * The proxy for the object's class, created and registered if there is none yet.
     * An object that is itself a PropertyProxy is returned as it is.
     */
    public static PropertyProxy getProxyAndRegister(Object instance)
    {
        // A null instance reaches getClass and throws NullPointerException.
        if (instance instanceof PropertyProxy)
            return (PropertyProxy)instance;
        Class c = instance.getClass();
        // Lookup and insert share one lock, so two threads never register different proxies for
        // one class.
        synchronized (registry.classProxies)
        {
            PropertyProxy proxy = registry.getProxy(c);
            if (proxy == null)
            {
                // The new proxy has no default instance and serves every instance of the class, so
                // callers must pass the instance.
                proxy = instance instanceof Map ? new MapProxy(null) : new BeanProxy();
                registry.classProxies.put(c, proxy);
            }
            return proxy;
        }
    }

    public void register(Class c, PropertyProxy proxy)
    {
        synchronized (classProxies)
        {
            classProxies.put(c, proxy);
        }
    }

    private PropertyProxy getProxy(Class c)
    {
        // Each level checks the class before its directly declared interfaces, then moves to the
        // superclass. Superinterfaces of those interfaces are never checked.
        for (Class k = c; k != null; k = k.getSuperclass())
        {
            PropertyProxy proxy = (PropertyProxy)classProxies.get(k);
            if (proxy != null)
                return proxy;
            Class[] interfaces = k.getInterfaces();
            for (int i = 0; i < interfaces.length; i++)
            {
                proxy = (PropertyProxy)classProxies.get(interfaces[i]);
                if (proxy != null)
                    return proxy;
            }
        }
        return null;
    }
}
